/*
 * Frames and dispatches packets. buildFrom reads the 12-byte header, then reads exactly the rest
 * of the declared length and passes that body to the subclass parser chosen by command ID. Both
 * writeTo methods also pick the subclass by command ID, hand the serializing to it, then flush.
 * Reading assumes the stream is positioned at the start of a header.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MsgPacket {
	/**
	 * Returns null on any exception, including end of stream, and also when the length is negative
	 * or above 65536 or below 12, since a length below 12 makes the body size negative.
	 */
	public static MsgPacket buildFrom(InputStream is) throws IOException {
		try {
			DataInputStream dis = new DataInputStream(is);

			MsgHead msg_head = MsgHead.buildFrom(dis);

			if (msg_head == null) {
				return null;
			}
			if (msg_head.getTotal_Length() < 0) {
				return null;
			}
			// Lengths above 65536 are refused before any body buffer is allocated.
			if (msg_head.getTotal_Length() > 65536)
				return null;

			// the body is the packet minus the 12-byte header
			byte[] msg_body = new byte[msg_head.getTotal_Length() - 12];
			dis.readFully(msg_body);
			// Parsers read from a stream over this body only, so a parser that reads less than the
			// body cannot leave bytes on the socket, and reads past it hit the end of the body
			// rather than the next packet. For example, a deliver response with length 26 gives a
			// 14-byte body: 10 ID bytes and a 4-byte status.
			ByteArrayInputStream bais = new ByteArrayInputStream(msg_body);
			dis = new DataInputStream(bais);

			switch (msg_head.getCommand_Id()) {
			case MsgCommand.SMGP_CONNECT:
				MsgLogin msg_login = MsgLogin.buildFrom(dis, msg_head);
				return msg_login;

			case MsgCommand.SMGP_CONNECT_RESP:
				MsgLoginResp msg_login_resp = MsgLoginResp.buildFrom(dis,msg_head);
				return msg_login_resp;

			case MsgCommand.SMGP_SUBMIT:
				MsgSubmit msg_submit = MsgSubmit.buildFrom(dis, msg_head);
				return msg_submit;

			case MsgCommand.SMGP_SUBMIT_RESP:
				MsgSubmitResp msg_submit_resp = MsgSubmitResp.buildFrom(dis,msg_head);
				return msg_submit_resp;

			case MsgCommand.SMGP_DELIVER:
				MsgDeliver msg_deliver = MsgDeliver.buildFrom(dis, msg_head);
				return msg_deliver;

			case MsgCommand.SMGP_DELIVER_RESP:
				MsgDeliverResp msg_deliver_resp = MsgDeliverResp.buildFrom(dis, msg_head);
				return msg_deliver_resp;

			case MsgCommand.SMGP_ACTIVE_TEST:
				MsgActiveTest msg_active_test = MsgActiveTest.buildFrom(dis,msg_head);
				return msg_active_test;

			case MsgCommand.SMGP_ACTIVE_TEST_RESP:
				MsgActiveTestResp msg_active_test_resp = MsgActiveTestResp.buildFrom(dis, msg_head);
				return msg_active_test_resp;
			}
			// An unknown command ID returns the bare header; its body has already been read and is
			// dropped.
			return msg_head;
		} catch (Exception e) {
		}

		return null;
	}

	public void writeTo(DataOutputStream dos, MsgPacket msg_packet)
			throws IOException {
		// A null packet writes nothing and is not flushed.
		if (msg_packet == null) {
			return;
		}

		// This cast is outside the try, so a packet that is not a MsgHead raises
		// ClassCastException rather than IOException.
		MsgHead msg_head = (MsgHead) msg_packet;
		int command = msg_head.getCommand_Id();
		try {
			switch (command) {
			case MsgCommand.SMGP_CONNECT:
				// The class must match the command ID; a mismatch fails the cast and is reported
				// as an IOException.
				MsgLogin msg_login = (MsgLogin) msg_packet;
				// Because dos is a DataOutputStream, the subclass overload that writes straight
				// into it is chosen, not the one that builds a byte array first.
				msg_login.writeTo(dos);
				break;

			case MsgCommand.SMGP_CONNECT_RESP:
				MsgLoginResp msg_login_resp = (MsgLoginResp) msg_packet;
				msg_login_resp.writeTo(dos);
				break;

			case MsgCommand.SMGP_SUBMIT:
				MsgSubmit msg_submit = (MsgSubmit) msg_packet;
				msg_submit.writeTo(dos);
				break;

			case MsgCommand.SMGP_SUBMIT_RESP:
				MsgSubmitResp msg_submit_resp = (MsgSubmitResp) msg_packet;
				msg_submit_resp.writeTo(dos);
				break;

			case MsgCommand.SMGP_DELIVER:
				MsgDeliver msg_deliver = (MsgDeliver) msg_packet;
				msg_deliver.writeTo(dos);
				break;

			case MsgCommand.SMGP_DELIVER_RESP:
				MsgDeliverResp msg_deliver_resp = (MsgDeliverResp) msg_packet;
				msg_deliver_resp.writeTo(dos);
				break;

			case MsgCommand.SMGP_ACTIVE_TEST:
				MsgActiveTest active_test = (MsgActiveTest) msg_packet;
				active_test.writeTo(dos);
				break;

			case MsgCommand.SMGP_ACTIVE_TEST_RESP:
				MsgActiveTestResp msg_active_test_resp = (MsgActiveTestResp) msg_packet;
				msg_active_test_resp.writeTo(dos);
				break;

			default:
				// An unknown command writes nothing and only prints a message; the stream is still
				// flushed below.
				System.out.println("ERROR: 无此包实现！");
			}

			// Flushed only when no exception occurred; write errors are reported as IOException.
			dos.flush();
		} catch (Exception e) {
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
	}

	public void writeTo(OutputStream os, MsgPacket msg_packet)
			throws IOException {
		if (msg_packet == null) {
			return;
		}

		MsgHead msg_head = (MsgHead) msg_packet;
		int command = msg_head.getCommand_Id();
		try {
			switch (command) {
			case MsgCommand.SMGP_CONNECT:
				MsgLogin msg_login = (MsgLogin) msg_packet;
				// Here the OutputStream overload is chosen; for the classes whose code is shown,
				// it builds the whole packet with getPacket and writes it in one call.
				msg_login.writeTo(os);
				break;

			case MsgCommand.SMGP_CONNECT_RESP:
				MsgLoginResp msg_login_resp = (MsgLoginResp) msg_packet;
				msg_login_resp.writeTo(os);
				break;

			case MsgCommand.SMGP_SUBMIT:
				MsgSubmit msg_submit = (MsgSubmit) msg_packet;
				msg_submit.writeTo(os);
				break;

			case MsgCommand.SMGP_SUBMIT_RESP:
				MsgSubmitResp msg_submit_resp = (MsgSubmitResp) msg_packet;
				msg_submit_resp.writeTo(os);
				break;

			case MsgCommand.SMGP_DELIVER:
				MsgDeliver msg_deliver = (MsgDeliver) msg_packet;
				msg_deliver.writeTo(os);
				break;

			case MsgCommand.SMGP_DELIVER_RESP:
				MsgDeliverResp msg_deliver_resp = (MsgDeliverResp) msg_packet;
				msg_deliver_resp.writeTo(os);
				break;

			case MsgCommand.SMGP_ACTIVE_TEST:
				MsgActiveTest active_test = (MsgActiveTest) msg_packet;
				active_test.writeTo(os);
				break;

			case MsgCommand.SMGP_ACTIVE_TEST_RESP:
				MsgActiveTestResp msg_active_test_resp = (MsgActiveTestResp) msg_packet;
				msg_active_test_resp.writeTo(os);
				break;

			default:
				System.out.println("ERROR: 无此包实现！");
			}

			os.flush();
		} catch (Exception e) {
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
	}
}
