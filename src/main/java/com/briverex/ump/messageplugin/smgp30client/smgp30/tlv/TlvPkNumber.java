/*
 * Carries a one-byte value in a five-byte tag-length-value element: tag, a length of 1, then the
 * byte. TlvObj.buildFrom reads the byte from the stream. The binary accessors move it as a byte
 * array, while the string accessors return null or do nothing.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class TlvPkNumber extends TlvObj
{
    /**
     * Defaults to 1 rather than 0, so writing a fresh instance sends 1.
     */
    private byte            m_PkNumber = 1;

    public TlvPkNumber()
    {
        // Five is the 4 header bytes plus the one value byte.
        setTotalLength( 5 );
        setTag(TlvDefine.TLV_TAG_PKNUMBER);
        setLength((short) 1);
    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        stb.append("m_PkNumber:    "). append(getPkNumber()).toString();
        return stb.toString();
    }

    public byte getPkNumber()
    {
        return m_PkNumber;
    }

    protected void setPkNumber(byte aPkNumber)
    {
        m_PkNumber = aPkNumber;
    }

    @Override
	public void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeShort(getTag());    // writeTo Tag
        dos.writeShort(getLength());    // writeTo Length
        // A single byte follows the header, in line with the length of 1.
        dos.writeByte(getPkNumber());    // writeTo m_PkNumber
    }

    @Override
	public byte[] getBinaryValue()
    {
        return MsgUtils.byte2Bytes(getPkNumber());
    }

    @Override
	public String getStringValue(int index)
    {
        return null;
    }

    @Override
	public void setBinaryValue(byte[] binValue)
    {
        // MsgUtils reduces the array to the one stored byte.
        setPkNumber(MsgUtils.bytes2Byte(binValue));
    }

    @Override
	public void setStringValue(int index, String strValue)
    {
    }

}
