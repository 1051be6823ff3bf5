/*
 * Models the reply to an SMGP submit: a 10-byte message id and a 4-byte status after the common
 * header. buildFrom reads them after the header has been parsed, and getPacket or writeTo writes
 * header, id and status in that order. The id is shown and set as a string through BCD conversion
 * in MsgUtils.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgSubmitResp extends MsgHead{
	
	private byte[]		m_msgID;
	private int 		m_status;
	
	public MsgSubmitResp(){
		super();
		m_msgID = new byte[10];
		m_status = 0;
		
		setCommand_Id(MsgCommand.SMGP_SUBMIT_RESP);
		
		// A fixed size, since the body is always 10 id bytes plus a 4-byte status.
		setTotal_Length(26);
	}

	public String toString(){
		StringBuffer stb = new StringBuffer();
		stb.append( super.toString() );
		stb.append("\r\nm_msgID:"+MsgUtils.bcd2Str( m_msgID,10 ));
		stb.append("\r\nm_status:"+m_status);
		return stb.toString();
	}
	
	public byte[] getByteMsgID() {
		return m_msgID;
	}

	/**
	 * Copies the first 10 bytes into the existing array, so the argument needs at least 10 bytes
	 * or arraycopy throws.
	 */
	public void setByteMsgID(byte[] msgID) {
		System.arraycopy( msgID, 0, m_msgID, 0, 10 );
	}
	
	public String getStrMsgID(){
		return MsgUtils.bcd2Str( m_msgID,10 );
	}
	
	/**
	 * Converts the string to BCD bytes and copies the first 10 of them.
	 */
	public void setStrMsgID(String str){
		byte[] bytes = MsgUtils.str2Bcd(str);
		setByteMsgID( bytes );
	}

	public int getStatus() {
		return m_status;
	}

	public void setStatus(int status) {
		this.m_status = status;
	}

	
	public static MsgSubmitResp buildFrom( DataInputStream dis, MsgHead msg_head ) throws IOException {
		
		MsgSubmitResp msg_submit_resp = new MsgSubmitResp();
		
		msg_submit_resp.copyFrom( msg_head );
		
		// readFully blocks until all 10 id bytes arrive, or throws EOFException.
		dis.readFully( msg_submit_resp.m_msgID, 0, 10 );
		
		msg_submit_resp.m_status = dis.readInt();
	
		return msg_submit_resp;
	}
	
	public void writeTo( OutputStream os ) throws IOException {
		
		byte[] packet = getPacket();
		
		os.write( packet );
	}
	
	public byte[] getPacket() throws IOException {
		
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bous );
		
		super.writeTo( dos );
		dos.write( getByteMsgID(), 0, 10 );
		
		dos.writeInt( getStatus() );

		return bous.toByteArray();
	}
	
	public void writeTo( DataOutputStream dos ) throws IOException {

		super.writeTo( dos );
		dos.write( getByteMsgID(), 0, 10 );
		
		dos.writeInt( getStatus() );
	}


}
