/*
 * Builds an unbind message with no body: the constructor sets the unbind command ID, and every
 * write emits only the inherited MsgHead fields, with getPacket buffering them so
 * writeTo(OutputStream) sends one array.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgUnbind extends MsgHead {

	public MsgUnbind() {
		this.setCommandID(SGIP_UNBIND);
	}

	public void writeTo(OutputStream os)
			throws IOException {
		byte[] packet = this.getPacket();
		os.write(packet);
	}

	public byte[] getPacket()
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		super.writeTo(dos);

		return baos.toByteArray();
	}

	@Override
	public void writeTo(DataOutputStream dos)
			throws IOException {
		super.writeTo(dos);
	}
}
