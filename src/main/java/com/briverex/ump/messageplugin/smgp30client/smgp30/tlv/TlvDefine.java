/*
 * Lists the tag numbers that TlvObj.buildFrom switches on to pick a concrete element class. Each
 * tag is written as the first two bytes of an element. The file also holds the fixed width of one
 * entry in the multi-entry pseudo element.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30.tlv;

public interface TlvDefine
{
    /**
     * Tags run from 0x0001 to 0x0012 without gaps; buildFrom decodes a tag with no matching case
     * as null.
     */
    public final static short   TLV_TAG_TP_PID             =   0x0001;
    public final static short   TLV_TAG_TP_UDHI            =   0x0002;
    public final static short   TLV_TAG_LINKID             =   0x0003;
    public final static short   TLV_TAG_CHARGEUSERTYPE     =   0x0004;
    public final static short   TLV_TAG_CHARGETERMTYPE     =   0x0005;
    public final static short   TLV_TAG_CHARGETERMPSEUDO   =   0x0006;
    public final static short   TLV_TAG_DESTTERMTYPE       =   0x0007;
    public final static short   TLV_TAG_DESTTERMPSEUDO     =   0x0008;
    public final static short   TLV_TAG_PKTOTAL            =   0x0009;
    public final static short   TLV_TAG_PKNUMBER           =   0x000A;
    public final static short   TLV_TAG_SUBMITMSGTYPE      =   0x000B;
    public final static short   TLV_TAG_SPDEALRESULT       =   0x000C;
    public final static short   TLV_TAG_SRCTERMTYPE        =   0x000D;
    public final static short   TLV_TAG_SRCTERMPSEUDO      =   0x000E;
    public final static short   TLV_TAG_NODESCOUNT         =   0x000F;
    public final static short   TLV_TAG_MSGSRC             =   0x0010;
    public final static short   TLV_TAG_SRCTYPE            =   0x0011;
    public final static short   TLV_TAG_MSERVICEID         =   0x0012;

    /**
     * Each entry adds this many bytes to both the length and the total length of
     * TlvDestTermPseudo.
     */
    public final static int     TLV_DESTTERMPSEUDO_LEN     =   32;
}
