package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wraps a one-byte count in a five-byte tag-length-value element: tag, a length of 1, then the
 * value. buildFrom fills it from one stream byte. Callers access it through the binary accessors,
 * and the string accessors return null or do nothing.
 */
public class TlvNodesCount extends TlvObj
{
    /**
     * Starts at 1, not 0, so an instance written without being set sends 1.
     */
    private byte            m_NodesCount = 1;

    public TlvNodesCount()
    {
        // Four header bytes plus the single value byte.
        setTotalLength( 5 );
        setTag(TlvDefine.TLV_TAG_NODESCOUNT);
        setLength((short) 1);
    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        stb.append("m_NodesCount:    "). append(getNodesCount()).toString();
        return stb.toString();
    }
    public byte getNodesCount()
    {
        return m_NodesCount;
    }

    protected void setNodesCount(byte aNodesCount)
    {
        m_NodesCount = aNodesCount;
    }

    @Override
	public void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeShort(getTag());    // writeTo Tag
        dos.writeShort(getLength());    // writeTo Length
        // One byte follows the header, matching the fixed length of 1.
        dos.writeByte(getNodesCount());    // writeTo m_NodesCount
    }

    @Override
	public byte[] getBinaryValue()
    {
        return MsgUtils.byte2Bytes(getNodesCount());
    }

    @Override
	public String getStringValue(int index)
    {
        return null;
    }

    @Override
	public void setBinaryValue(byte[] binValue)
    {
        setNodesCount(MsgUtils.bytes2Byte(binValue));
    }

    @Override
	public void setStringValue(int index, String strValue)
    {
    }

}
