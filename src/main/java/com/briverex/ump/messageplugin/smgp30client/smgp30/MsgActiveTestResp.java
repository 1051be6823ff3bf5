/*
 * Models the reply to a link check. The constructor stamps SMGP_ACTIVE_TEST_RESP, and buildFrom
 * wraps an already-read header without touching the stream. getPacket writes only the header into
 * a byte array, which writeTo(OutputStream) sends in one write.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgActiveTestResp extends MsgHead {
	
    public MsgActiveTestResp()
    {
        setCommand_Id(MsgCommand.SMGP_ACTIVE_TEST_RESP);
    }

    public static MsgActiveTestResp buildFrom(DataInputStream dis, MsgHead msg_head)
        throws IOException
    {
        MsgActiveTestResp msg_active_test_resp = new MsgActiveTestResp();
        msg_active_test_resp.copyFrom(msg_head);
        return msg_active_test_resp;
    }

    public void writeTo(OutputStream os)
        throws IOException
    {
        byte[] packet = getPacket();
        os.write(packet);
    }

    /**
     * The packet is exactly what super.writeTo produces, since no body fields follow the header.
     */
    public byte[] getPacket()
        throws IOException
    {
        ByteArrayOutputStream bous = new ByteArrayOutputStream();
        DataOutputStream dous = new DataOutputStream(bous);
        super.writeTo(dous);
        return bous.toByteArray();
    }

    public void writeTo(DataOutputStream dos)
        throws IOException
    {
        super.writeTo(dos);
    }

}
