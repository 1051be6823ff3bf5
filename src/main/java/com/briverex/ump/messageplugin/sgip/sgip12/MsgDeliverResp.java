/*
 * Models the deliver response: the head plus a one-byte result and an 8-byte reserve, 29 bytes in
 * total. Parsing and writing follow the same pattern as the bind response.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgDeliverResp extends MsgHead {
	private byte Result;              
	private String Reserve = ""; 

	public MsgDeliverResp(){
		setCommandID(SGIP_DELIVER_RESP);
		setTotalLength(29);
	}

	public byte getResult() {
		return Result;
	}
	public void setResult(byte result ) {
		this.Result = result;
	}
	
	public String getReserve() {
		return Reserve;
	}
	public void setReserve(String reserve) {
		Reserve = reserve;
	}
	
	/**
	 * 从DataInputStream中读取,构造MsgDeliverResp对象
	 * @param dis 用于读取的DataInputStream对象
	 * @return MsgDeliverResp
	 * @throws IOException
	 */
	public static MsgDeliverResp buildFrom(DataInputStream dis,MsgHead msg_head) throws IOException{
		MsgDeliverResp msg_deliver_resp =  new MsgDeliverResp();
		msg_deliver_resp.copyFrom(msg_head);
		msg_deliver_resp.Result = dis.readByte();
		msg_deliver_resp.Reserve = MsgUtils.readString(dis, 8);
		return msg_deliver_resp;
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
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Binds to the DataOutputStream overload.
		this.writeTo(dos);
		byte[] packet = baos.toByteArray();
		return packet;
	}

	public void writeTo(DataOutputStream dos) throws IOException{
		super.writeTo(dos);
		// write(int) emits only the low 8 bits, the same single byte that writeByte would write.
		dos.write(this.getResult());
		MsgUtils.writeString(dos, this.getReserve(),8);
	}
}
