package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Deliver reply: the 12-byte header followed by an 8-byte msg_Id and a 1-byte result.
 */
public class MsgDeliverResp extends MsgHead
{
	private long msg_Id;
	private byte result; 

	public MsgDeliverResp()
	{
        setCommand_Id(MsgCommand.CMPP_DELIVER_RESP);
        // 12 header bytes + 8 (msg_Id) + 1 (result) = 21.
        setTotal_Length(21);
	}

	public String toString()
	{
		StringBuffer stb = new StringBuffer();	
		stb.append(super.toString());
		stb.append("\r\ndeliverResp:msg_Id:"+msg_Id);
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

	/**
	 * Reads the body fields in wire order. A body shorter than 9 bytes throws EOFException, and
	 * MsgPacket.buildFrom turns that into null.
	 */
	public static MsgDeliverResp buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException 
	{
		MsgDeliverResp msg_deliver_resp = new MsgDeliverResp();
        msg_deliver_resp.copyFrom(msg_head);

        msg_deliver_resp.setMsg_Id(dis.readLong());      
        msg_deliver_resp.setResult(dis.readByte());
		
		return msg_deliver_resp;
	}
	
	public void writeTo(OutputStream os) throws IOException 
	{
		byte[] packet = getPacket();
		os.write(packet);
	}
	
	/**
	 * The field order must match buildFrom, or the other side will misread msg_Id and result.
	 */
	public byte[] getPacket()throws IOException 
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bous);
		
		super.writeTo(dos);                      //包头
		
		dos.writeLong(getMsg_Id());              //包体
		dos.write(getResult());
		
		return bous.toByteArray();
	}
	
	public void writeTo(DataOutputStream dos) throws IOException 
	{
		super.writeTo(dos);                      //包头
		
		dos.writeLong(getMsg_Id());              //包体
		dos.write(getResult());
	}
}
