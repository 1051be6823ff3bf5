/*
 * Holds a one-byte value under tag 9 and writes it as a tag-length-value item: a two-byte tag, a
 * two-byte length, then the value byte. The binary accessors convert the value through MsgUtils,
 * while the string accessors return null or ignore their input.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvPkTotal extends TlvObj {

	/**
	 * Defaults to 1, so an item whose value is never set writes 1.
	 */
	private byte m_PkTotal = 1;

	public TlvPkTotal() {
		setTotalLength((short) 5);

		setTag((short) 9);
		setLength((short) 1);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_PkTotal:    " + getPkTotal());
		return stb.toString();
	}

	public byte getPkTotal() {
		return m_PkTotal;
	}

	protected void setPkTotal(byte aPkTotal) {
		m_PkTotal = aPkTotal;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		dos.writeByte(getPkTotal());
	}

	public byte[] getBinaryValue() {
		return MsgUtils.byte2Bytes(getPkTotal());
	}

	public String getStringValue(int parm) {
		return null;
	}

	public void setBinaryValue(byte[] binValue) {
		setPkTotal(MsgUtils.bytes2Byte(binValue));
	}

	public void setStringValue(int parm, String strValue) {
	}
}
