/*
 * Reads one SGIP packet from a stream and writes one back, choosing the message class by the
 * header's command ID. Reading parses the header first, buffers the rest of the packet as a byte
 * array sized from the header's total length, and passes a stream over that buffer to the matching
 * class's buildFrom. Writing casts the packet to the class its command ID names, lets that class
 * serialize itself, then flushes.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MsgPacket {

	/**
	 * 从输入流中读取一个消息
	 */
	public static MsgPacket buildFrom(InputStream is) throws IOException {

		// Any exception thrown below, including input that runs out partway through a packet,
		// becomes a null return instead of propagating.
		try {
			DataInputStream dis = new DataInputStream(is);

			// 读头结构
			MsgHead msg_head = MsgHead.buildFrom(dis);
			if (msg_head == null)
				return null;

			// 长度错误, 可能是个嵌合信息包
			if (msg_head.getTotalLength() < 0)
				return null;

			// 长度错误, 可能是个嵌合信息包
			if (msg_head.getTotalLength() > 65536)
				return null;

			// 读Body
			byte msg_body[] = new byte[msg_head.getTotalLength() - 20];
			// The header's total length includes its own 20 bytes, so a 29-byte packet leaves 9
			// body bytes here. A length from 0 to 19 makes the array size negative, which throws
			// and ends in null via the catch. readFully waits until the whole body has arrived.
			dis.readFully(msg_body);

			// Parsing from a separate buffer leaves the outer stream at the start of the next
			// packet, however many bytes the builder consumes.
			ByteArrayInputStream bais = new ByteArrayInputStream(msg_body);
			dis = new DataInputStream(bais);

			switch (msg_head.getCommandID()) {
			case MsgCommand.SGIP_BIND:
				MsgBind msg_bind = MsgBind.buildFrom(dis, msg_head);
				return msg_bind;

			case MsgCommand.SGIP_BIND_RESP:
				MsgBindResp msg_bind_resp = MsgBindResp.buildFrom(dis, msg_head);
				return msg_bind_resp;

			case MsgCommand.SGIP_DELIVER:
				MsgDeliver msg_deliver = MsgDeliver.buildFrom(dis, msg_head);
				return msg_deliver;

			case MsgCommand.SGIP_DELIVER_RESP:
				MsgDeliverResp msg_deliver_resp = MsgDeliverResp.buildFrom(dis, msg_head);
				return msg_deliver_resp;

			case MsgCommand.SGIP_SUBMIT:
				MsgSubmit msg_submit = MsgSubmit.buildFrom(dis, msg_head);
				return msg_submit;

			case MsgCommand.SGIP_SUBMIT_RESP:
				MsgSubmitResp msg_submit_resp = MsgSubmitResp.buildFrom(dis, msg_head);
				return msg_submit_resp;
				
			case MsgCommand.SGIP_REPORT:
				MsgReport msg_report = MsgReport.buildFrom(dis, msg_head);
				return msg_report;
				
			case MsgCommand.SGIP_REPORT_RESP:
				MsgReportResp msg_report_resp = MsgReportResp.buildFrom(dis, msg_head);
				return msg_report_resp;		

			// Any other command ID, unbind included, comes back as the bare header, and its body
			// bytes are dropped.
			default:
				return msg_head;
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 往输出流中写出一个消息
	 */
	public void writeTo(OutputStream os, MsgPacket msg_packet)
			throws IOException {

		if (msg_packet == null) {
			return;
		}

		// Only the argument is written, never this. It must be a MsgHead, and each case then needs
		// its class to match the command ID, or a ClassCastException is thrown.
		MsgHead msg_head = (MsgHead) msg_packet;
		int command = msg_head.getCommandID();
		// With os typed as OutputStream, each case calls the subclass's writeTo(OutputStream),
		// which for the classes shown builds the packet with getPacket and writes it in one call.
		switch (command) {
		case MsgCommand.SGIP_BIND:
			MsgBind msg_login = (MsgBind) msg_packet;
			msg_login.writeTo(os);
			break;

		case MsgCommand.SGIP_BIND_RESP:
			MsgBindResp msg_login_resp = (MsgBindResp) msg_packet;
			msg_login_resp.writeTo(os);
			break;

		case MsgCommand.SGIP_UNBIND:
			MsgUnbind msg_unbind = (MsgUnbind) msg_packet;
			msg_unbind.writeTo(os);
			break;

		case MsgCommand.SGIP_DELIVER:
			MsgDeliver msg_deliver = (MsgDeliver) msg_packet;
			msg_deliver.writeTo(os);
			break;

		case MsgCommand.SGIP_DELIVER_RESP:
			MsgDeliverResp msg_deliver_resp = (MsgDeliverResp) msg_packet;
			msg_deliver_resp.writeTo(os);
			break;

		case MsgCommand.SGIP_SUBMIT:
			MsgSubmit msg_submit = (MsgSubmit) msg_packet;
			msg_submit.writeTo(os);
			break;

		case MsgCommand.SGIP_SUBMIT_RESP:
			MsgSubmitResp msg_submit_resp = (MsgSubmitResp) msg_packet;
			msg_submit_resp.writeTo(os);
			break;
			
		case MsgCommand.SGIP_REPORT:
			MsgReport msg_report = (MsgReport) msg_packet;
			msg_report.writeTo(os);
			break;
			
		case MsgCommand.SGIP_REPORT_RESP:
			MsgReportResp msg_report_resp = (MsgReportResp) msg_packet;
			msg_report_resp.writeTo(os);
			break;

		// An unknown command writes nothing except a console message, and the stream is still
		// flushed.
		default:
			System.out.println("ERROR: 消息打包出错！");
			break;
		}

		os.flush();
	}
	
	/**
	 * 往数据输出流中写出一个消息
	 */
	public void writeTo(DataOutputStream dos, MsgPacket msg_packet)
			throws IOException {

		if (msg_packet == null) {
			return;
		}

		// Same dispatch as the overload above, but dos is statically a DataOutputStream, so each
		// subclass's writeTo(DataOutputStream) runs and writes fields straight to the stream
		// without building an array first.
		MsgHead msg_head = (MsgHead) msg_packet;
		int command = msg_head.getCommandID();
		switch (command) {
		case MsgCommand.SGIP_BIND:
			MsgBind msg_login = (MsgBind) msg_packet;
			msg_login.writeTo(dos);
			break;

		case MsgCommand.SGIP_BIND_RESP:
			MsgBindResp msg_login_resp = (MsgBindResp) msg_packet;
			msg_login_resp.writeTo(dos);
			break;

		case MsgCommand.SGIP_UNBIND:
			MsgUnbind msg_unbind = (MsgUnbind) msg_packet;
			msg_unbind.writeTo(dos);
			break;

		case MsgCommand.SGIP_DELIVER:
			MsgDeliver msg_deliver = (MsgDeliver) msg_packet;
			msg_deliver.writeTo(dos);
			break;

		case MsgCommand.SGIP_DELIVER_RESP:
			MsgDeliverResp msg_deliver_resp = (MsgDeliverResp) msg_packet;
			msg_deliver_resp.writeTo(dos);
			break;

		case MsgCommand.SGIP_SUBMIT:
			MsgSubmit msg_submit = (MsgSubmit) msg_packet;
			msg_submit.writeTo(dos);
			break;

		case MsgCommand.SGIP_SUBMIT_RESP:
			MsgSubmitResp msg_submit_resp = (MsgSubmitResp) msg_packet;
			msg_submit_resp.writeTo(dos);
			break;
			
		case MsgCommand.SGIP_REPORT:
			MsgReport msg_report = (MsgReport) msg_packet;
			msg_report.writeTo(dos);
			break;
			
		case MsgCommand.SGIP_REPORT_RESP:
			MsgReportResp msg_report_resp = (MsgReportResp) msg_packet;
			msg_report_resp.writeTo(dos);
			break;

		default:
			System.out.println("ERROR: 消息打包出错！");
			break;
		}

		dos.flush();
	}
}
