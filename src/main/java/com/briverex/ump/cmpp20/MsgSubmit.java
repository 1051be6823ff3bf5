/*
 * Holds one CMPP 2.0 submit and converts it to and from its byte layout. buildFrom reads only the
 * body, from a stream whose header the caller has already read into a MsgHead. The write methods
 * work out Total_Length from the number count and the content size, then write the header and the
 * body in the same field order. Fixed-width text fields go through MsgUtils at their widths, and
 * getMsg_Content decodes the raw content by Msg_Fmt.
 */
package com.briverex.ump.cmpp20;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Submit: the 12-byte header, then Msg_Id 8, Pk_total 1, Pk_number 1, Registered_Delivery 1,
 * Msg_level 1, Service_Id 10, Fee_UserType 1, Fee_terminal_Id 21, TP_pId 1, TP_udhi 1, Msg_Fmt 1,
 * Msg_src 6, FeeType 2, FeeCode 6, ValId_Time 17, At_Time 17, Src_Id 21, DestUsr_tl 1,
 * Dest_terminal_Id 21 each, Msg_Length 1, Msg_Content, Reserve 8. With one number that is
 * 159 + content bytes in all.
 */
public class MsgSubmit extends MsgHead
{
	/**
	 * There is no setter, so a new submit writes 0 here, and a parsed one keeps the value it read.
	 */
	private long msg_Id;
	/**
	 * These defaults describe a single-part message, part 1 of 1.
	 */
	private byte pk_total = 1;
	private byte pk_number = 1;
	private byte registered_Delivery;
	private byte msg_level;
	private String service_Id;
	private byte fee_UserType;
	private String fee_terminal_Id;
	private byte tP_pId;
	private byte tP_udhi;
	private byte msg_Fmt;
	private String msg_src;
	// free of charge
	private String feeType = "01";
	private String feeCode = "000000";
	private String valId_Time;
	private String at_Time;
	private String src_Id;
	/**
	 * This starts empty, so DestUsr_tl is 0 and the body has no number fields; getDest_terminal_Id
	 * then throws for any index.
	 */
	private String[] dest_terminal_Id = new String[0];
	private byte[] msgContentBytes = new byte[0];

	public MsgSubmit()
	{
		setCommand_Id(MsgCommand.CMPP_SUBMIT);
	}

	public byte getRegistered_Delivery()
	{
		return registered_Delivery;
	}

	public void setRegistered_Delivery(byte registered_Delivery)
	{
		this.registered_Delivery = registered_Delivery;
	}

	public byte getTP_udhi()
	{
		return tP_udhi;
	}

	public void setTP_udhi(byte tP_udhi)
	{
		this.tP_udhi = tP_udhi;
	}

	public byte getMsg_Fmt()
	{
		return msg_Fmt;
	}

	public void setMsg_Fmt(byte msg_Fmt)
	{
		this.msg_Fmt = msg_Fmt;
	}

	public void setPk_number(byte pk_number)
	{
		this.pk_number = pk_number;
	}

	public void setPk_total(byte pk_total)
	{
		this.pk_total = pk_total;
	}

	public String getService_Id()
	{
		return service_Id;
	}

	public void setService_Id(String service_Id)
	{
		this.service_Id = service_Id;
	}

	public void setMsg_src(String msg_src)
	{
		this.msg_src = msg_src;
	}

	public String getValId_Time()
	{
		return valId_Time;
	}

	public void setValId_Time(String valId_Time)
	{
		this.valId_Time = valId_Time;
	}

	public String getAt_Time()
	{
		return at_Time;
	}

	public void setAt_Time(String at_Time)
	{
		this.at_Time = at_Time;
	}

	public String getSrc_Id()
	{
		return src_Id;
	}

	public void setSrc_Id(String src_Id)
	{
		this.src_Id = src_Id;
	}

	public String getDest_terminal_Id(int index)
	{
		return dest_terminal_Id[index];
	}

	/**
	 * DestUsr_tl is not stored; it is the length of the number array, which writeTo also writes.
	 */
	public int getDestUsr_tl()
	{
		return dest_terminal_Id.length;
	}

	/**
	 * One destination number.
	 */
	public void setDest_terminal_Id(String dest_terminal_Id)
	{
		// This replaces any numbers read or set before with just this one.
		this.dest_terminal_Id = new String[] { dest_terminal_Id };
	}

	/**
	 * The raw content, a UDH included.
	 */
	public byte[] getMsgContentBytes()
	{
		return msgContentBytes;
	}

	public void setMsgContentBytes(byte[] msgContentBytes)
	{
		this.msgContentBytes = msgContentBytes;
	}

	/**
	 * The whole content decoded by Msg_Fmt, UDH included and untrimmed, so that encoding it again
	 * the same way gives the same bytes.
	 */
	public String getMsg_Content()
	{
		return decode(msgContentBytes, msg_Fmt);
	}

