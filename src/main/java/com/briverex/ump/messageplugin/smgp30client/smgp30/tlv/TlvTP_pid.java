/*
 * Holds a one-byte value under tag 1 and writes it as a five-byte tag-length-value item. Its
 * setter is public, so callers can set the value directly as well as through setBinaryValue.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvTP_pid extends TlvObj {

	private byte m_TP_pid = 0;

	public TlvTP_pid() {
		setTotalLength((short) 5);

		setTag((short) 1);
		setLength((short) 1);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_TP_pid:    " + getTP_pid());
		return stb.toString();
	}

	public byte getTP_pid() {
		return m_TP_pid;
	}

	public void setTP_pid(byte aTP_pid) {
		m_TP_pid = aTP_pid;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		dos.writeByte(getTP_pid());
	}

	public byte[] getBinaryValue() {
		return MsgUtils.byte2Bytes(getTP_pid());
	}

	/**
	 * Returns null for any parm, since this item has no string form.
	 */
	public String getStringValue(int parm) {
		return null;
	}

	public void setBinaryValue(byte[] binValue) {
		setTP_pid(MsgUtils.bytes2Byte(binValue));
	}

	public void setStringValue(int parm, String strValue) {
	}
}
