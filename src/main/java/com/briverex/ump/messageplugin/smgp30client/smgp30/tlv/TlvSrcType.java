/*
 * Holds a one-byte value under tag 17 and encodes it as a five-byte tag-length-value item. From
 * outside the package and its subclasses the setter is protected, so the value can be set only
 * through setBinaryValue and is read back through getSrcType or getBinaryValue.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvSrcType extends TlvObj {

	private byte m_SrcType = 0;

	public TlvSrcType() {
		setTotalLength((short) 5);

		setTag((short) 17);
		setLength((short) 1);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_SrcType:    " + getSrcType());
		return stb.toString();
	}

	public byte getSrcType() {
		return m_SrcType;
	}

	protected void setSrcType(byte aSrcType) {
		m_SrcType = aSrcType;
	}

	/**
	 * Writes exactly 5 bytes: the tag and the length as big-endian shorts, then the value byte.
	 */
	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		dos.writeByte(getSrcType());
	}

	public byte[] getBinaryValue() {
		return MsgUtils.byte2Bytes(getSrcType());
	}

	public String getStringValue(int parm) {
		return null;
	}

	public void setBinaryValue(byte[] binValue) {
		setSrcType(MsgUtils.bytes2Byte(binValue));
	}

	public void setStringValue(int parm, String strValue) {
	}
}
