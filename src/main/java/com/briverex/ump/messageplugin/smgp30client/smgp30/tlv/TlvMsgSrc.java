/*
 * Carries one text value in a tag-length-value element with an 8-byte value field by default, 12
 * bytes counting the header. buildFrom takes the length from the stream before reading the string.
 * writeTo writes the string at that length.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvMsgSrc extends TlvObj
{
    private String          m_MsgSrc = "";

    public TlvMsgSrc()
    {
        setTotalLength(12);
        setTag(TlvDefine.TLV_TAG_MSGSRC);
        // Total length 12 is the 4 header bytes plus these 8; buildFrom leaves it unchanged.
        setLength((short) 8);
    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        stb.append("m_MsgSrc:    "). append(getMsgSrc()).toString();
        return stb.toString();
    }

    public String getMsgSrc()
    {
        return m_MsgSrc;
    }

    /**
     * Public, so code outside the package can set the value directly as well as through
     * setStringValue.
     */
    public void setMsgSrc(String aMsgSrc)
    {
        m_MsgSrc = aMsgSrc;
    }

    @Override
	public void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeShort(getTag());    // writeTo Tag
        dos.writeShort(getLength());    // writeTo Length
        // The length field sets how many bytes the string occupies in the output.
        MsgUtils.writeString(dos, getMsgSrc(), getLength());    // writeTo MsgSrc
    }

    @Override
	public byte[] getBinaryValue()
    {
        return null;
    }

    @Override
	public String getStringValue(int index)
    {
        return getMsgSrc();
    }

    @Override
	public void setBinaryValue(byte[] binValue)
    {
    }

    @Override
	public void setStringValue(int index, String strValue)
    {
        setMsgSrc(strValue);
    }

}
