/*
 * Carries the server's answer to a login: header, 1-byte status, 16-byte authenticator and 1-byte
 * version, 30 bytes as declared by the constructor. buildFrom fills these fields from the body
 * after copying the parsed header. getPacket and the DataOutputStream writer emit them in the same
 * order.
 */
package com.briverex.ump.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgLoginResp extends MsgHead
{
	private byte status; 
	private byte[] authenticatorISMG;	
	private byte version;

	public MsgLoginResp()
	{
		setCommand_Id(MsgCommand.CMPP_CONNECT_RESP);
        setTotal_Length(30);
	}

	public String toString()
	{
		StringBuffer stb = new StringBuffer();
		
		stb.append(super.toString());
		// The authenticator bytes are left out of the text form.
		stb.append("\r\nloginRest:status:"+status);
		stb.append("version:"+version);
		
		return stb.toString();
	}	

	public byte getStatus()
	{
		return status;
	}
	
	public void setStatus(byte status)
	{
		this.status = status;
	}
	
	public byte[] getAuthenticatorISMG()
	{
		return authenticatorISMG;
	}

	public void setAuthenticatorISMG(byte[] authenticatorISMG)
	{
		this.authenticatorISMG = authenticatorISMG;
	}	

	public byte getVersion() 
	{
		return version;
	}
	
	public void setVersion(byte version) 
	{
		this.version = version;
	}
	


	public static MsgLoginResp buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException
	{
		MsgLoginResp msg_login_resp = new MsgLoginResp();
		msg_login_resp.copyFrom(msg_head);
		

		msg_login_resp.status=dis.readByte();
		
		// The authenticator is fixed at 16 bytes, the same length the writers substitute with
		// zeros when it is null.
		byte[] rad = new byte[16];              
		dis.read(rad);
		msg_login_resp.authenticatorISMG = rad;
		msg_login_resp.version = dis.readByte();  

		return msg_login_resp;
	}
	
	public void writeTo(OutputStream os) throws IOException
	{
		byte[] packet = getPacket();
		os.write(packet);
	}
	
	/**
	 * authenticatorISMG is written as-is, so anything other than 16 bytes changes the packet size
	 * from the declared 30; a refused login has none and gets 16 zero bytes.
	 */
	public byte[] getPacket() throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bous);
        
		super.writeTo(dos);
				
		dos.writeByte(getStatus());
		dos.write(getAuthenticatorISMG() == null ? new byte[16] : getAuthenticatorISMG());
		dos.write(getVersion());
		
		return bous.toByteArray();
	}
	
	public void writeTo(DataOutputStream dos) throws IOException
	{
		super.writeTo(dos);
				
		dos.writeByte(getStatus());
		dos.write(getAuthenticatorISMG() == null ? new byte[16] : getAuthenticatorISMG());
		// write(int) sends only the low 8 bits, so the version byte goes out unchanged.
		dos.write(getVersion());		
	}	
}