	/**
	 * 8: UCS-2, 4: binary in the default charset, anything else (0 ASCII, 15 GBK) as GBK.
	 */
	static String decode(byte[] content, int msg_fmt)
	{
		try
		{
			// UnicodeBigUnmarked is Java's name for big-endian UTF-16 without a byte-order mark,
			// the same bytes UTF_16BE gives.
			if (msg_fmt == 8)
				return new String(content, "UnicodeBigUnmarked");
			if (msg_fmt == 4)
				return new String(content);
			return new String(content, "GBK");
		}
		catch (UnsupportedEncodingException e)
		{
			// If the charset is missing, the bytes are read with the platform default, as for
			// format 4.
			return new String(content);
		}
	}

	public static MsgSubmit buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException
	{
		MsgSubmit msg_submit = new MsgSubmit();
		// This keeps the header fields the caller has already read; the stream is now at Msg_Id.
		msg_submit.copyFrom(msg_head);

		msg_submit.msg_Id = dis.readLong();
		msg_submit.pk_total = dis.readByte();
		msg_submit.pk_number = dis.readByte();
		msg_submit.registered_Delivery = dis.readByte();
		msg_submit.msg_level = dis.readByte();
		msg_submit.service_Id = MsgUtils.readString(dis, 10);
		msg_submit.fee_UserType = dis.readByte();
		msg_submit.fee_terminal_Id = MsgUtils.readString(dis, 21);
		msg_submit.tP_pId = dis.readByte();
		msg_submit.tP_udhi = dis.readByte();
		msg_submit.msg_Fmt = dis.readByte();
		msg_submit.msg_src = MsgUtils.readString(dis, 6);
		msg_submit.feeType = MsgUtils.readString(dis, 2);
		msg_submit.feeCode = MsgUtils.readString(dis, 6);
		msg_submit.valId_Time = MsgUtils.readString(dis, 17);
		msg_submit.at_Time = MsgUtils.readString(dis, 17);
		msg_submit.src_Id = MsgUtils.readString(dis, 21);
		// readUnsignedByte gives 0..255, so a count byte of 0xFF means 255 numbers and never a
		// negative array size.
		msg_submit.dest_terminal_Id = new String[dis.readUnsignedByte()];
		for (int i = 0; i < msg_submit.dest_terminal_Id.length; i++)
		{
			msg_submit.dest_terminal_Id[i] = MsgUtils.readString(dis, 21);
		}
		// The content length is also one unsigned byte; readFully throws EOFException if the
		// stream ends before that many bytes.
		msg_submit.msgContentBytes = new byte[dis.readUnsignedByte()];
		dis.readFully(msg_submit.msgContentBytes);
		// the 8 reserved bytes are left unread

		return msg_submit;
	}

	public void writeTo(OutputStream os) throws IOException
	{
		// The whole packet is built first, so it goes out in a single write call.
		os.write(getPacket());
	}

	public byte[] getPacket() throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		// Overload resolution picks writeTo(DataOutputStream), the more specific type, so this
		// does not loop back to writeTo(OutputStream).
		writeTo(new DataOutputStream(bous));
		return bous.toByteArray();
	}

	public void writeTo(DataOutputStream dos) throws IOException
	{
		// It is set before the header is written so that the header carries it; 117 is the fixed
		// body up to and including DestUsr_tl. For example, two numbers and 10 content bytes give
		// 12+117+42+1+10+8 = 190.
		setTotal_Length(12 + 117 + 21 * dest_terminal_Id.length + 1 + msgContentBytes.length + 8);
		super.writeTo(dos);

		dos.writeLong(msg_Id);
		dos.writeByte(pk_total);
		dos.writeByte(pk_number);
		dos.writeByte(registered_Delivery);
		dos.writeByte(msg_level);
		MsgUtils.writeString(dos, service_Id, 10);
		dos.writeByte(fee_UserType);
		MsgUtils.writeString(dos, fee_terminal_Id, 21);
		dos.writeByte(tP_pId);
		dos.writeByte(tP_udhi);
		dos.writeByte(msg_Fmt);
		MsgUtils.writeString(dos, msg_src, 6);
		MsgUtils.writeString(dos, feeType, 2);
		MsgUtils.writeString(dos, feeCode, 6);
		MsgUtils.writeString(dos, valId_Time, 17);
		MsgUtils.writeString(dos, at_Time, 17);
		MsgUtils.writeString(dos, src_Id, 21);
		// The count and the numbers come from the same array, so they always agree.
		dos.writeByte(dest_terminal_Id.length);
		for (String dest : dest_terminal_Id)
		{
			MsgUtils.writeString(dos, dest, 21);
		}
		dos.writeByte(msgContentBytes.length);
		dos.write(msgContentBytes);
		MsgUtils.writeString(dos, "", 8);
	}
}
