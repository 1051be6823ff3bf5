/*
 * Stores one text value as a tag-length-value element whose value field defaults to 20 bytes, 24
 * with the header. During decoding, buildFrom overwrites the length with the one in the stream.
 * writeTo emits tag, length, and the string sized to that length.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvMServiceID extends TlvObj
{
    private String          m_MServiceID = "";

    public TlvMServiceID()
    {
        setTotalLength(24);
        setTag(TlvDefine.TLV_TAG_MSERVICEID);
        // Total length 24 is these 20 bytes plus 4 header bytes; it is not updated when buildFrom
        // sets a different length.
        setLength((short) 20);
    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        stb.append("m_MServiceID:    "). append(getMServiceID()).toString();
        return stb.toString();
    }

    public String getMServiceID()
    {
        return m_MServiceID;
    }

    protected void setMServiceID(String aMServiceID)
    {
        m_MServiceID = aMServiceID;
    }

    @Override
	public void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeShort(getTag());    // writeTo Tag
        dos.writeShort(getLength());    // writeTo Length
        // The string is written at the width of the length field, not at its own character count.
        MsgUtils.writeString(dos, getMServiceID(), getLength());    // writeTo MServiceID
    }

    @Override
	public byte[] getBinaryValue()
    {
        return null;
    }

    @Override
	public String getStringValue(int index)
    {
        // Any index returns the same single value.
        return getMServiceID();
    }

    @Override
	public void setBinaryValue(byte[] binValue)
    {
    }

    @Override
	public void setStringValue(int index, String strValue)
    {
        setMServiceID(strValue);
    }

}
