/*
 * Each accepted SP socket runs on its own thread. run logs the SP in through CMPPClientPeerHandler
 * and registers the peer with CMPPServer under its user id and a peer number. It then starts the
 * handler and reads packets until the stream ends or close is called. The finally block undoes
 * these steps, so the server's peer map and the link status events follow registration. MO
 * messages and reports arrive from other callers through receiveMessage and receiveMessageReport,
 * and leave as deliver packets. The handler stores answer data for each deliver under the
 * deliver's sequence id.
 */
package com.briverex.ump.messageplugin.cmpp20server;

import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.cmpp20.MsgDeliver;
import com.briverex.ump.cmpp20.MsgPacket;
import com.briverex.ump.messageplugin.cmpp20server.storage.IStorage;
import com.ws.commons.utils.SpyedThread;
import com.ws.log.LogUtils;

import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One SP connection: logs the SP in, registers it with the server while the link lasts, reads
 * its packets and sends it MO messages and status reports as CMPP_DELIVER.
 */
public class CMPPClientPeer extends SpyedThread {

	/**
	 * A process-wide counter gives each peer a distinct id, so two links of the same user are
	 * registered and removed separately.
	 */
	private static final AtomicInteger s_peer_id = new AtomicInteger(0);

	// A CMPP 2.0 deliver carries at most 140 content bytes; a longer MO goes in parts with a
	// 6-byte UDH.
	private static final int MAX_CONTENT_LEN = 140;

	private IComunicationService m_handler;

	private CMPPServer m_cmpp_server;

	private CMPPServerConfig m_cmpp_server_config;

	private Socket m_client_socket;

	private IStorage<Map<String, Object>> m_storage;

	private CMPPClientPeerHandler m_peer_handler;

	private int m_peer_id = s_peer_id.incrementAndGet();

	private String m_user_id;

	public CMPPClientPeer(IComunicationService handler, CMPPServer cmpp_server, CMPPServerConfig cmpp_server_config,
			Socket client_socket, IStorage<Map<String, Object>> storage, RedisSpeedLimit speed_limit) {
		setThreadName("CMPP客户端会话线程");
		setThreadDesc("CMPPServer插件中，处理一个客户端连接的登录、提交及下发");
		m_handler = handler;
		m_cmpp_server = cmpp_server;
		m_cmpp_server_config = cmpp_server_config;
		m_client_socket = client_socket;
		m_storage = storage;
		m_peer_handler = new CMPPClientPeerHandler(handler, client_socket, cmpp_server_config, storage, speed_limit);
	}

	@Override
	public void run() {
		m_is_exited = false;
		// This becomes true only after putClientPeer, so a refused login neither unregisters the
		// peer nor sends an "Off" event.
		boolean registered = false;
		try {
			int result = m_peer_handler.handleLogin();
			if (result != CMPPClientPeerHandler.LOGIN_SUCC) {
				LogUtils.warnFormat("CMPP login of {} from {} refused: {}", m_peer_handler.getUserID(),
						m_client_socket.getInetAddress(), result);
				// no CONNECT_RESP when the first packet was no CONNECT
				if (m_peer_handler.msg_login != null) {
					m_peer_handler.sendLoginFail(result);
				}
				// Returning here still runs the finally block, which closes the socket.
				return;
			}
			m_peer_handler.sendLoginOK();
			m_user_id = m_peer_handler.getUserID();
			m_cmpp_server.putClientPeer(m_user_id, m_peer_id, this);
			registered = true;
			LogUtils.infoFormat("CMPP user {} logged in from {}", m_user_id, m_client_socket.getInetAddress());
			onLinkStatusChange("On");

			// purges the deliver buffer until interrupted
			m_peer_handler.start();
			InputStream is = m_client_socket.getInputStream();
			while (!m_exit_flag) {
				idle();
				MsgPacket packet = MsgPacket.buildFrom(is);
				busy();
				// A null packet ends the loop, and the finally block then tears the link down.
				if (packet == null) {
					break;
				}
				m_peer_handler.handlePacket(packet);
			}
		} catch (Exception e) {
			LogUtils.warn(e);
		} finally {
			// The socket is closed first, then the handler is interrupted to end its purge loop.
			closeSocket();
			m_peer_handler.interrupt();
			if (registered) {
				m_cmpp_server.removeClientPeer(m_user_id, m_peer_id);
				LogUtils.infoFormat("CMPP user {} link closed", m_user_id);
				onLinkStatusChange("Off");
			}
			m_is_exited = true;
		}
	}

