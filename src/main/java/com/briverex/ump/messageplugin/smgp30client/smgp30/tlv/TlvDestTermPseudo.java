/*
 * Holds a list of fixed-width strings in one tag-length-value element whose length field counts 32
 * bytes per entry. Each append grows both length and total length. buildFrom fills it from the
 * stream. writeTo first makes the length agree with the entry count, then writes the header
 * followed by every entry.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TlvDestTermPseudo extends TlvObj
{
    private ArrayList<String> m_DestTermPseudo = new ArrayList<String>();

    public TlvDestTermPseudo()
    {
        // Starts empty: total length 4 is only the tag and length header, and length 0 means no
        // entries.
        setTotalLength( 4 );
        setTag( TlvDefine.TLV_TAG_DESTTERMPSEUDO );
        setLength((short) 0 );
    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        for (int i = 0; i < getDestTermPseudoCount(); i++)
        {
            stb.append("m_DestTermPseudo:    "). append(getDestTermPseudo(i)).toString();
        }
        return stb.toString();
    }

    public int getDestTermPseudoCount()
    {
        return m_DestTermPseudo.size();
    }

    public String getDestTermPseudo(int index)
    {
        // An out-of-range index becomes null by catching the exception rather than by checking
        // bounds first.
        try
        {
            return m_DestTermPseudo.get(index);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void setDestTermPseudo(String dest_term_pseudo)
    {
        m_DestTermPseudo.add( dest_term_pseudo );
        // After two appends the length is 64 and the total length is 68.
        setTotalLength(getTotalLength() + TlvDefine.TLV_DESTTERMPSEUDO_LEN);
        setLength(getLength() + TlvDefine.TLV_DESTTERMPSEUDO_LEN);
    }

    @Override
	public void writeTo(DataOutputStream dos) throws IOException
    {
        // If the length was set some other way, say to 40 with one entry, it is reset to 32 and a
        // message printed, so the header matches the bytes that follow.
        if (getLength() != (getDestTermPseudoCount() * TlvDefine.TLV_DESTTERMPSEUDO_LEN))
        {
            System.out.println("ERROR: Length[" + getLength() + "] Not Consistent with DestTermPseudoCount["+getDestTermPseudoCount()+"]!!!");
            setLength(getDestTermPseudoCount() * TlvDefine.TLV_DESTTERMPSEUDO_LEN);
            System.out.println("ERROR: Reset Length[" + getLength() + "]");
        }

        dos.writeShort(getTag());    // writeTo Tag
        dos.writeShort(getLength());    // writeTo Length

        for(int i=0; i < this.getDestTermPseudoCount(); i++)
        {
            MsgUtils.writeString(dos, getDestTermPseudo(i), TlvDefine.TLV_DESTTERMPSEUDO_LEN);    // writeTo m_DestTermPseudo[i]
        }
    }

    @Override
	public byte[] getBinaryValue()
    {
        return null;
    }

    @Override
	public String getStringValue(int index)
    {
        if(index >= 0 && index < this.getDestTermPseudoCount())
        {
            return getDestTermPseudo( index );
        }

        return null;
    }

    @Override
	public void setBinaryValue(byte[] binValue)
    {
    }

    @Override
	public void setStringValue(int index, String strValue)
    {
        // The index is ignored and each call appends, so repeated calls grow the list instead of
        // replacing an entry.
        setDestTermPseudo(strValue);
    }

}
