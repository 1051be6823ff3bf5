package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

import com.briverex.ump.cmpp20.MsgCommand;
import com.briverex.ump.cmpp20.MsgHead;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgSubmitResp extends MsgHead {
	private long msg_Id; // 消息流水号，8字节
	private byte result; // 0 表示正确接收，其他表示错误

	public MsgSubmitResp() {
		super();
		this.setCommand_Id(MsgCommand.CMPP_SUBMIT_RESP);
		// 21 bytes is a 12-byte header plus the 8-byte msg_Id and the 1-byte result; keep it in
		// step if a field is added.
		this.setTotal_Length(21);
	}

	@Override
	public String toString() {
		StringBuffer stb = new StringBuffer();
		stb.append(super.toString());
		stb.append(new StringBuilder().append("\r\nMsgSubmitResp:msg_Id:").append(this.msg_Id).toString()); //$NON-NLS-1$
		stb.append(new StringBuilder().append("result:").append(this.result).toString()); //$NON-NLS-1$
		return stb.toString();
	}
	
	/**
	 * @return the msg_Id
	 */
	public long getMsg_Id() {
		return msg_Id;
	}

	/**
	 * @param msg_Id
	 *            the msg_Id to set
	 */
	public void setMsg_Id(long msg_Id) {
		this.msg_Id = msg_Id;
	}
	
	/**
	 * @return the result
	 */
	public byte getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(byte result) {
		this.result = result;
	}

	/**
	 * 从流中生成MsgSubmitResp对象（cmpp_submit_resp）
	 * 
	 * @param dis
	 *            序列化的流
	 * @param msg_head
	 *            cmpp头数据
	 * @return
	 * @throws IOException
	 */
	public static MsgSubmitResp buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException {
		MsgSubmitResp msg_submit_resp = new MsgSubmitResp();
		msg_submit_resp.copyFrom(msg_head);
		// Msg_Id: 消息流水号 8字节
		msg_submit_resp.msg_Id = dis.readLong();
		// result: 0 正确接收，其他为错误 占用1个字节，
		msg_submit_resp.result=dis.readByte();
		return msg_submit_resp;
	}

	/**
	 * 输出cmpp_submit_resp到流中
	 * 
	 * @param os
	 * @throws IOException
	 */
	public void writeTo(OutputStream os) throws IOException {
		byte[] packet = this.getPacket();
		os.write(packet);
	}
	/**
	 * 得到cmpp_submit_resp字节流
	 * 
	 * @throws IOException
	 */
	public byte[] getPacket() throws IOException {
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bous);
		// The header goes first, so Total_Length must already be correct when this is called.
		super.writeTo(dos);
		dos.writeLong(this.getMsg_Id());
		dos.writeByte(this.getResult());	
		return bous.toByteArray();
	}

	/**
	 * 输出MsgSubmitResp到流中
	 * 
	 * @param dos
	 *            序列化的流
	 * @throws IOException
	 */
	@Override
	public void writeTo(DataOutputStream dos) throws IOException {
		super.writeTo(dos);
		dos.writeLong(this.getMsg_Id());
		dos.writeByte(this.getResult());
	}
}
