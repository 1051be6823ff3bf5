/*
 * Holds a one-byte value under tag 12, default 0, and writes it through writeTo as a
 * tag-length-value item. Only the binary accessors carry the value; the string ones return null or
 * discard their input.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvSPDealReslt extends TlvObj {

	private byte m_SPDealReslt = 0;

	public TlvSPDealReslt() {
		// The total of 5 is a 2-byte tag plus a 2-byte length plus a 1-byte value, the same bytes
		// that writeTo emits.
		setTotalLength((short) 5);

		setTag((short) 12);
		setLength((short) 1);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_SPDealReslt:    " + getSPDealReslt());
		return stb.toString();
	}

	public byte getSPDealReslt() {
		return m_SPDealReslt;
	}

	protected void setSPDealReslt(byte aSPDealReslt) {
		m_SPDealReslt = aSPDealReslt;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		dos.writeByte(getSPDealReslt());
	}

	public byte[] getBinaryValue() {
		return MsgUtils.byte2Bytes(getSPDealReslt());
	}

	public String getStringValue(int parm) {
		return null;
	}

	public void setBinaryValue(byte[] binValue) {
		setSPDealReslt(MsgUtils.bytes2Byte(binValue));
	}

	public void setStringValue(int parm, String strValue) {
	}
}
