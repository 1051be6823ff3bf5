/*
 * Encodes and decodes the connection request: header, 6-byte source address, 16-byte
 * authenticator, 1-byte version and 4-byte timestamp, 39 bytes in all. When writing, a fresh
 * timestamp string from MsgUtils feeds both the authenticator digest and the timestamp field that
 * is sent, so the two agree. When reading, buildFrom keeps the received authenticator and
 * timestamp for checkPassword to compare against a digest recomputed from a given secret.
 */
package com.briverex.ump.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgLogin extends MsgHead
{
	private String source_Addr;
	private byte[] authenticatorSource;          
	private byte version;                    
	private int timestamp;
	private String password;   

	public MsgLogin()
	{
		setCommand_Id(MsgCommand.CMPP_CONNECT);
		setTotal_Length(39);
	}

	public String toString()
	{
		StringBuffer stb = new StringBuffer();
		stb.append(super.toString());
		
		stb.append("\r\nlogin:source_Addr:"+source_Addr);	
		stb.append("pwd:"+(password == null ? "null" : "******"));
		
		return stb.toString();
	}	

	public String getSource_Addr()
	{
		return source_Addr;
	}
	
	public void setSource_Addr(String source_Addr)
	{
		this.source_Addr = source_Addr;
	}
	
	public byte[] getAuthenticatorSource()
	{
		return authenticatorSource;
	}
	
	protected void setAuthenticatorSource(byte[] authenticatorSource)
	{
		this.authenticatorSource = authenticatorSource;
	}

	public byte getVersion()
	{
		return version;
	}

	public void setVersion(byte version)
	{
		this.version = version;
	}

	public int getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * 时间: 格式是MMDDHHMMSS
	 * @param timestamp
	 */
	public void setTimestamp(int timestamp)
	{
		this.timestamp = timestamp;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	/**
	 * True when the authenticator is MD5(Source_Addr padded to 6 bytes, 9 NUL bytes, secret, the
	 * timestamp as 10 digits), as the server checks a login.
	 */
	public boolean checkPassword(String secret)
	{
		// The timestamp is zero-padded to ten digits, so January values keep their leading zero:
		// 101120000 becomes "0101120000". A null secret, or a source address left null by a failed
		// read, returns false without computing the digest.
		return secret != null && source_Addr != null && java.util.Arrays.equals(authenticatorSource,
				MsgUtils.getLoginMd5(source_Addr, secret, String.format("%010d", timestamp)));
	}
	
	public static MsgLogin buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException
	{
		MsgLogin msg_login = new MsgLogin();
		msg_login.copyFrom(msg_head);
		
		try
		{
			// If the address cannot be read, the exception is swallowed, source_Addr stays null
			// and the remaining fields are still read.
			msg_login.setSource_Addr(MsgUtils.readString(dis, 6));//SP_id
		}
		catch (Exception e)
		{
		}
		
		byte[] authenticator_source = new byte[16];
		dis.read(authenticator_source);
		msg_login.authenticatorSource = authenticator_source;       
		
		msg_login.version = dis.readByte();
		msg_login.timestamp = dis.readInt();
		
		return msg_login;
	}
	
	public void writeTo(OutputStream os) throws IOException
	{
		byte[] packet = getPacket();
		os.write(packet);
	}
	
	public byte[] getPacket() throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bous);
        
        // A ten-digit MMDDHHMMSS value is at most 1231235959, below the int limit of 2147483647,
        // so the parseInt below fits such a string.
        String str_time_stamp = new String(MsgUtils.getMMDDHHMMSS());
        
		super.writeTo(dos);                    //包头
		
		MsgUtils.writeString(dos, getSource_Addr(), 6);
		// The computed digest is also stored in the field, so getAuthenticatorSource afterwards
		// returns what was sent.
		authenticatorSource = MsgUtils.getLoginMd5(getSource_Addr(),getPassword(), str_time_stamp);
		
		dos.write(authenticatorSource);	
		dos.writeByte(getVersion());                      
		dos.writeInt(Integer.parseInt(str_time_stamp));     

		return bous.toByteArray();
	}
	
	public void writeTo(DataOutputStream dos) throws IOException
	{
        String str_time_stamp = new String(MsgUtils.getMMDDHHMMSS());
        
		super.writeTo(dos);          //包头
		
		MsgUtils.writeString(dos, getSource_Addr(), 6);
		authenticatorSource = MsgUtils.getLoginMd5(getSource_Addr(),getPassword(), str_time_stamp);
		
		dos.write(getAuthenticatorSource());	
		dos.writeByte(getVersion());                      
		dos.writeInt(Integer.parseInt(str_time_stamp));   
	}

}
