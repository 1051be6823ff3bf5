/*
 * Represents the reply to a submitted message, laid out like the delivery reply: header, 8-byte
 * message id and 1-byte result, 21 bytes as declared by the constructor. buildFrom fills both
 * fields from the body after copying the parsed header. Both writers emit the header, the id and
 * the result in that order.
 */
package com.briverex.ump.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgSubmitResp extends MsgHead
{
	/**
	 * Read and written as a big-endian 8-byte value, so all 64 bits travel unchanged.
	 */
	private long msg_Id; 
	private byte result; 

	public MsgSubmitResp()
	{
        setCommand_Id(MsgCommand.CMPP_SUBMIT_RESP);
        setTotal_Length(21);
	}
	
	public String toString()
	{
		StringBuffer stb = new StringBuffer();
		
		stb.append(super.toString());
		stb.append("\r\nMsgSubmitResp:msg_Id:"+msg_Id);
		stb.append("result:"+result);
		
		return stb.toString();
	}	

	public long getMsg_Id()
	{
		return msg_Id;
	}
	
	public void setMsg_Id(long msg_Id)
	{
		this.msg_Id = msg_Id;
	}
	
	public byte getResult()
	{
		return result;
	}
	
	public void setResult(byte result)
	{
		this.result = result;
	}

	public static MsgSubmitResp buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException
	{
		MsgSubmitResp msg_submit_resp = new MsgSubmitResp();
		msg_submit_resp.copyFrom(msg_head);

		// A body shorter than 9 bytes throws EOFException here, which MsgPacket.buildFrom turns
		// into null.
		msg_submit_resp.msg_Id=(dis.readLong());       
		msg_submit_resp.result=(dis.readByte());        		
		
		return msg_submit_resp;
	}
	
	public void writeTo(OutputStream os) throws IOException
	{
		byte[] packet = getPacket();
		os.write(packet);
	}
	
	public byte[] getPacket() throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bous);
        
		super.writeTo(dos);               //包头
		
		dos.writeLong(getMsg_Id());       //包体
		dos.writeByte(getResult());
		
		return bous.toByteArray();
	}
	
	public void writeTo(DataOutputStream dos) throws IOException
	{		
		super.writeTo(dos);
		
		dos.writeLong(getMsg_Id());      
		dos.writeByte(getResult());
	}
}
