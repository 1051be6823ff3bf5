/*
 * Models an SMGP submit packet: it holds the submit fields and destinations, decodes them from a
 * stream after the header has been read, and encodes them back. On decode, buildFrom reads fields
 * in fixed order and widths, then reads TLV objects until the header's total length is used up. On
 * encode, getPacket and writeTo(DataOutputStream) first compute the total length from the fixed
 * size, the destination count, the content length and the TLV sizes. They store it in the header,
 * then write header, body and TLVs in the same order that buildFrom reads them.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import com.briverex.ump.messageplugin.smgp30client.smgp30.tlv.TlvMsgSrc;
import com.briverex.ump.messageplugin.smgp30client.smgp30.tlv.TlvObj;
import com.briverex.ump.messageplugin.smgp30client.smgp30.tlv.TlvTP_udhi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MsgSubmit extends MsgHead{
	
	/**
	 * Defaults set in the constructor: type 0x06, report requested, priority 0, fee type "00",
	 * format 15 and one destination.
	 */
	private byte		m_msgType;
	
	private byte		m_needReport;
	
	private byte		m_priority;
	
	private String		m_serviceID;
	private String		m_feeType;
	private String		m_feeCode;
	private String		m_fixedFee;
	private byte		m_msgFormat;
	private String		m_validTime;
	private String		m_atTime;
	private String		m_srcTermID;
	private String		m_chargeTermID;
	/**
	 * Kept equal to m_destTermID.size() by setDestTermID, and it drives how many destination slots
	 * are written and counted in the length.
	 */
	private byte		m_destTermIDCount;
	private ArrayList<String>	m_destTermID;
	/**
	 * One byte on the wire; set by whichever content setter ran last, or read as 0..255 by
	 * buildFrom.
	 */
	private int			m_msgLength;
	/**
	 * When not null, these bytes are written instead of m_sMsgContent.
	 */
	private byte[]		m_bMsgContent;
	private String		m_sMsgContent;
	private long		m_reserve;
	
	private ArrayList<TlvObj>	m_tlvList;
	
	public MsgSubmit(){
		
		m_msgType = 0x06;
		
		m_needReport = 0x01;
		
		m_priority = 0;
		
		m_serviceID = "";
		m_feeType = "00";
		m_feeCode = "0";
		m_fixedFee = "0";
		m_msgFormat = 15;
		m_validTime = "";
		m_atTime = "";
		m_srcTermID = "";
		m_chargeTermID = "";
		m_destTermIDCount = 1;
		
		m_destTermID = new ArrayList<String>();
		m_msgLength = 0;
		
		m_tlvList = new ArrayList<TlvObj>();
		
		// Fixes the command id so the header written by writeTo identifies a submit.
		setCommand_Id(MsgCommand.SMGP_SUBMIT);
	}

	public String toString(){
		StringBuffer stb = new StringBuffer();
		stb.append( super.toString() );
		 
		stb.append("\r\nm_srcTermID:"+m_srcTermID);
		for( int i=0; i<m_destTermID.size(); i++ ){
			stb.append("\r\nm_destTermID<"+i+">:"+getDestTermID(i));
		}
		stb.append("\r\nm_sMsgContent:"+m_sMsgContent);
		
		return stb.toString();
	}
	
	public byte getMsgType() {
		return m_msgType;
	}

	public void setMsgType(byte msgType) {
		this.m_msgType = msgType;
	}

	public byte getNeedReport() {
		return m_needReport;
	}

	public void setNeedReport(byte needReport) {
		this.m_needReport = needReport;
	}

	public byte getPriority() {
		return m_priority;
	}

	public void setPriority(byte priority) {
		this.m_priority = priority;
	}

	public String getServiceID() {
		return m_serviceID;
	}

	public void setServiceID(String serviceID) {
		this.m_serviceID = serviceID;
	}

	public String getFeeType() {
		return m_feeType;
	}

	public void setFeeType(String feeType) {
		this.m_feeType = feeType;
	}

	public String getFeeCode() {
		return m_feeCode;
	}

	public void setFeeCode(String feeCode) {
		this.m_feeCode = feeCode;
	}

	public String getFixedFee() {
		return m_fixedFee;
	}

	public void setFixedFee(String fixedFee) {
		this.m_fixedFee = fixedFee;
	}

	public byte getMsgFormat() {
		return m_msgFormat;
	}

	public void setMsgFormat(byte msgFormat) {
		this.m_msgFormat = msgFormat;
	}

	public String getValidTime() {
		return m_validTime;
	}

	public void setValidTime(String validTime) {
		this.m_validTime = validTime;
	}

	public String getAtTime() {
		return m_atTime;
	}

	public void setAtTime(String atTime) {
		this.m_atTime = atTime;
	}

	public String getSrcTermID() {
		return m_srcTermID;
	}



	public void setSrcTermID(String srcTermID) {
		this.m_srcTermID = srcTermID;
	}



	public String getChargeTermID() {
		return m_chargeTermID;
	}



	public void setChargeTermID(String chargeTermID) {
		this.m_chargeTermID = chargeTermID;
	}



	public byte getDestTermIDCount() {
		return m_destTermIDCount;
	}



	protected void setDestTermIDCount(byte destTermIDCount) {
		this.m_destTermIDCount = destTermIDCount;
	}



	/**
	 * Returns null instead of throwing when index is outside the list, so callers must check for
	 * null.
	 */
	public String getDestTermID( int index ) {
		try{
			return m_destTermID.get( index );
		}catch(Exception e){
			return null;
		}
	}



	/**
	 * Appends rather than replaces, and resyncs the count byte; calling it twice gives two
	 * destinations.
	 */
	public void setDestTermID( String destTermID) {
		this.m_destTermID.add( destTermID );
		m_destTermIDCount = (byte)m_destTermID.size();
	}
	
	public ArrayList<String> getDestTermID(){
		return m_destTermID;
	}


	public int getMsgLength() {
		return m_msgLength;
	}



	public void setMsgLength(int msgLength) {
		this.m_msgLength = msgLength;
	}



	public String getSMsgContent() {
		return m_sMsgContent;
	}



	/**
	 * Length is the byte count in the platform default charset, which is the width used when the
	 * string is written. For example, "hello" gives 5.
	 */
	public void setSMsgContent(String msgContent) {
		this.m_sMsgContent = msgContent;
		
		if( m_sMsgContent == null ){
			m_msgLength = 0;
		}else{
			m_msgLength = m_sMsgContent.getBytes().length;
		}
	}

	public byte[] getBMsgContent() {
		return m_bMsgContent;
	}

	/**
	 * A null array sets the length to 0. Because getPacket prefers byte content, mixing this with
	 * setSMsgContent writes these bytes with the length from the last setter called.
	 */
	public void setBMsgContent(byte[] msgContent) {
		this.m_bMsgContent = msgContent;
		
		if( m_bMsgContent == null ){
			m_msgLength = 0;
		}else{
			m_msgLength = m_bMsgContent.length;
		}
	}

	public long getReserve() {
		return m_reserve;
	}

	public void setReserve(long reserve) {
		this.m_reserve = reserve;
	}
	
	public void setNeedReport(int needReport){
		
		this.m_needReport = (byte)needReport;
	}
	
	public void setMsgFormat(int msgFormat){
		this.m_msgFormat = (byte)msgFormat;
	}
	

	public ArrayList<TlvObj> getTlvList() {
		return m_tlvList;
	}
	
	public void setTlvList( ArrayList<TlvObj> tlvList) {
		m_tlvList =  tlvList;
	}



	public void setTlvObj( TlvObj obj) {
		m_tlvList.add( obj );
	}
	
	/**
	 * Each call adds another TlvTP_udhi to the list; earlier ones are not replaced.
	 */
	public void setTP_udhi(int TP_udhi){
		TlvTP_udhi tlvTP_udhi = new TlvTP_udhi();
		tlvTP_udhi.setTP_udhi( (byte)TP_udhi );
		setTlvObj( tlvTP_udhi );
	}
	
	public void setMsgSrc(String msgSrc){
		TlvMsgSrc tlvMsgSrc = new TlvMsgSrc();
		tlvMsgSrc.setMsgSrc( msgSrc );
		setTlvObj( tlvMsgSrc );
	}
	
	/**
	 * Expects dis to be positioned right after the header that msg_head holds; reads the body in
	 * the same order and widths that getPacket writes.
	 */
	public static MsgSubmit buildFrom( DataInputStream dis, MsgHead msg_head ) throws IOException {
		
		MsgSubmit msg_submit = new MsgSubmit();
		msg_submit.copyFrom( msg_head );
		
		msg_submit.m_msgType = dis.readByte();
		msg_submit.m_needReport = dis.readByte();
		msg_submit.m_priority = dis.readByte();
		
		msg_submit.m_serviceID = MsgUtils.readString( dis, 10 );
		msg_submit.m_feeType = MsgUtils.readString( dis, 2 );
		msg_submit.m_feeCode = MsgUtils.readString( dis, 6 );
		msg_submit.m_fixedFee = MsgUtils.readString( dis, 6 );
		msg_submit.m_msgFormat = dis.readByte();
		msg_submit.m_validTime = MsgUtils.readString( dis, 17 );
		msg_submit.m_atTime = MsgUtils.readString( dis, 17 );
		msg_submit.m_srcTermID = MsgUtils.readString( dis, 21 );
		msg_submit.m_chargeTermID = MsgUtils.readString( dis, 21 );
		msg_submit.m_destTermIDCount = dis.readByte();
		
		// Fills the list directly, so the count read from the stream is kept as is.
		for( int i=0; i < msg_submit.getDestTermIDCount(); i++ ){
			msg_submit.m_destTermID.add( MsgUtils.readString( dis, 21 ) );
		}
		// The mask makes the length unsigned, so a byte of 0xC8 gives 200, not -56.
		msg_submit.m_msgLength = dis.readByte() & 0xff;
		msg_submit.m_bMsgContent = new byte[msg_submit.m_msgLength];
		dis.readFully( msg_submit.m_bMsgContent );
		// Decodes with the platform default charset, matching how setSMsgContent measured its
		// length.
		msg_submit.m_sMsgContent = new String( msg_submit.m_bMsgContent );
		
		
		msg_submit.m_reserve = dis.readLong();
		
		// remaining bytes after the fixed part belong to the optional TLV fields
		int bytesLeft = msg_submit.getTotal_Length();
		// 126 is the fixed part. The body fields with fixed widths sum to 114 bytes (3 single
		// bytes, 10+2+6+6, format byte, 17+17+21+21, count byte, length byte, 8-byte reserve). The
		// other 12 count toward the header, as in MsgSubmitResp where 26 = 12 + 10 + 4.
		bytesLeft -= 126;
		bytesLeft -= msg_submit.getDestTermIDCount()*21;
		bytesLeft -= msg_submit.getMsgLength();
		
		// For example, total 170 with one destination and 10 content bytes leaves 170-126-21-10 =
		// 13 bytes of TLVs. A null TLV ends the loop early.
		while( bytesLeft > 0 ){
			TlvObj tlv_obj = TlvObj.buildFrom( dis );
			if( tlv_obj == null ) break;
			msg_submit.m_tlvList.add( tlv_obj  );
			bytesLeft -= tlv_obj.getTotalLength();
			tlv_obj = null;
		}
		
		return msg_submit;
	}
	
	public void writeTo( OutputStream os ) throws IOException {
		
		byte[] packet = getPacket();
		
		os.write( packet );
	}
	
	/**
	 * Builds the whole packet in memory so the caller gets it as one array.
	 */
	public byte[] getPacket() throws IOException {
		
		int	nLength = 0;
		// Null entries in the TLV list are skipped both here and when writing, so size and output
		// stay consistent.
		for( TlvObj tlv_obj : m_tlvList ){
			if( tlv_obj != null  ) {
				nLength+=tlv_obj.getTotalLength();
			}
		}
		nLength += 126;
		nLength += getDestTermIDCount()*21;
		nLength += getMsgLength();
		
		// Must run before super.writeTo, since the header written first carries the total length.
		setTotal_Length( nLength );
		
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bous );
		
		super.writeTo( dos );
		
		dos.writeByte( getMsgType() );
		dos.writeByte( getNeedReport() );
		dos.writeByte( getPriority() );
		
		MsgUtils.writeString( dos, getServiceID(), 10 );
		MsgUtils.writeString( dos, getFeeType(), 2 );
		MsgUtils.writeString( dos, getFeeCode(), 6 );
		MsgUtils.writeString( dos, getFixedFee(), 6 );
		dos.writeByte( getMsgFormat() );
		MsgUtils.writeString( dos, getValidTime(), 17 );
		MsgUtils.writeString( dos, getAtTime(), 17 );
		MsgUtils.writeString( dos, getSrcTermID(), 21 );
		MsgUtils.writeString( dos, getChargeTermID(), 21 );
		dos.writeByte( getDestTermIDCount() );
		// Writes exactly getDestTermIDCount() slots of 21 bytes each, which is what the length
		// formula above assumes.
		for( int i=0; i < getDestTermIDCount(); i++ ){
			MsgUtils.writeString( dos, getDestTermID(i), 21 );
		}
		dos.writeByte( (byte) getMsgLength()  );
		if( getBMsgContent() != null ) {
			dos.write( getBMsgContent() );
		}else{
			// With no byte content, the string is written with the message length as its field
			// width.
			MsgUtils.writeString( dos, getSMsgContent(), getMsgLength() );
		}
		dos.writeLong( getReserve() );
		
		for( TlvObj tlv_obj : m_tlvList ){
			if( tlv_obj != null )
				tlv_obj.writeTo( dos );
		}
		
		return bous.toByteArray();
	}
	
	/**
	 * Writes the same bytes as getPacket, but straight to the caller's stream without buffering.
	 */
	public void writeTo( DataOutputStream dos ) throws IOException {
		
		int	nLength = 0;
		for( TlvObj tlv_obj : m_tlvList ){
			if( tlv_obj != null  ) {
				nLength+=tlv_obj.getTotalLength();
			}
		}
		nLength += 126;
		nLength += getDestTermIDCount()*21;
		nLength += getMsgLength();
		
		setTotal_Length( nLength );
		
		super.writeTo( dos );
		
		dos.writeByte( getMsgType() );
		dos.writeByte( getNeedReport() );
		dos.writeByte( getPriority() );
		
		MsgUtils.writeString( dos, getServiceID(), 10 );
		MsgUtils.writeString( dos, getFeeType(), 2 );
		MsgUtils.writeString( dos, getFeeCode(), 6 );
		MsgUtils.writeString( dos, getFixedFee(), 6 );
		dos.writeByte( getMsgFormat() );
		MsgUtils.writeString( dos, getValidTime(), 17 );
		MsgUtils.writeString( dos, getAtTime(), 17 );
		MsgUtils.writeString( dos, getSrcTermID(), 21 );
		MsgUtils.writeString( dos, getChargeTermID(), 21 );
		dos.writeByte( getDestTermIDCount() );
		for( int i=0; i < getDestTermIDCount(); i++ ){
			MsgUtils.writeString( dos, getDestTermID(i), 21 );
		}
		dos.writeByte( (byte) getMsgLength()  );
		if( getBMsgContent() != null ) {
			dos.write( getBMsgContent() );
		}else{
			MsgUtils.writeString( dos, getSMsgContent(), getMsgLength() );
		}
		dos.writeLong( getReserve() );
		
		for( TlvObj tlv_obj : m_tlvList ){
			if( tlv_obj != null )
				tlv_obj.writeTo( dos );
		}
		
	}
}
