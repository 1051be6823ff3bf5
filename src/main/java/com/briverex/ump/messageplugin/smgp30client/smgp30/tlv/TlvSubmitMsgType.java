/*
 * Holds a one-byte value under tag 11, default 0, as a tag-length-value item. writeTo emits the
 * tag and the length as big-endian shorts and then the byte, five bytes in all, which matches the
 * total length set in the constructor.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvSubmitMsgType extends TlvObj {

	private byte m_SubmitMsgType = 0;

	public TlvSubmitMsgType() {
		setTotalLength((short) 5);

		setTag((short) 11);
		setLength((short) 1);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_SubmitMsgType:    " + getSubmitMsgType());
		return stb.toString();
	}

	public byte getSubmitMsgType() {
		return m_SubmitMsgType;
	}

	protected void setSubmitMsgType(byte aSubmitMsgType) {
		m_SubmitMsgType = aSubmitMsgType;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		dos.writeByte(getSubmitMsgType());
	}

	public byte[] getBinaryValue() {
		return MsgUtils.byte2Bytes(getSubmitMsgType());
	}

	public String getStringValue(int parm) {
		return null;
	}

	/**
	 * Converts the input through MsgUtils.bytes2Byte. Because the string setter below ignores its
	 * input, this is the only public way to change the value.
	 */
	public void setBinaryValue(byte[] binValue) {
		setSubmitMsgType(MsgUtils.bytes2Byte(binValue));
	}

	public void setStringValue(int parm, String strValue) {
	}
}
