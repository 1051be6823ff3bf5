package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Active-test request: a 12-byte header with no body, so the default header length of 12 from
 * MsgHead is kept.
 */
public class MsgActiveTest extends MsgHead
{
	public MsgActiveTest()
	{
		setCommand_Id(MsgCommand.CMPP_ACTIVE_TEST);
	}	
	
	/**
	 * The body stream is not read, because this message has no body.
	 */
	public static MsgActiveTest buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException
	{
		MsgActiveTest msg_active_test = new MsgActiveTest();
		// Takes the length, command and sequence from the parsed header, so a reply can echo the
		// sequence id.
		msg_active_test.copyFrom(msg_head);
			
		return msg_active_test;
	}
	
	public void writeTo(OutputStream os) throws IOException
	{	
		//只写包头
		byte[] packet = getPacket();
  		os.write(packet);
	}
	
	/**
	 * Returns only the 12 header bytes.
	 */
	public byte[] getPacket() throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dous = new DataOutputStream(bous);
        
		super.writeTo(dous);           //只包含包头，无包体
		
		return bous.toByteArray();  
	}
	
	public void writeTo(DataOutputStream dos) throws IOException
	{	
        super.writeTo(dos);           
	}
	
}
