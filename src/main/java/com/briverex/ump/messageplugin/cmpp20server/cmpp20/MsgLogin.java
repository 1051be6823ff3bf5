package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Connect request as the server reads it: the 12-byte header, a 6-byte source address, a 16-byte
 * authenticator, a 1-byte version and a 4-byte timestamp (MMDDHHMMSS as a number).
 */
public class MsgLogin extends MsgHead
{
	private String source_Addr;
	private byte[] authenticatorSource;
	private byte version;
	private int timestamp;

	public MsgLogin()
	{
		setCommand_Id(MsgCommand.CMPP_CONNECT);
		// 12 + 6 + 16 + 1 + 4 = 39.
		setTotal_Length(39);
	}

	public String getSource_Addr()
	{
		return source_Addr;
	}

	public byte[] getAuthenticatorSource()
	{
		return authenticatorSource;
	}

	public byte getVersion()
	{
		return version;
	}

	public int getTimestamp()
	{
		return timestamp;
	}

	/**
	 * True when the authenticator is MD5(Source_Addr padded with NULs to 6 bytes, 9 NUL bytes,
	 * secret, the timestamp as 10 digits).
	 */
	public boolean checkPassword(String secret)
	{
		if (secret == null || source_Addr == null || authenticatorSource == null)
			return false;
		try
		{
			ByteArrayOutputStream bous = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bous);
			MsgUtils.writeString(dos, source_Addr, 6);
			dos.write(new byte[9]);
			dos.write(secret.getBytes());
			dos.write(String.format("%010d", timestamp).getBytes());
			byte[] expected = MessageDigest.getInstance("MD5").digest(bous.toByteArray());
			return Arrays.equals(expected, authenticatorSource);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static MsgLogin buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException
	{
		MsgLogin msg_login = new MsgLogin();
		msg_login.copyFrom(msg_head);

		msg_login.source_Addr = MsgUtils.readString(dis, 6);
		msg_login.authenticatorSource = new byte[16];
		dis.readFully(msg_login.authenticatorSource);
		msg_login.version = dis.readByte();
		msg_login.timestamp = dis.readInt();

		return msg_login;
	}

	public void writeTo(OutputStream os) throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(bous));
		os.write(bous.toByteArray());
	}

	public void writeTo(DataOutputStream dos) throws IOException
	{
		super.writeTo(dos);
		MsgUtils.writeString(dos, getSource_Addr(), 6);
		dos.write(authenticatorSource == null ? new byte[16] : authenticatorSource);
		dos.writeByte(getVersion());
		dos.writeInt(getTimestamp());
	}
}
