/*
 * Builds the reply to an unbind, which carries no body: the constructor sets the unbind-response
 * command ID, and every write emits only the MsgHead fields, which getPacket buffers into one
 * array for writeTo(OutputStream).
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MsgUnbindResp extends MsgHead {

	public MsgUnbindResp() {
		this.setCommandID(SGIP_UNBIND_RESP);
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