	private void onLinkStatusChange(String status) {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("eventType", "linkTypeStatusChange");
		event.put("userId", m_user_id);
		event.put("status", status);
		try {
			m_handler.onEvent(event);
		} catch (Exception e) {
			LogUtils.warn(e);
		}
	}

	private void closeSocket() {
		try {
			m_client_socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Ends the link without waiting for the peer's thread.
	 */
	public void close() {
		// The flag stops the loop at its next check. Closing the socket breaks a blocked read with
		// an exception, which run logs before its cleanup.
		m_exit_flag = true;
		closeSocket();
	}

	public void sendAlivePacket() throws Exception {
		m_peer_handler.sendAlivePacket();
	}

	/**
	 * Sends an MO message; its answer is matched when the SP answers the deliver of its last part.
	 */
	public void receiveMessage(Map<String, Object> message) throws Exception {
		// The content is encoded as UTF-16 big-endian without a byte order mark, to match Msg_Fmt
		// 8 below. A character in the basic plane takes two bytes, so 70 such characters make 140
		// bytes.
		byte[] content = String.valueOf(message.get("msgContent")).getBytes("UnicodeBigUnmarked");
		// A message that fits in 140 bytes is sent whole. Otherwise each part carries 134 content
		// bytes, leaving room for the 6-byte UDH.
		int part_len = content.length <= MAX_CONTENT_LEN ? MAX_CONTENT_LEN : MAX_CONTENT_LEN - 6;
		// This is a ceiling division. For example, 300 bytes give (300 + 133) / 134 = 3 parts of
		// 134, 134 and 32 bytes, and Math.max keeps one part for empty content.
		int part_count = Math.max(1, (content.length + part_len - 1) / part_len);
		// One sequence number, cut to its low byte, serves as the concatenation reference that
		// every part shares.
		byte reference = (byte) m_peer_handler.nextSequenceId();
		for (int i = 0; i < part_count; i++) {
			int offset = i * part_len;
			int length = Math.min(part_len, content.length - offset);
			// A single part reuses the whole array, with no UDH.
			byte[] part = content;
			if (part_count > 1) {
				part = new byte[6 + length];
				// This is the concatenation UDH with an 8-bit reference: header length 5, element
				// id 0, element length 3, then the reference, the total parts and this part's
				// number counted from 1.
				part[0] = 0x05;
				part[1] = 0x00;
				part[2] = 0x03;
				part[3] = reference;
				part[4] = (byte) part_count;
				part[5] = (byte) (i + 1);
				System.arraycopy(content, offset, part, 6, length);
			}
			MsgDeliver msg_deliver = newDeliver(message);
			msg_deliver.setRegistered_Delivery((byte) 0);
			msg_deliver.setService_Id((String) message.get("svcType"));
			// TP_udhi set to 1 marks content that begins with a UDH.
			msg_deliver.setTP_udhi((byte) (part_count > 1 ? 1 : 0));
			msg_deliver.setMsg_Fmt((byte) 8);
			msg_deliver.setMsgContentBytes(part);
			if (i == part_count - 1) {
				Map<String, Object> answer = new HashMap<String, Object>();
				answer.put("dataType", message.get("dataType"));
				answer.put("msgId", message.get("msgId"));
				// The answer is stored before the packet is sent, so a response that comes back at
				// once still finds it.
				m_peer_handler.putDeliverMessage(String.valueOf(msg_deliver.getSequence_Id()), answer);
			}
			m_peer_handler.sendPacket(msg_deliver);
		}
	}

	/**
	 * Sends a status report whose Msg_Id is the one the SP got for its submit; a long message
	 * merged here gets one report per part.
	 */
	public void receiveMessageReport(Map<String, Object> message_report) throws Exception {
		String task_id = (String) message_report.get("taskId");
		// With no part ids recorded, task_id itself is the Msg_Id the SP holds.
		Collection<String> task_ids = m_storage.getLSMTaskIds(task_id);
		if (task_ids == null || task_ids.isEmpty()) {
			sendReport(message_report, task_id, null);
		} else {
			for (String part_task_id : task_ids) {
				sendReport(message_report, part_task_id, task_id);
			}
		}
	}

	private void sendReport(Map<String, Object> message_report, String task_id, String true_task_id) throws Exception {
		MsgDeliver msg_deliver = newDeliver(message_report);
		msg_deliver.setRegistered_Delivery((byte) 1);
		// The task id must be a decimal long; anything else throws NumberFormatException to the
		// caller.
		msg_deliver.setMsg_Id_report(Long.parseLong(task_id));
		String fail_reason = (String) message_report.get("failReason");
		if ("Succ".equals(message_report.get("rptStat"))) {
			msg_deliver.setStat("DELIVRD");
		} else {
			// A failed report carries failReason as Stat, or UNDELIV when no reason is given.
			msg_deliver.setStat(fail_reason == null || fail_reason.isEmpty() ? "UNDELIV" : fail_reason);
		}
		msg_deliver.setSubmit_time(time(message_report.get("msgRcvTime")));
		msg_deliver.setDone_time(time(message_report.get("rptRcvTime")));
		msg_deliver.setDest_terminal_Id((String) message_report.get("mobile"));

		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("dataType", "RPT");
		answer.put("msgId", message_report.get("msgId"));
		answer.put("taskId", task_id);
		if (true_task_id != null) {
			// This marks the answer as one part's report and names the merged task that part
			// belongs to.
			answer.put("LSMReportAnswer", "Yes");
			answer.put("LSMTrueTaskId", true_task_id);
		}
		m_peer_handler.putDeliverMessage(String.valueOf(msg_deliver.getSequence_Id()), answer);
		m_peer_handler.sendPacket(msg_deliver);
	}

	/**
	 * A deliver from the SP's service number plus the message's ext-no, from the mobile.
	 */
	private MsgDeliver newDeliver(Map<String, Object> message) {
		MsgDeliver msg_deliver = new MsgDeliver();
		// Each deliver takes a fresh sequence id from the handler, and that id is also the key
		// under which its answer is kept.
		msg_deliver.setSequence_Id(m_peer_handler.nextSequenceId());
		msg_deliver.setMsg_Id(m_peer_handler.generateTaskID());
		String ext_no = (String) message.get("extNo");
		// For example, service code 1069 and extNo 88 give Dest_Id 106988; a missing extNo adds
		// nothing.
		msg_deliver.setDest_Id(m_cmpp_server_config.getServiceCode() + (ext_no == null ? "" : ext_no));
		msg_deliver.setSrc_terminal_Id((String) message.get("mobile"));
		return msg_deliver;
	}

	/**
	 * YYMMDDHHMM of a time in ms, or of now.
	 */
	private static String time(Object millis) {
		Date date = new Date();
		try {
			// A missing, non-string or non-numeric value leaves the current time in place.
			date = new Date(Long.parseLong((String) millis));
		} catch (Exception e) {
		}
		// The time is formatted in the JVM's default time zone.
		return new SimpleDateFormat("yyMMddHHmm").format(date);
	}
}
