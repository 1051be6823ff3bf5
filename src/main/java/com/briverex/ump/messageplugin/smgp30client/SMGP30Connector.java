/*
 * Runs one gateway connection as its own thread. run() connects, logs in, starts a heartbeat
 * thread and then reads packets in a loop, passing each one to handleMsgPacket. Any failure or
 * disconnect leads to another connection attempt until the exit flag is set. Other threads write
 * through sendMsgPacket, which locks the shared socket. Submit responses are matched to their
 * originals through m_sequence_2_msg_id_map, which the SMGP30Client supplies. Entries in
 * m_connector_sequence_map are removed as the window frees. Deliver packets become MO or
 * status-report events for m_handler, and submit responses become two MA events.
 */
package com.briverex.ump.messageplugin.smgp30client;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.messageplugin.smgp30client.molsm.MOLSMProcessor;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgActiveTest;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgActiveTestResp;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgDeliver;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgDeliverResp;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgLogin;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgLoginResp;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgPacket;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgSubmitResp;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;
import com.ws.commons.utils.FailReasonUtil;
import com.ws.commons.utils.SpyedThread;
import com.ws.log.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * SMGP连接器，完成短信的发送，状态报告、MO的接收
 */

public class SMGP30Connector extends SpyedThread {

	// 连接对象标识
	String 				m_connector_caption	= "";
	
	// SMGP主线程对象
	SMGP30Client 		m_smgp_client		= null;

	// SMGP配置
	SMGP30ClientConfig 		m_smgp_client_config= null;

	// SMGP链接
	private Socket 		m_socket			= null;
	
	// 连接状态，中途可能会被设置为 false
	private boolean 	m_is_connected 		= false;
	
	// 发送序列号到原始消息信息的映射
	private Map<String, String> m_sequence_2_msg_id_map;
	
	// 取存活测试信息的线程
	SMGPActiveTestThread m_active_test_thread = null;

	/**
	 * Starts false in each run and becomes true once a connect attempt has ended: socket failure,
	 * login failure or success, and also on exit. getConnectTryFlag thereby tells whether at least
	 * one attempt has finished.
	 */
	boolean             m_connect_try_flag 		= false;
	
	/**
	 * Set on the first failure and cleared after a successful login. Both branches log the same
	 * error, so the flag only records state.
	 */
	boolean				m_connect_fail_reminded	= false;
	
	// 长短信合并处理对象
	private MOLSMProcessor m_lsm_processor;

	/**
	 * Keyed by submit sequence id. Responses remove entries only when the window size is positive,
	 * and each new login clears the whole map.
	 */
	public Hashtable<Integer, Long> m_connector_sequence_map = null;

	/**
	 * Read once at construction. A value of zero or less turns off the removal of window entries.
	 */
	int msg_sliding_window_size = 0;
	
	//消息通信对象
	private IComunicationService m_handler = null;
	
	/**
	 * 构造函数
	 * @param connector_caption 连接器标识符
	 * @param smgp_client 父对象
	 * @param sequence_2_msg_id_map 映射
	 * @param smgp_client_config 配置文件
	 */
	public SMGP30Connector(IComunicationService handler,
							String connector_caption, 
							SMGP30Client 		 smgp_client,
							Map 				 sequence_2_msg_id_map,
							SMGP30ClientConfig	 smgp_client_config,
							MOLSMProcessor 		 lsm_processor) {
		setThreadName("SMGP30连接处理线程");
		setThreadDesc("SMGP30Client插件中，向网关提交短信，并接收来自网关的应答/上行短信/状态报告");
		m_handler = handler;
		m_connector_caption = connector_caption;
		m_smgp_client	= smgp_client;
		m_sequence_2_msg_id_map = sequence_2_msg_id_map;
		m_smgp_client_config = smgp_client_config;
		m_lsm_processor = lsm_processor;
		m_connector_sequence_map = new Hashtable<Integer, Long>();
		msg_sliding_window_size = smgp_client_config.getMsg_sliding_window_size();
	}

