/*
 * Models a deliver response as the 12-byte header plus a 10-byte message ID and a 4-byte status,
 * 26 bytes in all. buildFrom fills one from a body stream after MsgPacket has read the header.
 * writeTo and getPacket emit the header, ID and status in that same order.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgDeliverResp extends MsgHead
{
  private byte[] m_msgID;
  private int m_status;

  public MsgDeliverResp()
  {
    // Pre-sized to 10 bytes so the fixed 10-byte writes work before any ID is set.
    this.m_msgID = new byte[10];

    setCommand_Id(MsgCommand.SMGP_DELIVER_RESP);

    // 12 header bytes + 10 ID bytes + 4 status bytes = 26.
    setTotal_Length(26);
  }

  public String toString()
  {
    StringBuffer stb = new StringBuffer();
    stb.append(super.toString());
    stb.append("\r\nm_msgID:" + MsgUtils.bcd2Str(this.m_msgID, 10));
    stb.append("\r\nm_status:" + this.m_status);
    return stb.toString();
  }

  public byte[] getMsgID() {
    return this.m_msgID;
  }

  public void setMsgID(byte[] msgID)
  {
    // Arrays that are null or shorter than 10 bytes are ignored and the previous ID is kept; a
    // longer array is stored as given, but only its first 10 bytes are written.
    if ((msgID == null) || (msgID.length < 10))
      return;
    this.m_msgID = msgID;
  }

  public String getStrMsgID() {
    return MsgUtils.bcd2Str(this.m_msgID, 10);
  }

  public void setStrMsgID(String msgID) {
    // The converted array goes through the same length check, so a string that yields fewer than
    // 10 bytes leaves the ID unchanged.
    setMsgID(MsgUtils.str2Bcd(msgID));
  }

  public int getStatus()
  {
    return this.m_status;
  }

  public void setStatus(int status)
  {
    this.m_status = status;
  }

  public static MsgDeliverResp buildFrom(DataInputStream dis, MsgHead msg_head)
    throws IOException
  {
    MsgDeliverResp msg_deliver_resp = new MsgDeliverResp();
    // Overwrites the constructor's length and command with the values read from the wire, and
    // takes the received sequence ID.
    msg_deliver_resp.copyFrom(msg_head);
    dis.read(msg_deliver_resp.m_msgID, 0, 10);
    msg_deliver_resp.m_status = dis.readInt();
    return msg_deliver_resp;
  }

  public void writeTo(OutputStream os)
    throws IOException
  {
    byte[] packet = getPacket();
    os.write(packet);
  }

  public byte[] getPacket()
    throws IOException
  {
    ByteArrayOutputStream bous = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bous);
    super.writeTo(dos);
    dos.write(this.m_msgID, 0, 10);
    dos.writeInt(getStatus());
    return bous.toByteArray();
  }

  public void writeTo(DataOutputStream dos)
    throws IOException
  {
    super.writeTo(dos);
    dos.write(this.m_msgID, 0, 10);
    dos.writeInt(getStatus());
  }
}
