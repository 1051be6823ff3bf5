/*
 * Wraps one operation record, a receive or remove code plus the affected object, as the
 * serializable unit the operation logger writes to its image file.
 */
package com.briverex.ump.messageplugin.smgp30client.molsm;

import java.io.Serializable;

/**
 * <p>
 * Description:上行长短信中间操作日志对象，用于内存管理
 * </p>
 */
class ImageObject implements Serializable {
    /**
     * 删除对象时的操作码
     */
    static final int OBJ_REMOVE = 1;

    /**
     * 接收上行分条数据时的操作码
     */
    static final int OBJ_RECEIVE = 2;

    /**
     * 操作码
     */
    private int operation;

    /**
     * 操作对象
     */
    private Object object;

    /**
     * 构造函数
     * 
     * @param optype
     *            操作码
     * @param obj
     *            操作对象
     */
    public ImageObject(int optype, Object obj) {
        this.operation = optype;
        this.object = obj;
    }

    /**
     * 获取当前对象的操作码
     * 
     * @return 操作码
     */
    public int getOperation() {
        return operation;
    }

    /**
     * 获取当前对象的操作对象
     * 
     * @return 操作对象
     */
    public Object getObject() {
        return object;
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof ImageObject))
            return false;
        ImageObject imgObj = (ImageObject) obj;

        // Two records match only when the codes agree and the wrapped objects are equal by their
        // own equals, so a receive record and a remove record for the same part differ.
        if (object.equals(imgObj.getObject())
                && operation == imgObj.getOperation())
            return true;

        return false;
    }
}
