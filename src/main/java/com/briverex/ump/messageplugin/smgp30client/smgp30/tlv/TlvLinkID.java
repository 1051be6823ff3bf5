/*
 * Holds one text value in a tag-length-value element with a 20-byte value field by default, 24
 * bytes in total with the header. buildFrom replaces the length with the value read from the
 * stream, and writeTo uses the current length as the string's field width.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvLinkID extends TlvObj
{
    private String          m_LinkID = "";

    public TlvLinkID()
    {
        setTotalLength(24);
        setTag(TlvDefine.TLV_TAG_LINKID);
        // buildFrom changes only this length, leaving total length at 24.
        setLength((short) 20);
    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        stb.append("m_LinkID:    "). append(getLinkID()).toString();
        return stb.toString();
    }

    public String getLinkID()
    {
        return m_LinkID;
    }

    protected void setLinkID(String aLinkID)
    {
        m_LinkID = aLinkID;
    }

    @Override
	public void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeShort(getTag());    // writeTo Tag
        dos.writeShort(getLength());    // writeTo Length
        // Writing uses the length field as the width, so a length decoded from the stream is
        // reproduced on output.
        MsgUtils.writeString(dos, getLinkID(), getLength());    // writeTo LinkID
    }

    @Override
	public byte[] getBinaryValue()
    {
        return null;
    }

    @Override
	public String getStringValue(int index)
    {
        // The index is ignored since the element holds one string.
        return getLinkID();
    }

    @Override
	public void setBinaryValue(byte[] binValue)
    {
    }

    @Override
	public void setStringValue(int index, String strValue)
    {
        setLinkID(strValue);
    }

}
