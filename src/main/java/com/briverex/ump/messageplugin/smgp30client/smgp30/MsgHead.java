/*
 * Holds the 12-byte header shared by every packet: total length, command ID and sequence ID, each
 * a 4-byte big-endian int. Subclasses fix the length and command in their constructors and call
 * writeTo first when serializing. buildFrom reads one header, and MsgPacket dispatches on it.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MsgHead extends MsgPacket {
	private int total_Length;
	private int command_Id;
	private int sequence_Id;

	public MsgHead() {
		// Three 4-byte ints make a bare header 12 bytes; subclass constructors replace this with
		// their full packet size.
		setTotal_Length(12);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();
		stb.append("total_Length:  " + this.total_Length);
		stb.append("command_Id:    " + this.command_Id);
		stb.append("sequence_Id:   " + this.sequence_Id);
		return stb.toString();
	}

	public int getTotal_Length() {
		return this.total_Length;
	}

	protected void setTotal_Length(int total_Length) {
		this.total_Length = total_Length;
	}

	public int getCommand_Id() {
		return this.command_Id;
	}

	protected void setCommand_Id(int command_Id) {
		this.command_Id = command_Id;
	}

	public int getSequence_Id() {
		return this.sequence_Id;
	}

	public void setSequence_Id(int sequence_Id) {
		this.sequence_Id = sequence_Id;
	}

	/**
	 * Subclass buildFrom methods call this so a parsed packet keeps the received header values.
	 */
	public void copyFrom(MsgHead msg_head) {
		setTotal_Length(msg_head.getTotal_Length());
		setCommand_Id(msg_head.getCommand_Id());
		setSequence_Id(msg_head.getSequence_Id());
	}

	/**
	 * DataInputStream reads each int big-endian, in the same field order that writeTo emits.
	 */
	public static MsgHead buildFrom(DataInputStream dis) throws IOException {
		MsgHead msg_head = new MsgHead();
		msg_head.total_Length = dis.readInt();
		msg_head.command_Id = dis.readInt();
		msg_head.sequence_Id = dis.readInt();
		return msg_head;
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(getTotal_Length());
		dos.writeInt(getCommand_Id());
		dos.writeInt(getSequence_Id());
	}
}
