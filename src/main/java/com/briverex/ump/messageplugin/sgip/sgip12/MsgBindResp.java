/*
 * Models the bind response: the head plus a one-byte result and an 8-byte reserve, 29 bytes in
 * total. It is read and written like the bind request, with the head parsed beforehand and copied
 * in.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgBindResp extends MsgHead{
	private byte result; //结果 1个字节(0：正确             1：非法登录，如登录名，口令出错     2：重复登录，如已经存在一个长连接     3：连接过多，指单个节点要求同时建立的连接数过多 4：登录类型错，指bind消息中的logintype字段出错    5：参数格式错，指非法登录包字段格式      其他：错误登录)
	private String  reserve = "";// 8个字节

	public MsgBindResp(){
		setCommandID(SGIP_BIND_RESP);
		// 29 = 20 head + 1 result + 8 reserve.
		setTotalLength(29);
	}

	public byte getResult() {
		return result;
	}
	public void setResult(byte result) {
		this.result = result;
	}
	
	public String getReserve() {
		return reserve;
	}
	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	
	/**
	 * 从DataInputStream中读取,构造MsgBindResp对象
	 * @param dis 用于读取的DataInputStream对象
	 * @return MsgBindResp
	 * @throws IOException
	 */
	public static MsgBindResp buildFrom(DataInputStream dis,MsgHead msg_head) throws IOException{
		MsgBindResp msg_login_resp =  new MsgBindResp();
		msg_login_resp.copyFrom(msg_head);
		msg_login_resp.result = dis.readByte();
		msg_login_resp.reserve = MsgUtils.readString(dis, 8);
		return msg_login_resp;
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
		// Binds to the DataOutputStream overload, so the head and body are written into the
		// buffer.
		this.writeTo(dos);
		byte[] packet = baos.toByteArray();
		return packet;
	}
	
	public void writeTo(DataOutputStream dos) throws IOException{
		super.writeTo(dos);
		dos.writeByte(this.getResult());
		MsgUtils.writeString(dos, this.getReserve(),8);
	}
}
