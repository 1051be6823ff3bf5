/*
 * Models the SGIP deliver message: a 20-byte head, 21-byte user and SP numbers, the TP_pid,
 * TP_udhi and coding bytes, a 4-byte content length, the content and an 8-byte reserve. buildFrom
 * checks the declared content length against the head's total length and decodes the content by
 * its coding byte. getPacket measures the content in the same coding to set MessageLength and the
 * total length before writing. Coding 8 is read as UCS-2, 0 as ASCII, 4 as ISO-8859-1 and 15, the
 * default, as GBK; other values fall back to the plain string reader or the platform charset.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgDeliver extends MsgHead{
	String UserNumber; 
	String SpNumber;  
	byte   TP_pid;    
	byte   TP_udhi;   
	/**
	 * Defaults to 15, which both the reader and the writers here treat as GBK.
	 */
	byte   MessageCoding = 15;   
	/**
	 * Counts bytes of encoded content, not characters. getPacket recomputes it from MessageContent
	 * before every write.
	 */
	int    MessageLength;  
	String MessageContent;      
	String Reserve = "";  
	
	public MsgDeliver(){
		setCommandID(SGIP_DELIVER);
	}
	
	public String getUserNumber() { 
		return UserNumber;
	}
	public void setUserNumber(String user_number) {
		UserNumber = user_number;
	}
	
	public String getSPNumber() { 
		return SpNumber; 
	}
	public void setSPNumber(String sp_number) {
		SpNumber = sp_number;
	}
	
	public byte getTP_pid() {
		return TP_pid;
	}
	public void setIP_pid(byte tp_pid) {
		TP_pid = tp_pid;
	}
	
	public byte getTP_udhi() {
		return TP_udhi;
	}
	public void setTP_udhi(byte tp_udhi) {
		TP_udhi = tp_udhi;
	}
	
	public byte getMessageCoding() {
		return MessageCoding;
	}
	public void setMessageCoding(byte message_coding){
		MessageCoding =  message_coding;
	}
	
	public int getMessageLength() {
		return MessageLength;
	}
	protected void setMessageLength(int message_length){
		this.MessageLength =  message_length;
	}
	
	public String getMessageContent() {
		return MessageContent;
	}
	public void setMessageContent(String message_content){
		MessageContent = message_content;
	}
	
	public String getReserve() {
		return Reserve;
	}
	public void setReserve(String reserve) {
		Reserve = reserve;
	}
	
	/**
	 * 从DataInputStream中读取,构造MsgDeliver对象
	 * @param dis 用于读取的DataInputStream对象
	 * @return MsgDeliver
	 * @throws IOException
	 */
	public static MsgDeliver buildFrom(DataInputStream dis,MsgHead msg_head) throws IOException{
		MsgDeliver msg_deliver =  new MsgDeliver();
		msg_deliver.copyFrom(msg_head);
		msg_deliver.UserNumber = MsgUtils.readString(dis, 21);
		msg_deliver.SpNumber = MsgUtils.readString(dis, 21);
		msg_deliver.TP_pid = dis.readByte();
		msg_deliver.TP_udhi = dis.readByte();
		msg_deliver.MessageCoding = dis.readByte();
		msg_deliver.MessageLength = dis.readInt();
		// 77 is the fixed size around the content: 20 head + 21 + 21 + 3 flag bytes + 4 length + 8
		// reserve. It is computed as a long so that subtracting from any int total cannot
		// overflow. Example: a total length of 87 allows at most 10 content bytes.
		long max_length = (long)msg_head.getTotalLength() - 77L;
		// A negative or oversize length is rejected before any content bytes are read.
		if(msg_deliver.MessageLength < 0 || msg_deliver.MessageLength > max_length){
			throw new IOException("Invalid SGIP deliver message length: " + msg_deliver.MessageLength);
		}
		// The coding byte picks the decoder. The length is in bytes, so a length of 4 with coding
		// 8 covers two UCS-2 code units.
		if(msg_deliver.MessageCoding==(byte)8){
			msg_deliver.MessageContent = MsgUtils.readStringUCS2(dis, msg_deliver.getMessageLength());
		}
		else if(msg_deliver.MessageCoding==(byte)0){
			msg_deliver.MessageContent = MsgUtils.readStringASCII(dis,msg_deliver.getMessageLength());
		}
		else if(msg_deliver.MessageCoding==(byte)4){
			msg_deliver.MessageContent = MsgUtils.readStringBytes(dis,msg_deliver.getMessageLength(),"ISO-8859-1");
		}
		else if (msg_deliver.MessageCoding == (byte)15) {
			msg_deliver.MessageContent = MsgUtils.readStringBytes(dis,msg_deliver.getMessageLength(),"GBK");	
		}
		else{
			msg_deliver.MessageContent = MsgUtils.readString(dis, msg_deliver.getMessageLength());
		}		
		// The 8-byte reserve follows the content, so the content length decides where the reserve
		// is read from.
		msg_deliver.Reserve = MsgUtils.readString(dis, 8);

		return msg_deliver;
	}
	
	/**
	 * 将SGIPMessage写入OutputStream
	 * @param os 用于写入的OutputStream对象
	 * @throws IOException
	 */
	public void writeTo(OutputStream os) throws IOException{
		byte[] packet = this.getPacket();
		os.write(packet);
	}
	
	public byte[] getPacket() throws IOException{
		int MessageLen;
		
		// A null content gets length 0.
		if(MessageContent==null){
			this.MessageLength = 0;
		}
		else if(MessageCoding==0){
			MessageLen = MessageContent.getBytes("US-ASCII").length;
			this.MessageLength = MessageLen;
		}
		else if(MessageCoding==4){
			MessageLen = MessageContent.getBytes("ISO-8859-1").length;
			this.MessageLength = MessageLen;
		}
		else if(MessageCoding==8){
			// UnicodeBigUnmarked is big-endian UTF-16 without a byte-order mark, 2 bytes per BMP
			// character, so "你好" measures 4 bytes.
			MessageLen = MessageContent.getBytes("UnicodeBigUnmarked").length;
			this.MessageLength = MessageLen;
		}
		else if(MessageCoding==15){
			MessageLen = MessageContent.getBytes("GBK").length;
			this.MessageLength = MessageLen;
		}
		else{
			MessageLen = MessageContent.getBytes().length;
			this.MessageLength = MessageLen;
		}		
		// Example: "hi" with coding 0 is 2 bytes, so the total is 69 + 2 + 8 = 79.
		this.setTotalLength(69+getMessageLength()+8);
	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		super.writeTo(dos);
		MsgUtils.writeString(dos, this.getUserNumber(), 21);
		MsgUtils.writeString(dos, this.getSPNumber(),  21);
		dos.writeByte(this.getTP_pid());
		dos.writeByte(this.getTP_udhi());
		dos.writeByte(this.getMessageCoding());
		dos.writeInt(this.getMessageLength());
		// The writer is given the coding and length so that the bytes written match what was just
		// measured.
		MsgUtils.writeString(dos, this.getMessageContent(),this.getMessageCoding(),this.getMessageLength());
		MsgUtils.writeString(dos, this.getReserve(), 8);
		byte[] packet = baos.toByteArray();
		return packet;
	}
	
	/**
	 * Recomputes MessageLength through getPacket and writes content with the coding, like
	 * getPacket.
	 */
	public void writeTo(DataOutputStream dos) throws IOException{
		this.getPacket();
		this.setTotalLength(69+getMessageLength()+8);
		super.writeTo(dos);
		MsgUtils.writeString(dos, this.getUserNumber(), 21);
		MsgUtils.writeString(dos, this.getSPNumber(),  21);
		dos.writeByte(this.getTP_pid());
		dos.writeByte(this.getTP_udhi());
		dos.writeByte(this.getMessageCoding());
		dos.writeInt(this.getMessageLength());
		MsgUtils.writeString(dos, this.getMessageContent(),this.getMessageCoding(),this.getMessageLength());
		MsgUtils.writeString(dos, this.getReserve(), 8);	
	}
}
