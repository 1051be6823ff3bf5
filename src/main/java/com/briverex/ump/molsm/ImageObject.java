/*
 * Wraps one long-message part with an operation code, receive or remove, so the operation logger
 * can write each event as one serializable record.
 */
package com.briverex.ump.molsm;

import java.io.Serializable;

class ImageObject implements Serializable {

	static final int OBJ_REMOVE = 1;
	static final int OBJ_RECEIVE = 2;
	private int operation;
	private Object object;
	/**
	 * 构造新实例
	 * 
	 * @param optype
	 *            操作类型
	 * @param obj
	 *            操作的对象
	 */
	public ImageObject(int optype, Object obj) {
		operation = optype;
		object = obj;
	}

	public int getOperation() {
		return operation;
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Records match only when both operation codes match and the wrapped objects are equal by
	 * their own equals.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof ImageObject))
			return false;
		ImageObject imgObj = (ImageObject) obj;
		if (object.equals(imgObj.getObject()) && operation == imgObj.getOperation())
			return true;
		else
			return false;
	}

}