	/**
	 * 是否已经连接同运营商的 SMG 网关 
	 * @return true/false
	 */
	public boolean isConnected() {
		return m_is_connected;
	}
	
	public boolean getConnectTryFlag() {
		return m_connect_try_flag;
	}

	/**
	 * 发送一个SMGP消息包，成功则返回true，失败则返回false说明socket已经关闭
	 * @param msg_packet SMGP包
	 * @return true 发送成功，无错误
	 */
	public boolean sendMsgPacket(MsgPacket msg_packet) throws IOException {
		// 如果套接字已经关闭，则直接返回
		if (m_socket == null) return false;
		
		// 否则将 Socket 锁定后发送SMGP包
		synchronized (m_socket) {
			// Holding the socket lock keeps packets from the reader thread (deliver and heartbeat
			// replies), the heartbeat thread and submitting threads from interleaving. A write
			// failure propagates as IOException; false means only that no socket is published.
			msg_packet.writeTo(m_socket.getOutputStream(), msg_packet);
		}
		return true;
	}
	
	/**
	 * 与SMG网关进行SMGPLogin过程
	 * @param socket 套接字
	 * @return 验证成功/失败
	 */
	private boolean login(Socket socket) throws IOException {
		// Writes straight to the socket without the lock, because the socket is not yet published
		// as m_socket. Returns true only if the first packet read back is a MsgLoginResp with
		// status 0.
		if (socket == null) return false;

		MsgLogin msg_login = new MsgLogin();
		msg_login.setSequence_Id(MsgUtils.getSeq());
		msg_login.setSource_Addr(m_smgp_client_config.getSPCorpID());
		msg_login.setPassword(m_smgp_client_config.getSPPassword());
		msg_login.setLoginMode((byte)2);  //smgpSpMode
		msg_login.setVersion((byte)0X30);
		// The MMDDHHMMSS timestamp fits in an int: its largest value, 1231235959, is below
		// 2147483647.
		msg_login.setTimestamp(Integer.parseInt(MsgUtils.getMMDDHHMMSS()));
		
		msg_login.writeTo(socket.getOutputStream());
		
		DataInputStream dis = new DataInputStream(socket.getInputStream());
		// This read is bounded by the 30-second timeout set in run. An exception here reaches
		// run's catch block and leads to a reconnect.
		MsgPacket msg_packet = MsgPacket.buildFrom(dis);
		
		if (msg_packet != null && msg_packet instanceof MsgLoginResp) {
			MsgLoginResp msg_login_resp = (MsgLoginResp) msg_packet;
			if (msg_login_resp.getStatus() == 0) return true;
			else return false;
		}
		else {
			return false;
		}
	}

	/**
	 * 重新启动本连接线程
	 */
	public void restart() {
		exit();
		start();
	}
	
