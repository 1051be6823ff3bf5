/*
 * Models the login request: header, an 8-byte source address, a 16-byte authenticator from
 * MsgUtils.getLoginMd5, a login-mode byte, a 4-byte timestamp and a version byte, 42 bytes in all.
 * Each write regenerates the authenticator from the address, password and a fresh MMDDHHMMSS
 * timestamp, so the address and password must be set before writing. buildFrom parses the same
 * fields in the same order, but it never sees a password.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgLogin extends MsgHead {
	private String source_Addr;
	private byte[] authenticatorSource;
	private byte loginMode;
	private byte version;
	private int timestamp;
	private String password;

	public MsgLogin() {
		setCommand_Id(MsgCommand.SMGP_CONNECT);
		// 12 + 8 + 16 + 1 + 4 + 1 = 42.
		setTotal_Length(42);
	}

	public String toString() {
		StringBuffer stb = new StringBuffer();
		stb.append(super.toString());
		stb.append("\r\nlogin:source_Addr:" + this.source_Addr);
		// Only whether a password is set is shown, never its value.
		stb.append("pwd:" + (this.password == null ? "null" : "******"));
		return stb.toString();
	}

	public String getSource_Addr() {
		return this.source_Addr;
	}

	public void setSource_Addr(String source_Addr) {
		this.source_Addr = source_Addr;
	}

	protected byte[] getAuthenticatorSource() {
		return this.authenticatorSource;
	}

	protected void setAuthenticatorSource(byte[] authenticatorSource) {
		this.authenticatorSource = authenticatorSource;
	}

	public byte getLoginMode() {
		return this.loginMode;
	}

	public void setLoginMode(byte loginMode) {
		this.loginMode = loginMode;
	}

	public byte getVersion() {
		return this.version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public int getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public static MsgLogin buildFrom(DataInputStream dis, MsgHead msg_head)
			throws IOException {
		MsgLogin msg_login = new MsgLogin();
		msg_login.copyFrom(msg_head);
		try {
			// If reading the address fails, the failure is ignored, the address stays null and
			// parsing goes on with the following bytes.
			msg_login.setSource_Addr(MsgUtils.readString(dis, 8));
		} catch (Exception e) {

		}

		byte[] authenticator_source = new byte[16];
		// The authenticator is stored as received; nothing here checks it against a password.
		dis.read(authenticator_source);
		msg_login.authenticatorSource = authenticator_source;

		msg_login.loginMode = dis.readByte();
		// The timestamp comes between the login mode and the version, matching the write order
		// below.
		msg_login.timestamp = dis.readInt();
		msg_login.version = dis.readByte();
		return msg_login;
	}

	public void writeTo(OutputStream os) throws IOException {
		byte[] packet = getPacket();
		os.write(packet);
	}

	public byte[] getPacket() throws IOException {
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bous);
		// One timestamp string feeds both the digest and the written timestamp, so the two always
		// agree within a packet; the value set through setTimestamp is not the one written.
		String str_time_stamp = new String(MsgUtils.getMMDDHHMMSS());
		super.writeTo(dos);
		MsgUtils.writeString(dos, getSource_Addr(), 8);
		// Stored back into the field, so getAuthenticatorSource afterwards returns the digest that
		// was last sent.
		this.authenticatorSource = MsgUtils.getLoginMd5(getSource_Addr(), getPassword(), str_time_stamp);
		dos.write(this.authenticatorSource);
		dos.writeByte(getLoginMode());
		// The ten-digit string is parsed as a decimal int, so its leading zero is not kept as
		// text.
		dos.writeInt(Integer.parseInt(str_time_stamp));
		dos.writeByte(getVersion());
		return bous.toByteArray();
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		// Same steps as getPacket, written straight into the caller's stream instead of a byte
		// array.
		String str_time_stamp = new String(MsgUtils.getMMDDHHMMSS());
		super.writeTo(dos);
		MsgUtils.writeString(dos, getSource_Addr(), 8);
		this.authenticatorSource = MsgUtils.getLoginMd5(getSource_Addr(),getPassword(), str_time_stamp);
		dos.write(getAuthenticatorSource());
		dos.writeByte(getLoginMode());
		dos.writeInt(Integer.parseInt(str_time_stamp));
		dos.writeByte(getVersion());
	}
}
