/*
 * Models the SGIP bind (login) request: a 20-byte head, then a one-byte login type, a 16-byte
 * name, a 16-byte password and an 8-byte reserve, 61 bytes in all. buildFrom reads only the body,
 * after the head has been parsed separately and copied in. writeTo(DataOutputStream) writes the
 * head and then the body with fixed-width string fields, and getPacket and writeTo(OutputStream)
 * wrap that into a byte array.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgBind extends MsgHead{
	private byte LoginType = 1;	//登录类型 1字节
	private String LoginName;	//登录名 16字节
	private String LoginPassword;    
	private String Reserve = ""; //8个字节
	
	public MsgBind(){
		setCommandID(SGIP_BIND);
		// 61 = 20 head + 1 login type + 16 name + 16 password + 8 reserve.
		setTotalLength(61);
	}
	
	public byte getLoginType() {
		return LoginType;
	}
	protected void setLoginType(byte logintype) {
		LoginType = logintype;
	}
	
	public String getLoginName() {
		return LoginName;
	}
	public void setLoginName(String loginname) {
		LoginName = loginname;
	}

	public String getLoginPassword() {
		return LoginPassword;
	}
	public void setLoginPassword(String password) {
		LoginPassword = password;
	}
	
	public String getReserve() {
		return Reserve;
	}
	public void setReserve(String reserve) {
		Reserve = reserve;
	}
	
	/**
	 * 从DataInputStream中读取,构造MsgBind对象
	 * @param dis 用于读取的DataInputStream对象
	 * @return MsgBind
	 * @throws IOException
	 */
	public static MsgBind buildFrom(DataInputStream dis,MsgHead msg_head) throws IOException{
		// The head is read beforehand by MsgHead.buildFrom, so the stream must be positioned just
		// after the head.
		MsgBind msg_login =  new MsgBind();
		msg_login.copyFrom(msg_head);
		msg_login.LoginType = dis.readByte();
		msg_login.LoginName = MsgUtils.readString(dis, 16);
		msg_login.LoginPassword = MsgUtils.readString(dis, 16);
		msg_login.Reserve = MsgUtils.readString(dis, 8);
		return msg_login;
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
	
	/**
	 * 返回此消息报文字节数组
	 * @return
	 * @throws IOException
	 */
	public byte[] getPacket() throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Java binds this call to the DataOutputStream overload because dos is declared as
		// DataOutputStream, so it does not recurse into writeTo(OutputStream).
		this.writeTo(dos);
		byte[] packet = baos.toByteArray();
		return packet;
	}
	
	public void writeTo(DataOutputStream dos) throws IOException{
		super.writeTo(dos);
		dos.writeByte(this.getLoginType());
		MsgUtils.writeString(dos, this.getLoginName(), 16);
		MsgUtils.writeString(dos, this.getLoginPassword(), 16);
		MsgUtils.writeString(dos, this.getReserve(),8);
	}
}