	/**
	 * 连接主线程：连接并登录SMG网关，处理过程中出现异常时会重新连接，直至连接成功；
	 * 登录成功后循环收取网关的消息并处理
	 */
	public void run() {
		// Resets both flags so that a new start reports fresh state.
		m_is_exited = false;
		m_connect_try_flag = false;
		
		LOOP_BREAK:
		while (!m_exit_flag) {
			LogUtils.info(m_connector_caption + "登录网关" + m_smgp_client_config.getSMGAddress() + ":" + m_smgp_client_config.getSMGPort() + "，连接中...");
			// 与网关进行连接
			Socket socket = null;
			try {
				// Any failure is logged and leaves socket null, which the next check turns into a
				// 30-second wait before retrying.
				socket = new Socket(m_smgp_client_config.getSMGAddress(), m_smgp_client_config.getSMGPort());
				// The short 30-second read timeout covers only the login exchange; it is raised
				// after a successful login.
				socket.setSoTimeout(30000); // 读取操作增加超时 30秒(30*1000)
				socket.setSendBufferSize(102400);
				socket.setReceiveBufferSize(102400);
			}
			catch (Exception e) {
				LogUtils.warn(e);
			}
			
			if (socket == null) {
				if (m_connect_fail_reminded == false) {
					LogUtils.error(m_connector_caption + "登录网关" + m_smgp_client_config.getSMGAddress() + ":" + m_smgp_client_config.getSMGPort() + "失败！！！");
					m_connect_fail_reminded	= true;
				}
				else {
					LogUtils.error(m_connector_caption + "登录网关" + m_smgp_client_config.getSMGAddress() + ":" + m_smgp_client_config.getSMGPort() + "失败！！！");
				}
				m_connect_try_flag = true;
				
				// Waits 30 seconds between attempts. An interrupt only cuts the sleep short, and
				// the loop then checks m_exit_flag again.
				idle();
				
				try {
					Thread.sleep(30 * 1000);
				}
				catch (Exception e) {
				}
				
				busy();			
				continue LOOP_BREAK;
			}
			
			try {
				// 进行SMG网关鉴权过程
				if (!login(socket)) {
					m_is_connected = false;
					// On a login failure the socket is closed before the wait, so each attempt
					// holds at most one open socket.
					socket.close();

					if (m_connect_fail_reminded == false) {
						LogUtils.error(m_connector_caption + "登录网关" + m_smgp_client_config.getSMGAddress() + ":" + m_smgp_client_config.getSMGPort() + "鉴权失败！！！");
						m_connect_fail_reminded	= true;
					}
					else {
						LogUtils.error(m_connector_caption + "登录网关" + m_smgp_client_config.getSMGAddress() + ":" + m_smgp_client_config.getSMGPort() + "鉴权失败！！！");
					}
					
					m_connect_try_flag = true;
					
					idle();
					
					try {
						Thread.sleep(30 * 1000);
					}
					catch (Exception e) {
					}

					busy();			
					continue LOOP_BREAK;
				}
				
				m_connect_try_flag = true;
				
				// 连接成功
				socket.setSoTimeout(120 * 1000); // 读取操作增加超时 2分钟(120*1000)
				LogUtils.info(m_connector_caption + "登录网关成功");
				m_connect_fail_reminded	= false;
				
				// Started before m_socket is set. Its first send comes after a 30-second sleep,
				// and sendMsgPacket returns false while no socket is published.
				m_active_test_thread = new SMGPActiveTestThread();
				m_active_test_thread.start();

				// Publishing the socket makes sendMsgPacket usable by other threads. This must
				// happen before the status change is reported to SMGP30Client.
				m_socket = socket;
				
				// 设置初始化状态
				m_is_connected	= true;
				
				// 通知 SMGP30Client 本连接已经建立
				m_smgp_client.onConnectorStatusChanged();
				
				// 清空发送序列
				m_connector_sequence_map.clear();
				
				// Only this thread reads from the socket; all writers share it through
				// sendMsgPacket.
				DataInputStream socket_dis = new DataInputStream(m_socket.getInputStream());
				
				LOOP_RECV:
				// 本循环用于收取来自 SMG 网关的短信
				while(!m_exit_flag){

					idle();
					// 收取来自SMG的应答信息
					MsgPacket msg_packet = MsgPacket.buildFrom(socket_dis);
					busy();
					
					// A null packet ends the session, and the outer loop reconnects.
					if (msg_packet == null) break LOOP_RECV;
					
					// An IOException from a reply send inside handleMsgPacket also ends the
					// session through the catch below.
					handleMsgPacket(msg_packet);
				}
				
			}
			catch (Exception e) {
				LogUtils.warn(e);
			}

			m_smgp_client.onConnectorStatusChanged();
			
			try {
				// If login threw before m_socket was set, m_socket is null here; the local socket
				// is closed either way.
				socket.close();
			}
			catch (Exception e) {
				LogUtils.warn(e);
			}
			// After a session that reached the read loop, m_socket is set, so reconnection is
			// immediate. Only failures before publication wait 30 seconds here.
			if (m_socket == null) {
				m_connect_try_flag = true;
				
				idle();
				
				try {
					Thread.sleep(30 * 1000);
				}
				catch (Exception e) {
				}
				
				busy();
			}
			// Clearing the socket makes later sendMsgPacket calls return false instead of writing
			// to a closed connection.
			m_socket = null;
			m_is_connected = false;
			LogUtils.error(m_connector_caption + "与网关" + m_smgp_client_config.getSMGAddress() + ":" + m_smgp_client_config.getSMGPort() + "断开连接");
			// 登录过程中出现异常时，心跳线程可能尚未创建
			if (m_active_test_thread != null) {
				m_active_test_thread.exit();
			}
		}
		
		// Reached only once m_exit_flag is set.
		m_connect_try_flag = true;
		m_is_exited = true;
	}
	
