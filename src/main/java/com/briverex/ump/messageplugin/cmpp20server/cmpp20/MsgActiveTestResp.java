package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Active-test reply: the 12-byte header plus one reserved byte, so 13 bytes in all.
 */
public class MsgActiveTestResp extends MsgHead
{
	private byte reserved;
	
	public MsgActiveTestResp()
	{
		setCommand_Id(MsgCommand.CMPP_ACTIVE_TEST_RESP);
		// 12 header bytes + 1 reserved byte = 13.
		setTotal_Length(13);
	}
	
	public byte getReserved()
	{
		return reserved;
	}

	public void setReserved(byte reserved)
	{
		this.reserved = reserved;
	}

	public static MsgActiveTestResp buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException 
	{
		MsgActiveTestResp msg_active_test_resp = new MsgActiveTestResp();
		msg_active_test_resp.copyFrom(msg_head);
		
        // The body stream here is a byte array, so available() is the exact number of bytes left.
        // A reply sent with no body still parses, and reserved stays 0.
        if(dis.available()>0)
        {
        	msg_active_test_resp.reserved = dis.readByte();       //备用字节
        }                          
		
		return msg_active_test_resp;
	}	
	
	public void writeTo(OutputStream os) throws IOException
	{	
		byte[] packet = getPacket();
		os.write(packet);
	}
	
	public byte[] getPacket() throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dous = new DataOutputStream(bous);
        
		super.writeTo(dous);                       //包头
	    // The reserved byte is always written, even when none was received, so the output is
	    // always 13 bytes.
	    dous.write(getReserved());                 //备用字节
		
		return bous.toByteArray();  
	}
	
	public void writeTo(DataOutputStream dos) throws IOException
	{	
        super.writeTo(dos);           	
        dos.write(getReserved());
	}
}
