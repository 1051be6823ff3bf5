/*
 * Models the login response: header, a 4-byte status, a 16-byte authenticator and a version byte,
 * 33 bytes in all. buildFrom reads these fields in that order after MsgPacket has read the header.
 * Both write paths emit them in that same order.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgLoginResp extends MsgHead {
	private int status;
	private byte[] authenticatorISMG;
	private byte version;

	public MsgLoginResp() {
		setCommand_Id(MsgCommand.SMGP_CONNECT_RESP);
		// 12 + 4 + 16 + 1 = 33.
		setTotal_Length(33);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();
		stb.append(super.toString());
		stb.append("\r\nloginRest:status:" + this.status);
		stb.append("version:" + this.version);
		return stb.toString();
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public byte[] getAuthenticatorISMG() {
		return this.authenticatorISMG;
	}

	public void setAuthenticatorISMG(byte[] authenticatorISMG) {
		this.authenticatorISMG = authenticatorISMG;
	}

	public byte getVersion() {
		return this.version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public static MsgLoginResp buildFrom(DataInputStream dis, MsgHead msg_head)
			throws IOException {
		MsgLoginResp msg_login_resp = new MsgLoginResp();
		msg_login_resp.copyFrom(msg_head);
		// Status is read first, matching the write order.
		msg_login_resp.status = dis.readInt();
		byte[] authenticator_ismg = new byte[16];
		dis.read(authenticator_ismg);
		msg_login_resp.authenticatorISMG = authenticator_ismg;
		msg_login_resp.version = dis.readByte();
		return msg_login_resp;
	}

	public void writeTo(OutputStream os) throws IOException {
		byte[] packet = getPacket();
		os.write(packet);
	}

	public byte[] getPacket() throws IOException {
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bous);
		super.writeTo(dos);
		dos.writeInt(getStatus());
		// The authenticator must be set before writing. The whole array is written, so only a
		// 16-byte array keeps the packet at the 33 bytes the header declares.
		dos.write(getAuthenticatorISMG());
		// write(int) emits only the low byte, so the version takes the single byte the layout
		// needs.
		dos.write(getVersion());
		return bous.toByteArray();
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		super.writeTo(dos);
		dos.writeInt(getStatus());
		dos.write(getAuthenticatorISMG());
		dos.write(getVersion());
	}
}