	/**
	 * 退出SMGP连接
	 */
	public void exitBlocking() {
		// Closing the socket makes a read blocked in run fail. The interrupt cuts short any of
		// run's 30-second sleeps.
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (Exception e) {
				LogUtils.warn(e);
			}
		}
		
		if (m_active_test_thread != null) {
			try {
				m_active_test_thread.exit();
			}
			catch (Exception e) {
				
			}
		}
		
		interrupt();
	}
	
	/**
	 * 多线程子连接，处理收到的数据
	 * @param msg_packet SMGP包对象
	 * @throws IOException 
	 */
	public boolean handleMsgPacket(MsgPacket msg_packet) throws IOException {
		// Returns true when a packet was handled. It returns false for an unknown packet type, a
		// Deliver whose report flag is neither 0 nor 1 (which also gets no response), or a submit
		// response with no usable original entry.
		if (msg_packet instanceof MsgDeliver) {
			// 网关送达的消息（上行短信/状态报告）
			MsgDeliver message_deliver = (MsgDeliver) msg_packet;
			int deliver_way = message_deliver.getIsReport();
			// MessageType=0，回复deliverRep
			if (deliver_way == 0) {
				// deliver 的应答，指示已经接收到上行消息
				MsgDeliverResp message_deliver_resp = new MsgDeliverResp();
				// The gateway is acknowledged with its own sequence id and MsgID before the event
				// is dispatched. If m_handler throws afterwards, the deliver has still been
				// acknowledged.
				message_deliver_resp.setSequence_Id(message_deliver.getSequence_Id());
				message_deliver_resp.setMsgID( message_deliver.getMsgID());
				message_deliver_resp.setStatus(0);
				sendMsgPacket(message_deliver_resp);
				
				// 包装成短信对象
				Map<String, Object> 	message	=	new HashMap<String, Object>();
				
				message.put("gwMsgId", message_deliver.getStrMsgID());
				// Each MO gets a new local id, while the gateway's id is kept separately as
				// gwMsgId.
				message.put("msgId", UUID.randomUUID().toString());
				message.put("mobile", message_deliver.getSrcTermID());
				
				String full_service_code = message_deliver.getDestTermID();
				String sp_service_code = m_smgp_client_config.getSPServiceCode();
				
				// 上行号码以SP服务代码开头时，截取其后的部分作为下级号码
				if (full_service_code != null && sp_service_code != null) {
					// Example: SP code 10690 and destination 106901234 give tailNo 1234. A
					// destination without that prefix, or a null on either side, is stored as it
					// is.
					if (full_service_code.startsWith(sp_service_code)) {
						message.put("tailNo", full_service_code.substring(sp_service_code.length()));
					}
					else {
						message.put("tailNo", full_service_code);
					}
				}
				else {
					// 如果任何一个号码为空，直接原样返回下级号码到MO
					message.put("tailNo", full_service_code);
				}
				
				message.put("msgContent", message_deliver.getMsgContent());
				
				// 串上本消息的编码
				message.put("msgCoding", String.valueOf(message_deliver.getMsgFormat()));

				message.put("msgRcvTime", String.valueOf(System.currentTimeMillis()));

				// 	若TP_udhi字段等于零则表示消息头部信息中没有包含上述定义，否则上述字段即被包含与消息中的前一个或多个字节
				if(message_deliver.getTP_udhi() !=0){
					//长短信
					// 行为之一：对长短信上行消息进行合并转发
					m_lsm_processor.put(message);
				}else{
					//普通短信
					message.put("dataType","MO");
					message.put("eventType","rcvData");
					m_handler.onEvent(message);
				}
				return true;
			}
			// MessageType=1，回复deliverRep
			else if (deliver_way == 1) {
				MsgDeliverResp message_deliver_resp = new MsgDeliverResp();
				message_deliver_resp.setSequence_Id(message_deliver.getSequence_Id());
				message_deliver_resp.setMsgID( message_deliver.getMsgID());
				message_deliver_resp.setStatus(0);
				sendMsgPacket(message_deliver_resp);
				
				
				// 包装成状态报告对象，交由 m_handler 处理
				Map<String, Object>  message_report = new HashMap<String, Object>();
		
				// The report carries the id of the original submission from its report body, not
				// the deliver packet's own MsgID. That lets it be matched to the earlier submit
				// reply.
				message_report.put("gwMsgId", message_deliver.getStrReportMsgID());
				message_report.put("mobile", message_deliver.getSrcTermID());
				String stat = message_deliver.getReportStat();
				// Comparisons ignore case. A status outside the five listed, including null, maps
				// to Fail.
				if ("DELIVRD".equalsIgnoreCase(stat)) {
					message_report.put("rptStat", "Succ");
				}
				else if ("UNKNOWN".equalsIgnoreCase(stat)) {
					message_report.put("rptStat", "unknown");
				}
				else if ("REJECTD".equalsIgnoreCase(stat)) {
					message_report.put("rptStat", "Fail");
				}
				else if ("UNDELIV".equalsIgnoreCase(stat)) {
					message_report.put("rptStat", "noRoute");
				}
				else if ("EXPIRED".equalsIgnoreCase(stat)) {
					message_report.put("rptStat", "expired");
				}
				else {
					message_report.put("rptStat", "Fail");
				}

				message_report.put("failReason", FailReasonUtil.getFailReasonByReportErrorCode(message_deliver.getReportErr(), FailReasonUtil.Operator.DX));
				
				message_report.put("dataType","RPT");
				message_report.put("eventType","rcvData");
				message_report.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
				m_handler.onEvent(message_report);
				return true;
			}
		} 
		else if (msg_packet instanceof MsgSubmitResp) {
			// 短信提交应答
			MsgSubmitResp msg_submit_resp = (MsgSubmitResp)msg_packet;
			// 消息接收序列号，用于找到原始消息，从而获取应答通道与应答账号，送达应答入库
			int sequence_id = msg_submit_resp.getSequence_Id();
			
			// 通知线程池，本消息已经得到应答
			if (msg_sliding_window_size > 0) {
				// Removing the sequence frees its slot in the sliding window.
				synchronized (m_connector_sequence_map) {
					m_connector_sequence_map.remove(sequence_id);
				}
			}
			
			// 原始应答日志，将原始应答，返回
			Map<String, Object> original_reply = new HashMap<String, Object>();
			original_reply.put("gwMsgId", msg_submit_resp.getStrMsgID());
			if (msg_submit_resp.getStatus() == 0) {
				original_reply.put("ansStat", "Succ");
			}
			else {
				original_reply.put("ansStat", "Fail");
			}
			
			original_reply.put("dataType","MA");
			original_reply.put("answerType", "originalAnswer");
			original_reply.put("eventType","rcvData");
			original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
			// The raw answer event is sent even when no original message can be found below.
			m_handler.onEvent(original_reply);
		
			String source_info = null;
			// remove makes each sequence resolve once. A repeated response for the same sequence
			// only produces the raw answer event.
			source_info = m_sequence_2_msg_id_map.remove(String.valueOf(sequence_id));
													   
			if (source_info == null || "".equals(source_info)) {
				// 未找到相应原始消息的上级标识，结束本应答的处理
				return false;
			}
			
			
			// The stored value is semicolon-separated. Example: "svcA;m42;x;3" gives accSvcId
			// svcA, msgId m42 and feeCount 3. "svcA;m42" gives no feeCount, and fewer than two
			// fields produces no reply.
			String[] source_split = source_info.split(";");
			// 以 ; 分隔
			if (source_split == null || source_split.length < 2) {
				return false;
			}
			
			// 包装成回复对象，交由 m_handler 处理
			Map<String, Object>  message_reply = new HashMap<String, Object>();
			String source_name 		= source_split[0];
			String source_msg_id 	= source_split[1];
			String source_msg_feeCount 	= source_split.length > 3 ? source_split[3] : null;     //消息条数
			
			String dest_msg_id = msg_submit_resp.getStrMsgID();
			
			message_reply.put("accSvcId", source_name);
			message_reply.put("msgId", source_msg_id);
			message_reply.put("gwMsgId", dest_msg_id);
			//增加接收的应答中也增加计费条数
			if(source_msg_feeCount!=null&&!"".equals(source_msg_feeCount))
				message_reply.put("feeCount", source_msg_feeCount);
			if (msg_submit_resp.getStatus() == 0) {
				message_reply.put("ansStat", "Succ");
			} 
			else {
				message_reply.put("ansStat", "Fail");
				// The numeric status is turned into text to look up a failure reason for the DX
				// operator.
				message_reply.put("failReason", FailReasonUtil.getFailReasonByAnswerErrorCode("" + msg_submit_resp.getStatus(), FailReasonUtil.Operator.DX));
				LogUtils.info(m_connector_caption + "网关返回失败应答，错误原因：" + msg_submit_resp.getStatus());
			}
			
			message_reply.put("dataType","MA");
			message_reply.put("eventType","rcvData");
			message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
			m_handler.onEvent(message_reply);
			return true;
		} 
		else if (msg_packet instanceof MsgActiveTest) {
			MsgActiveTest msg_active_test = (MsgActiveTest) msg_packet;
			// 回复连接测试。本处不记录日志，以免发生磁盘 IO 影响系统效率
			MsgActiveTestResp msg_active_test_resp = new MsgActiveTestResp();
			// The reply echoes the gateway's sequence id so that the gateway can match it.
			msg_active_test_resp.setSequence_Id(msg_active_test.getSequence_Id());
			sendMsgPacket(msg_active_test_resp);
			return true;
		}
		else if (msg_packet instanceof MsgActiveTestResp) {
			// A heartbeat reply needs nothing further once it has been read.
			return true;
		}
		return false;
	}
	
	// 每隔30秒发送存活测试信息
	class SMGPActiveTestThread extends SpyedThread {
		
		public SMGPActiveTestThread() {
			setThreadName("SMGP心跳检测线程");
			setThreadDesc("SMGPClient插件中，每隔30秒向网关发送心跳检测包，以维持与网关的长连接");
		}
		
		public void run() {
			m_is_exited	= false;
			
			// Each cycle sleeps first and then sends. An interrupt during the sleep ends the
			// thread at once.
			while (!m_exit_flag) {
				idle();
				
				try{
					Thread.sleep(30 * 1000);
				}
				catch (Exception e) {
					break;
				}
				
				busy();	
				
				try {
					MsgActiveTest active_test = new MsgActiveTest();
					active_test.setSequence_Id(MsgUtils.getSeq());
					
					// A send error is logged and the loop goes on. While no socket is published,
					// the send returns false without writing anything.
					sendMsgPacket(active_test);
				}
				catch (Exception e) {
					LogUtils.warn(e);
				}
			}
			
			m_is_exited	= true;
		}
		
		public void exitBlocking() {
			// Sets both flags and interrupts without waiting for run to finish.
			m_is_exited	= true;
			m_exit_flag	= true;
			interrupt();
		}
	}
}
