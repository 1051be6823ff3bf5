/*
 * Models the link-check request, a message that is only the common header. The constructor sets
 * SMGP_ACTIVE_TEST as the command id. getPacket serializes just that header, and
 * writeTo(OutputStream) sends the result in one write.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgActiveTest extends MsgHead {
	
    public MsgActiveTest()
    {
        setCommand_Id(MsgCommand.SMGP_ACTIVE_TEST);
    }

    /**
     * Reads nothing from dis because there is no body, so the stream stays where the header ended;
     * the result copies every header value from msg_head.
     */
    public static MsgActiveTest buildFrom(DataInputStream dis, MsgHead msg_head)
        throws IOException
    {
        MsgActiveTest msg_active_test = new MsgActiveTest();
        msg_active_test.copyFrom(msg_head);
    
        return msg_active_test;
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
