/*
 * Holds a string under tag 14 in a 32-byte value slot and writes it as a tag-length-value item.
 * Only the string accessors carry the value, and they ignore their int argument; the binary ones
 * return null or do nothing.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvSrcTermPseudo extends TlvObj {

	private String m_SrcTermPseudo = "";

	public TlvSrcTermPseudo() {
		// The total of 36 is a 2-byte tag plus a 2-byte length plus the 32-byte value.
		setTotalLength((short) 36);

		setTag((short) 14);
		setLength((short) 32);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();

		stb.append(super.toString());
		stb.append("m_SrcTermPseudo:    " + getSrcTermPseudo());
		return stb.toString();
	}

	public String getSrcTermPseudo() {
		return m_SrcTermPseudo;
	}

	protected void setSrcTermPseudo(String aSrcTermPseudo) {
		m_SrcTermPseudo = aSrcTermPseudo;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeShort(getTag());
		dos.writeShort(getLength());
		// The declared length of 32 is handed to MsgUtils.writeString as the width for the string,
		// not the string's own length.
		MsgUtils.writeString(dos, getSrcTermPseudo(), getLength());
	}

	public byte[] getBinaryValue() {
		return null;
	}

	public String getStringValue(int parm) {
		return getSrcTermPseudo();
	}

	public void setBinaryValue(byte[] binValue) {
	}

	public void setStringValue(int parm, String strValue) {
		setSrcTermPseudo(strValue);
	}
}
