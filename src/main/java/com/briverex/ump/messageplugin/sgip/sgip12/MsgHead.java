/*
 * Holds the 20-byte SGIP head shared by every message: the total length, the command ID and a
 * three-part sequence number, written and read as five big-endian ints. Subclasses set their
 * command ID and length in their constructors, copy a parsed head in with copyFrom and call
 * writeTo before writing their body. setSequence builds a new sequence from the node ID, the
 * current local time and a counter shared by all instances.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class MsgHead extends MsgPacket implements MsgCommand{
	private  int total_Length;	//SGIP消息总长度
	private  int command_Id; 	//命令类型
	private  int sequence_1;	//源节点编号
	private  int sequence_2;	//时间
	private  int sequence_3;	//序列号

	/**
	 * Shared by every instance and incremented once per successful setSequence call, giving the
	 * third sequence part.
	 */
	private static int s_sequence_index = 0;

	public MsgHead(){
		// 20 bytes covers only the head; subclasses overwrite it with their full size.
		setTotalLength(20);
	}
	
	public String toString(){
		StringBuffer stb = new StringBuffer();
		stb.append("total_Length:  "+total_Length);
		stb.append("command_Id:    "+command_Id);
		stb.append("sequence_Id:   "+sequence_1);
		stb.append("sequence_Id:   "+sequence_2);
		stb.append("sequence_Id:   "+sequence_3);
		return stb.toString();
	}
	
	protected void setTotalLength(int TotalLength){
		total_Length = TotalLength;
	}
	public int getTotalLength(){
		return total_Length;
	}
	
	protected void setCommandID(int CommandID){
		command_Id = CommandID;
	}
	public int getCommandID() {
		return command_Id;
	}
	
	public void setSequence1(int Sequence_1){
		sequence_1 = Sequence_1;
	}
	public int getSequence1() {
		return sequence_1;
	}
	
	public void setSequence2(int Sequence_2){
		sequence_2 = Sequence_2;
	}
	public int getSequence2() {
		return sequence_2;
	}
	
	public void setSequence3(int Sequence_3){
		sequence_3 = Sequence_3;
	}
	public int getSequence3() {
		return sequence_3;
	}
	
	public void setSequence(String src_node_id){
		try{
			Date time = new Date();
			
			String month,date,hour,minute,second;
			
			// Adding 100 and then dropping the first digit zero-pads each part to two digits:
			// month 3 becomes "103" and then "03".
			month = Integer.toString((time.getMonth()+1)+100);
			date =Integer.toString(time.getDate()+100);
			hour = Integer.toString(time.getHours()+100);
			minute = Integer.toString(time.getMinutes()+100);
			second = Integer.toString(time.getSeconds()+100);
			
			// MMddHHmmss
			String s = month.substring(1) + date.substring(1) + hour.substring(1) + minute.substring(1) + second.substring(1);

	
			// A non-numeric node ID throws here, and the catch leaves all three sequence parts
			// unchanged.
			long l  = Long.parseLong(src_node_id);
			
			// 节点编号按无符号32位整数存入int
			long i = 4294967296L-l;
			
			// Subtracting l from 4294967296, negating the result and casting it keeps the low 32
			// bits of l. Node 3000012345 becomes -1294954951, which reads back as 3000012345 when
			// taken as unsigned.
			sequence_1 = (int)(i*(-1));
			// Example: 5 March at 09:07:02 gives "0305090702", which parses to 305090702. The
			// largest possible value, 1231235959, still fits in an int.
			sequence_2 = Integer.parseInt(s);
			sequence_3 = s_sequence_index++;
		}catch(Exception e){}
	}
	
	/**
	 * 从msg_head复制消息头字段
	 */
	public void copyFrom(MsgHead msg_head){
		this.setTotalLength(msg_head.getTotalLength());
		this.setCommandID(msg_head.getCommandID());
		this.setSequence1(msg_head.getSequence1());
		this.setSequence2(msg_head.getSequence2());
		this.setSequence3(msg_head.getSequence3());
	}
	
	/**
	 * 从DataInputStream中读取,构造MsgHead对象
	 * @param dis 用于读取的DataInputStream对象
	 * @return MsgHead
	 * @throws IOException
	 */
	public static MsgHead buildFrom(DataInputStream dis) throws IOException{
		// Reads only the head. The body readers' buildFrom methods take this head and the same
		// stream, which is positioned at the body.
		MsgHead msg_head =  new MsgHead();
		msg_head.total_Length = dis.readInt();
		msg_head.command_Id = dis.readInt();		
		msg_head.sequence_1 = dis.readInt();
		msg_head.sequence_2 = dis.readInt();
		msg_head.sequence_3 = dis.readInt();
		return msg_head;
	}

	/**
	 * DataOutputStream writes each int big-endian, in the same order that buildFrom reads them.
	 */
	public void writeTo(DataOutputStream dos) throws IOException{
		dos.writeInt(this.getTotalLength());
		dos.writeInt(this.getCommandID());
		dos.writeInt(this.getSequence1());
		dos.writeInt(this.getSequence2());
		dos.writeInt(this.getSequence3());
	}
}
