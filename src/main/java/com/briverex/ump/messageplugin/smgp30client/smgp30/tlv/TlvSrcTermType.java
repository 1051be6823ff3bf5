/*
 * Holds a one-byte value under tag 13, default 0, and writeTo writes it as tag, length and value,
 * with the tag and the length each as a two-byte short. setBinaryValue and getBinaryValue convert
 * the value through MsgUtils; the string accessors do nothing with it.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvSrcTermType extends TlvObj {

	private byte m_SrcTermType = 0;

	public TlvSrcTermType() {
		// The total of 5 counts the 2-byte tag, the 2-byte length and the 1-byte value.
		setTotalLength((short) 5);

		setTag((short) 13);
		setLength((short) 1);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_SrcTermType:    " + getSrcTermType());
		return stb.toString();
	}

	public byte getSrcTermType() {
		return m_SrcTermType;
	}

	protected void setSrcTermType(byte aSrcTermType) {
		m_SrcTermType = aSrcTermType;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		dos.writeByte(getSrcTermType());
	}

	public byte[] getBinaryValue() {
		return MsgUtils.byte2Bytes(getSrcTermType());
	}

	public String getStringValue(int parm) {
		return null;
	}

	public void setBinaryValue(byte[] binValue) {
		setSrcTermType(MsgUtils.bytes2Byte(binValue));
	}

	public void setStringValue(int parm, String strValue) {
	}
}
