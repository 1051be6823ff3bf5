/*
 * Holds a one-byte value under tag 2, default 0, which writeTo writes as a two-byte tag, a
 * two-byte length of 1 and the value byte. setTP_udhi is public, and setBinaryValue also reaches
 * it by converting its input through MsgUtils.bytes2Byte.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvTP_udhi extends TlvObj {

	private byte m_TP_udhi = 0;

	public TlvTP_udhi() {
		setTotalLength((short) 5);

		setTag((short) 2);
		setLength((short) 1);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_TP_udhi:    " + getTP_udhi());
		return stb.toString();
	}

	public byte getTP_udhi() {
		return m_TP_udhi;
	}

	public void setTP_udhi(byte aTP_udhi) {
		m_TP_udhi = aTP_udhi;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		dos.writeByte(getTP_udhi());
	}

	public byte[] getBinaryValue() {
		return MsgUtils.byte2Bytes(getTP_udhi());
	}

	public String getStringValue(int parm) {
		return null;
	}

	public void setBinaryValue(byte[] binValue) {
		setTP_udhi(MsgUtils.bytes2Byte(binValue));
	}

	/**
	 * Does nothing: the string passed in is discarded and the value stays as it was.
	 */
	public void setStringValue(int parm, String strValue) {
	}
}
