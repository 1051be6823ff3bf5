/*
 * Holds one text value as a tag-length-value element whose value field defaults to 32 bytes, 36 in
 * all with the two-byte tag and two-byte length. TlvObj.buildFrom fills it while decoding, and
 * writeTo emits tag, length, then the string using the current length as its width.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvChargeTermPseudo extends TlvObj
{
    private String          m_ChargeTermPseudo = "";

    public TlvChargeTermPseudo()
    {
        setTotalLength(36);
        setTag(TlvDefine.TLV_TAG_CHARGETERMPSEUDO);
        // Total length 36 is these 32 value bytes plus the 4 header bytes; buildFrom may replace
        // the length with the stream's value while total length stays 36.
        setLength((short) 32);
    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        stb.append("m_ChargeTermPseudo:    "). append(getChargeTermPseudo()).toString();
        return stb.toString();
    }

    public String getChargeTermPseudo()
    {
        return m_ChargeTermPseudo;
    }

    protected void setChargeTermPseudo(String aChargeTermPseudo)
    {
        m_ChargeTermPseudo = aChargeTermPseudo;
    }

    @Override
	public void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeShort(getTag());    // writeTo Tag
        dos.writeShort(getLength());    // writeTo Length
        // The declared length, not the string's own size, is passed as the field width.
        MsgUtils.writeString(dos, getChargeTermPseudo(), getLength());    // writeTo m_ChargeTermPseudo
    }

    @Override
	public byte[] getBinaryValue()
    {
        return null;
    }

    @Override
	public String getStringValue(int index)
    {
        // The index is ignored because there is only one value.
        return getChargeTermPseudo();
    }

    @Override
	public void setBinaryValue(byte[] binValue)
    {
    }

    @Override
	public void setStringValue(int index, String strValue)
    {
        setChargeTermPseudo(strValue);
    }

}
