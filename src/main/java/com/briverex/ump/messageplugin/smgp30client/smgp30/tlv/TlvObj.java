/*
 * Base for every tag-length-value element: it keeps the tag, the value length and the total
 * encoded size, and decodes any known element from a stream by its tag. buildFrom reads a two-byte
 * tag and a two-byte length and rejects lengths outside 0 to 3200. It then builds the matching
 * subclass and reads its value, while each subclass's writeTo writes the same layout back.
 * Subclasses expose their value through a binary pair and an indexed string pair, and usually
 * support one pair while the other returns null or does nothing.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class TlvObj
{
    /**
     * Total encoded size, header included: the 4 bytes of tag and length plus the value bytes. It
     * is kept in memory and not written to the stream.
     */
    private int             m_totalLength    = 0;

    /**
     * Written as the first short of the element and used by buildFrom to choose the subclass.
     */
    private short            m_tag            = 0;

    /**
     * Size of the value alone, written as the second short; it excludes the 4 header bytes.
     */
    private short            m_length         = 0;

    public TlvObj()
    {

    }

    @Override
	public String toString()
    {
        StringBuffer stb = new StringBuffer();
        // Tag and length are appended with no separator between them; subclasses append their
        // values after this.
        stb.append("m_tag:  "). append(m_tag).toString();
        stb.append("m_length:    ").append(m_length).toString();
        return stb.toString();
    }

    public int getTotalLength()
    {
        return m_totalLength;
    }

    public void setTotalLength(int aLength)
    {
        m_totalLength = aLength;
    }

    public short getTag()
    {
        return m_tag;
    }

    public void setTag(short aTag)
    {
        m_tag = aTag;
    }

    public short getLength()
    {
        return m_length;
    }

    public void setLength(short aLength)
    {
        m_length = aLength;
    }

    /**
     * The cast keeps the low 16 bits, so a sum such as 40000 becomes -25536.
     */
    public void setLength(int aLength)
    {
        m_length = (short)aLength;
    }

    /**
     * Returns the decoded element, or null for a negative or over-large length, an unknown tag, or
     * any exception while reading, including end of stream, so a caller sees the same null for all
     * of these.
     */
    public static TlvObj buildFrom(DataInputStream dis) throws IOException
    {
        try
        {
           short tag = dis.readShort();
           short length = dis.readShort();

            // A length field of 0x8000 or more is read as a negative short and rejected here.
            if(length < 0)
            {
                return null;
            }

            // The value bytes are not read before returning, so the stream is left just after the
            // header.
            if(length > 3200)
            {
                // 流内数据错误,不能继续解码
                return null;
            }

            switch(tag)
            {
            // Single-byte elements read exactly one byte whatever the declared length, and keep
            // the length of 1 from their constructors.
            case TlvDefine.TLV_TAG_TP_PID :
                TlvTP_pid tlv_TP_pid = new TlvTP_pid();
                tlv_TP_pid.setTP_pid(dis.readByte());
                return tlv_TP_pid;

            case TlvDefine.TLV_TAG_TP_UDHI :
                TlvTP_udhi tlv_TP_udhi = new TlvTP_udhi();
                tlv_TP_udhi.setTP_udhi(dis.readByte());
                return tlv_TP_udhi;

            case TlvDefine.TLV_TAG_LINKID :
                TlvLinkID  tlv_LinkID = new TlvLinkID();
                // String elements store the length from the stream so that a later writeTo emits
                // the same width; total length keeps the constructor's value.
                tlv_LinkID.setLength(length);
                tlv_LinkID.setLinkID(MsgUtils.readString(dis, length));
                return tlv_LinkID;

            case TlvDefine.TLV_TAG_CHARGEUSERTYPE :
                TlvChargeUserType tlv_ChargeUserType = new TlvChargeUserType();
                tlv_ChargeUserType.setChargeUserType(dis.readByte());
                return tlv_ChargeUserType;

            case TlvDefine.TLV_TAG_CHARGETERMTYPE :
                TlvChargeTermType tlv_ChargeTermType = new TlvChargeTermType();
                tlv_ChargeTermType.setChargeTermType(dis.readByte());
                return tlv_ChargeTermType;

            case TlvDefine.TLV_TAG_CHARGETERMPSEUDO :
                TlvChargeTermPseudo tlv_ChargeTermPseudo = new TlvChargeTermPseudo();
                tlv_ChargeTermPseudo.setLength(length);
                tlv_ChargeTermPseudo.setChargeTermPseudo(MsgUtils.readString(dis, length));
                return tlv_ChargeTermPseudo;

            case TlvDefine.TLV_TAG_DESTTERMTYPE :
                TlvDestTermType tlv_DestTermType = new TlvDestTermType();
                tlv_DestTermType.setDestTermType(dis.readByte());
                return tlv_DestTermType;

            case TlvDefine.TLV_TAG_DESTTERMPSEUDO :
                TlvDestTermPseudo tlv_DestTermPseudo = new TlvDestTermPseudo();
                // Whole 32-byte entries are read and appended, and any remainder is read and
                // dropped; a length of 70 gives two entries, discards 6 bytes, and leaves the
                // element's length at 64.
                int i = length / TlvDefine.TLV_DESTTERMPSEUDO_LEN;
                while(i > 0)
                {
                    tlv_DestTermPseudo.setDestTermPseudo(MsgUtils.readString(dis, TlvDefine.TLV_DESTTERMPSEUDO_LEN));
                    i--;
                }
                int last  = length % TlvDefine.TLV_DESTTERMPSEUDO_LEN;
                if(last > 0)
                {
                    MsgUtils.readString(dis, last);
                }
                return tlv_DestTermPseudo;

            case TlvDefine.TLV_TAG_PKTOTAL :
                TlvPkTotal tlv_PkTotal = new TlvPkTotal();
                tlv_PkTotal.setPkTotal(dis.readByte());
                return tlv_PkTotal;

            case TlvDefine.TLV_TAG_PKNUMBER :
                TlvPkNumber tlv_PkNumber = new TlvPkNumber();
                tlv_PkNumber.setPkNumber(dis.readByte());
                return tlv_PkNumber;

            case TlvDefine.TLV_TAG_SUBMITMSGTYPE :
                TlvSubmitMsgType tlv_SubmitMsgType = new TlvSubmitMsgType();
                tlv_SubmitMsgType.setSubmitMsgType(dis.readByte());
                return tlv_SubmitMsgType;

            case TlvDefine.TLV_TAG_SPDEALRESULT :
                TlvSPDealReslt tlv_SPDealReslt = new TlvSPDealReslt();
                tlv_SPDealReslt.setSPDealReslt(dis.readByte());
                return tlv_SPDealReslt;

            case TlvDefine.TLV_TAG_SRCTERMTYPE :
                TlvSrcTermType tlv_SrcTermType = new TlvSrcTermType();
                tlv_SrcTermType.setSrcTermType(dis.readByte());
                return tlv_SrcTermType;

            case TlvDefine.TLV_TAG_SRCTERMPSEUDO :
                TlvSrcTermPseudo tlv_SrcTermPseudo = new TlvSrcTermPseudo();
                tlv_SrcTermPseudo.setLength(length);
                tlv_SrcTermPseudo.setSrcTermPseudo(MsgUtils.readString(dis, length));
                return tlv_SrcTermPseudo;

            case TlvDefine.TLV_TAG_NODESCOUNT :
                TlvNodesCount tlv_NodesCount = new TlvNodesCount();
                tlv_NodesCount.setNodesCount(dis.readByte());
                return tlv_NodesCount;

            case TlvDefine.TLV_TAG_MSGSRC :
                TlvMsgSrc tlv_MsgSrc = new TlvMsgSrc();
                tlv_MsgSrc.setLength(length);
                tlv_MsgSrc.setMsgSrc(MsgUtils.readString(dis, length));

                return tlv_MsgSrc;

            case TlvDefine.TLV_TAG_SRCTYPE :
                TlvSrcType tlv_SrcType = new TlvSrcType();
                tlv_SrcType.setSrcType(dis.readByte());
                return tlv_SrcType;

            case TlvDefine.TLV_TAG_MSERVICEID :
                TlvMServiceID tlv_MServiceID = new TlvMServiceID();
                tlv_MServiceID.setLength(length);
                tlv_MServiceID.setMServiceID(MsgUtils.readString(dis, length));
                return tlv_MServiceID;

            default :
                // An unknown tag is printed and falls out of the switch to the final null without
                // its value bytes being read.
                System.out.println("ERROR: Invalid Tag["+tag+"]");
                break;
            }
        }
        catch(Exception e)
        {
            return null;
        }
        return null;
    }


    /**
     * 将某个TLV写到数据流中
     * @param dos
     * @throws IOException
     */
    public abstract void writeTo(DataOutputStream dos) throws IOException;

    /**
     * Byte-valued elements return their value through MsgUtils conversion; string-valued elements
     * return null here.
     */
    public abstract byte[] getBinaryValue();

    public abstract void setBinaryValue(byte[] binValue);

    /**
     * The index matters only for elements holding several strings; single-value elements ignore
     * it.
     */
    public abstract String getStringValue(int index);

    /**
     * Shortcut for single-value elements, reading index 0.
     */
    public String getStringValue()
    {
    	return getStringValue(0);
    }

    public abstract void setStringValue(int index, String strValue);

    /**
     * Sets index 0; on TlvDestTermPseudo this appends an entry rather than replacing one.
     */
    public void setStringValue(String strValue)
    {
    	setStringValue(0, strValue);
    }
}
