/*
 * Represents a deliver message in both directions: buildFrom decodes one from a stream whose
 * header has already been read, and getPacket or writeTo encode it back. The body is a fixed run
 * of fields followed by content. When isReport is set, the content is a status report split by
 * readReport into the report fields; otherwise it is text decoded according to msgFormat. Bytes
 * that the header's total length leaves after the fixed part and the content are read as TLV
 * objects into tlvList, which getTP_udhi searches. Encoding first recomputes the total length,
 * because the header carrying it is written before the body.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import com.briverex.ump.messageplugin.smgp30client.smgp30.tlv.TlvDefine;
import com.briverex.ump.messageplugin.smgp30client.smgp30.tlv.TlvObj;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class MsgDeliver extends MsgHead
{

	/**
	 * 消息ID (BCD 编码, 10 字节)
	 */
    private byte[] msgID = new byte[10];
    private byte isReport;
    private byte msgFormat;
    private String recvTime;
    private String srcTermID;
    private String destTermID;
    private byte msgLength;
    private String msgContent;
    private long reserve;
    private byte[] reportMsgID;
    private String reportSub;
    private String reportDlvrd;
    private String reportSubmitDate;
    private String reportDoneDate;
    private String reportStat;
    private String reportErr;
    /**
     * Stays -1 unless setSendResult is called; decoding and encoding never touch it, and only
     * toString reports it.
     */
    private int sendResult = -1;
    /**
     * Starts empty, not null, so buildFrom can append to it directly. getPacket and writeTo
     * iterate it without a null check, so it must not be replaced with null before encoding.
     */
    private ArrayList<TlvObj> tlvList = new ArrayList();

    public MsgDeliver()
    {
        setCommand_Id(MsgCommand.SMGP_DELIVER);
    }

    /**
     * Prints the header plus msgID as a BCD string, the terminal ids, the content and sendResult;
     * report fields and TLVs are left out.
     */
    public String toString()
    {
        StringBuffer stb = new StringBuffer();
        stb.append(super.toString());
        stb.append("\r\nmsgID:" + MsgUtils.bcd2Str(this.msgID, 10));
        stb.append("\r\nsrcTermID:" + this.srcTermID);
        stb.append("\r\ndestTermID:" + this.destTermID);
        stb.append("\r\nmsgContent:" + this.msgContent);
        stb.append("\r\nsendResult:" + this.sendResult);
        return stb.toString();
    }

    public byte[] getMsgID() {
        return this.msgID;
    }

    /**
     * Keeps the current id when given null or fewer than 10 bytes, so a failed conversion in
     * setStrMsgID leaves the old value. An accepted array is stored by reference, and only its
     * first 10 bytes are ever written or printed.
     */
    public void setMsgID(byte[] msgID) {
        if ((msgID != null) && (msgID.length >= 10)) {
            this.msgID = msgID;
        }

    }

    public String getStrMsgID() {
        return MsgUtils.bcd2Str(this.msgID, 10);
    }

    public void setStrMsgID(String msgID) {
        setMsgID(MsgUtils.str2Bcd(msgID));
    }

    public byte getIsReport()
    {
        return this.isReport;
    }

    public void setIsReport(byte isReport) {
        this.isReport = isReport;
    }

    public byte getMsgFormat() {
        return this.msgFormat;
    }

    public void setMsgFormat(byte msgFormat) {
        this.msgFormat = msgFormat;
    }

    public String getRecvTime() {
        return this.recvTime;
    }

    public void setRecvTime(String recvTime) {
        this.recvTime = recvTime;
    }

    public String getSrcTermID() {
        return this.srcTermID;
    }

    public void setSrcTermID(String srcTermID) {
        this.srcTermID = srcTermID;
    }

    public String getDestTermID() {
        return this.destTermID;
    }

    public void setDestTermID(String destTermID) {
        this.destTermID = destTermID;
    }

    public byte getMsgLength() {
        return this.msgLength;
    }

    public void setMsgLength(byte msgLength) {
        this.msgLength = msgLength;
    }

    public String getMsgContent() {
        return this.msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public long getReserve() {
        return this.reserve;
    }

    public void setReserve(long reserve) {
        this.reserve = reserve;
    }

    public int getSendResult() {
        return this.sendResult;
    }

    public void setSendResult(int sendResult) {
        this.sendResult = sendResult;
    }

    public ArrayList<TlvObj> getTlvList() {
        return this.tlvList;
    }

    public void setTlvList(ArrayList<TlvObj> tlvList) {
        this.tlvList = tlvList;
    }

    /**
     * Returns the value of the first TLV tagged TLV_TAG_TP_UDHI, converted by MsgUtils.bytes2Byte.
     * It returns 0 when the list is null or has no such tag, and the break means later duplicates
     * are ignored.
     */
    public int getTP_udhi() {
        int udhi = 0;
        if (this.tlvList != null) {
            Iterator iterator = this.tlvList.iterator();
            while (iterator.hasNext()) {
                TlvObj tlv_obj = (TlvObj)iterator.next();
                if (tlv_obj.getTag() == TlvDefine.TLV_TAG_TP_UDHI) {
                    udhi = MsgUtils.bytes2Byte(tlv_obj.getBinaryValue());
                    break;
                }
            }
        }
        return udhi;
    }

    public byte[] getReportMsgID()
    {
        return this.reportMsgID;
    }

    /**
     * Same rule as setMsgID. The field starts null and is filled during decoding only when
     * readReport finds an id entry.
     */
    public void setReportMsgID(byte[] reportMsgID) {
        if ((reportMsgID != null) && (reportMsgID.length >= 10)) {
            this.reportMsgID = reportMsgID;
        }
    }

    public String getStrReportMsgID() {
        return MsgUtils.bcd2Str(this.reportMsgID, 10);
    }

    public void setStrReportMsgID(String reportMsgID) {
        setReportMsgID(MsgUtils.str2Bcd(reportMsgID));
    }

    public String getReportStat() {
        return this.reportStat;
    }

    public String getReportErr() {
        return this.reportErr;
    }

    public void setReportErr(String reportErr) {
        this.reportErr = reportErr;
    }

    // 解析状态报告内容 (id:, sub:, dlvrd:, submit date:, done date:, stat:, err:)
    private void readReport(DataInputStream dis, int length) throws IOException {
        // Reads the whole report into memory, then scans it once. Each branch recognizes a key by
        // a few fixed bytes and the position of its colon, jumps past them and copies a
        // fixed-width value: 10 bytes for the id, 3 for sub, dlvrd and err, 10 for each date and 7
        // for stat. If a value would run past the end, the scan stops and later keys stay unset,
        // and fields whose keys never appear stay null.
        byte[] bytes = new byte[length];
        dis.read(bytes, 0, length);
        for (int i = 0; i < length; ++i) {
            if (((i + 2 < length) && (bytes[i] == 105) && (bytes[(i + 2)] == 58))) {
                // Example: with an id key at offset 0, i becomes 3 and bytes 3 to 12 become
                // reportMsgID. Then i becomes 13, and the loop's ++i moves it to 14, so the byte
                // right after each value is never tested as the start of a key.
                i += 3;
                if (i + 10 > length) break;
                this.reportMsgID = new byte[10];

                System.arraycopy(bytes, i, this.reportMsgID, 0, 10);

                i += 10;
            }
            else if ((i + 1 < length) && (bytes[i] == 98) && (bytes[(i + 1)] == 58)) {
                i += 2;
                if (i + 3 > length) break;
                this.reportSub = new String(bytes, i, 3);
                i += 3;
            } else if ((i + 2 < length) && (bytes[i] == 114) && (bytes[(i + 1)] == 100) && (bytes[(i + 2)] == 58)) {
                i += 3;
                if (i + 3 > length) break;
                this.reportDlvrd = new String(bytes, i, 3);
                i += 3;
            } else if ((i + 6 < length) && (bytes[i] == 116) && (bytes[(i + 6)] == 58)) {
                i += 7;
                if (i + 10 > length) break;
                this.reportSubmitDate = new String(bytes, i, 10);
                i += 10;
            } else if ((i + 6 < length) && (bytes[i] == 101) && (bytes[(i + 6)] == 58)) {
                i += 7;
                if (i + 10 > length) break;
                this.reportDoneDate = new String(bytes, i, 10);
                i += 10;
            } else if ((i + 2 < length) && (bytes[i] == 97) && (bytes[(i + 2)] == 58)) {
                i += 3;
                if (i + 7 > length) break;
                this.reportStat = new String(bytes, i, 7);
                i += 7;
            } else if ((i + 2 < length) && (bytes[i] == 114) && (bytes[(i + 1)] == 114) && (bytes[(i + 2)] == 58)) {
                i += 3;
                if (i + 3 > length) break;
                this.reportErr = new String(bytes, i, 3);
                i += 3;
            }
        }
    }

    public static MsgDeliver buildFrom(DataInputStream dis, MsgHead msg_head)
        throws IOException
    {
        // Expects dis to be positioned just after the header that msg_head was read from; fields
        // are read in wire order, with the same widths getPacket writes.
        MsgDeliver msg_deliver = new MsgDeliver();
        msg_deliver.copyFrom(msg_head);

        // Fills the preset 10-byte array in place, so a freshly built message always has a msgID
        // of the right size.
        dis.read(msg_deliver.msgID, 0, 10);

        msg_deliver.isReport = dis.readByte();
        msg_deliver.msgFormat = dis.readByte();
        // Widths 14, 21 and 21 bytes match the writeString widths used when encoding.
        msg_deliver.recvTime = MsgUtils.readString(dis, 14);
        msg_deliver.srcTermID = MsgUtils.readString(dis, 21);
        msg_deliver.destTermID = MsgUtils.readString(dis, 21);
        msg_deliver.msgLength = dis.readByte();
        // Any non-zero isReport sends the content to readReport; the mask turns the signed length
        // byte into 0..255, so byte -116 becomes 140.
        if (msg_deliver.isReport != 0) {
            msg_deliver.readReport(dis, msg_deliver.msgLength & 0xFF);
        } else {
            // msgFormat picks the charset: 8 is UTF-16 big-endian without a byte-order mark, 0 is
            // ASCII, 4 is ISO-8859-1 and 15 is GBK; any other value goes through readString with
            // the masked length.
            if (msg_deliver.msgFormat == 8)
                // untrimmed: a part of a long MO may end with a space
                msg_deliver.msgContent = MsgUtils.readStringBytes(dis, msg_deliver.msgLength, "UnicodeBigUnmarked");
            else if (msg_deliver.msgFormat == 0)
                msg_deliver.msgContent = MsgUtils.readStringASCII(dis, msg_deliver.msgLength);
            else if (msg_deliver.msgFormat == 4)
            	msg_deliver.msgContent = MsgUtils.readStringBytes(dis, msg_deliver.msgLength, "ISO-8859-1");
            else if (msg_deliver.msgFormat == 15)
            	msg_deliver.msgContent = MsgUtils.readStringBytes(dis, msg_deliver.msgLength, "GBK");
            else {
                msg_deliver.msgContent = MsgUtils.readString(dis, msg_deliver.msgLength & 0xFF);
            }
        }
        // Eight reserved bytes follow the content for reports and text alike.
        msg_deliver.reserve = dis.readLong();

        // bytesLeft is the total length minus 89 minus the content length. The 89 is the 77 bytes
        // of fixed fields read here (10+1+1+14+21+21+1+8) plus 12 more that the total also counts.
        // Example: a total of 120 with msgLength 20 leaves 11 bytes, read as TLVs until the count
        // reaches 0 or below.
        int bytesLeft = msg_deliver.getTotal_Length();
        bytesLeft -= 89;
        bytesLeft -= (msg_deliver.getMsgLength() & 0xFF);
        while (bytesLeft > 0)
        {
            // A null TLV aborts the whole decode with an unchecked exception instead of an
            // IOException. Otherwise each TLV's total length is subtracted until the header's
            // length is used up.
            TlvObj tlv_obj = TlvObj.buildFrom(dis);
            if (tlv_obj == null)
                throw new RuntimeException("smgp 30 tlv object is null.");

            msg_deliver.tlvList.add(tlv_obj);
            bytesLeft -= tlv_obj.getTotalLength();
        }

        return msg_deliver;
    }

    public void writeTo(OutputStream os)
        throws IOException
    {
        // Builds the full packet in memory first, so the caller's stream gets a single write.
        byte[] packet = getPacket();
        os.write(packet);
    }

    public byte[] getPacket()
        throws IOException
    {
        // The total length is 89 plus the masked msgLength plus the total length of each non-null
        // TLV. It is set on the header before the header is written, so calling this method
        // changes the object.
        int nLength = 0;
        Iterator<TlvObj> iterator = this.tlvList.iterator();
        
        while (iterator.hasNext()) {
            TlvObj tlv_obj = iterator.next();
            if (tlv_obj != null) {
                nLength += tlv_obj.getTotalLength();
            }
        }
        nLength += 89;
        nLength += (getMsgLength() & 0xFF);
        setTotal_Length(nLength);

        ByteArrayOutputStream bous = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bous);

        super.writeTo(dos);

        dos.write(this.msgID, 0, 10);
        dos.writeByte(getIsReport());
        dos.writeByte(getMsgFormat());
        MsgUtils.writeString(dos, getRecvTime(), 14);
        MsgUtils.writeString(dos, getSrcTermID(), 21);
        MsgUtils.writeString(dos, getDestTermID(), 21);
        dos.writeByte(getMsgLength());
        // Content is written with msgLength as its width, so msgLength must be set to match the
        // encoded content; the total length above also relies on msgLength, not on the content's
        // actual size.
        MsgUtils.writeString(dos, getMsgContent(), getMsgLength());
        dos.writeLong(getReserve());

        // Null entries are skipped here just as in the length count, which keeps the declared
        // total and the bytes written in step.
        iterator = this.tlvList.iterator();
        while (iterator.hasNext()) {
            TlvObj tlv_obj = iterator.next();
            if (tlv_obj != null) {
                tlv_obj.writeTo(dos);
            }
        }

        return bous.toByteArray();
    }

    public void writeTo(DataOutputStream dos)
        throws IOException
    {
        // Repeats getPacket's steps but writes straight to dos, so any change to the layout or the
        // length rule must be made in both methods.
        int nLength = 0;
        Iterator<TlvObj> iterator = this.tlvList.iterator();
        
        while (iterator.hasNext()) {
            TlvObj tlv_obj = iterator.next();
            if (tlv_obj != null) {
                nLength += tlv_obj.getTotalLength();
            }
        }
        nLength += 89;
        nLength += (getMsgLength() & 0xFF);
        setTotal_Length(nLength);

        super.writeTo(dos);

        dos.write(getMsgID(), 0, 10);
        dos.writeByte(getIsReport());
        dos.writeByte(getMsgFormat());
        MsgUtils.writeString(dos, getRecvTime(), 14);
        MsgUtils.writeString(dos, getSrcTermID(), 21);
        MsgUtils.writeString(dos, getDestTermID(), 21);
        dos.writeByte(getMsgLength());
        MsgUtils.writeString(dos, getMsgContent(), getMsgLength());
        dos.writeLong(getReserve());
        iterator = this.tlvList.iterator();
        while (iterator.hasNext()) {
            TlvObj tlv_obj = iterator.next();
            if (tlv_obj != null)
                tlv_obj.writeTo(dos);
        }
    }
}
