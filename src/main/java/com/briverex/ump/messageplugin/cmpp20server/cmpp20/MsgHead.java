package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The common 12-byte header: three big-endian ints, in the order total length, command id,
 * sequence id.
 */
public class MsgHead extends MsgPacket
{
	private int total_Length; 
	private int command_Id; 
	private int sequence_Id; 

	public MsgHead()
	{
		// A header alone is 3 ints x 4 bytes = 12 bytes. Subclasses overwrite this with their full
		// length.
		setTotal_Length(12);
	}
	
	public String toString()
	{
		StringBuffer stb = new StringBuffer();
		stb.append("total_Length:  "+total_Length);
		stb.append("command_Id:    "+command_Id);
		stb.append("sequence_Id:   "+sequence_Id);
		
		return stb.toString();
	}

	public int getTotal_Length()
	{
		return total_Length;
	}

	protected void setTotal_Length(int total_Length)
	{
		this.total_Length = total_Length;
	}
	
	public int getCommand_Id()
	{
		return command_Id;
	}

    protected void setCommand_Id(int command_Id)
    {
		this.command_Id = command_Id;
	}
	
	public int getSequence_Id()
	{
		return sequence_Id;
	}

	public void setSequence_Id(int sequence_Id)
	{
		this.sequence_Id = sequence_Id;
	}
	
	/**
	 * Copies all three header fields, including total_Length. A parsed message therefore carries
	 * the length that arrived on the wire, not the constant set in its constructor.
	 */
	public void copyFrom(MsgHead msg_head)
	{
		setTotal_Length(msg_head.getTotal_Length());
		setCommand_Id(msg_head.getCommand_Id());
		setSequence_Id(msg_head.getSequence_Id());
	}
	
	/**
	 * Never returns null. A short stream throws EOFException instead.
	 */
	public static MsgHead buildFrom(DataInputStream dis ) throws IOException 
	{
		MsgHead msg_head = new MsgHead();

        msg_head.total_Length=dis.readInt();        
        msg_head.command_Id = dis.readInt();        
        msg_head.sequence_Id = dis.readInt();
        
		return msg_head;
	}
	
	/**
	 * Writes total_Length as stored. Nothing here checks it against the number of body bytes a
	 * subclass writes.
	 */
	public void writeTo(DataOutputStream dos) throws IOException 
	{
		dos.writeInt(getTotal_Length()); 
		dos.writeInt(getCommand_Id());     //command_Id
		dos.writeInt(getSequence_Id());    //sequence_Id
	}
}
