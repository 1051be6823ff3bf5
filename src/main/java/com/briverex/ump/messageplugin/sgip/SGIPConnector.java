/*
 * Links an SP platform to an SGIP gateway in both directions. Outbound, sendMsgPacket calls login
 * when not connected; login opens a socket, sends a bind and reads the answer, then starts
 * SubmitThread. The submits are then written on that socket, held back while the sliding-window
 * map is full, and SubmitThread reads the responses and passes them to handleMsgPacket. Inbound,
 * start runs DeliverServiceThread, which listens on the service port and gives each gateway
 * connection its own DeliverThread, whose packets also go to handleMsgPacket. Every result reaches
 * the platform as a map passed to the handler's onEvent, and m_is_connected, shared by login and
 * SubmitThread, decides when the next send logs in again.
 */
package com.briverex.ump.messageplugin.sgip;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgBind;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgBindResp;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgDeliver;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgDeliverResp;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgPacket;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgReport;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgReportResp;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgSubmit;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgSubmitResp;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgUnbindResp;
import com.ws.commons.utils.FailReasonUtil;
import com.ws.commons.utils.SpyedThread;
import com.ws.log.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * SGIP客户端插件与网关的交互逻辑
 */
public class SGIPConnector {
	
	/**
	 * Gives the gateway address and port, SP credentials, service port, service code and window
	 * settings; read on each login and in building events.
	 */
	SGIPClientConfig m_sgip_client_config;
	
	private Socket m_submit_socket; 	// 短信提交socket
	SubmitThread m_submit_thread;		// 发送线程
	
	DeliverServiceThread m_deliver_service_thread; 			// 网关上行请求监听
	ArrayList<DeliverThread> m_deliver_thread_list = new ArrayList();	// 网关上行消息处理线程列表
	
	/**
	 * Shared with the caller and locked on itself here; maps the "seq1|seq2|seq3" key of a submit
	 * to a ';'-separated source string, and handleMsgPacket removes the entry when that submit's
	 * response arrives.
	 */
	Hashtable m_sequence_2_msg_id_map;	// 消息到ID的映射
	
	
	/**
	 * Written by login and by SubmitThread when its connection ends; while false, sendMsgPacket
	 * calls login before sending.
	 */
	private boolean m_is_connected = false;	// 是否已经连接网关
	
	/**
	 * Set false by each failed login; with m_smg_normal_check_time, which login stamps as it
	 * begins, it lets isSMGNormal report trouble for 30 seconds after a failed attempt.
	 */
	private boolean  m_is_smg_normal=true; 	//网关是否工作正常
	private Date m_smg_normal_check_time=new Date();  //网关不正常检测时间
	
	boolean m_connect_fail_reminded = false;
	
	/**
	 * The constructor replaces this default with the configured size; zero or less turns window
	 * control off in sendMsgPacket.
	 */
	public int msg_sliding_window_size = 16; 	//sgip消息滑动窗口大小
	/**
	 * Entries leave when the matching MsgSubmitResp arrives or when sendMsgPacket evicts one older
	 * than the configured timeout; every access locks the map itself.
	 */
	public Hashtable <String,Long>m_connector_sequence_map ;//存放已提交消息key：SUBMIT三字段+值：系统时间
	/**
	 * Time of the last window log line; sendMsgPacket logs only when 10 s have passed since it,
	 * then resets it.
	 */
	private long waiting_reply_start_time = System.currentTimeMillis();
	
	private IComunicationService m_handler = null;	// 消息事件句柄

	/**
	 * The id map is kept by reference, so entries the caller adds later are found when responses
	 * arrive.
	 */
	public SGIPConnector(IComunicationService handler, Hashtable sequence_2_msg_id_map, SGIPClientConfig sgip_client_config) {
		m_handler = handler;
		
		m_sequence_2_msg_id_map = sequence_2_msg_id_map;
		
		m_sgip_client_config = sgip_client_config;
		m_connector_sequence_map = new Hashtable <String,Long>();
		msg_sliding_window_size = m_sgip_client_config.getMsg_sliding_window_size();
	}
	
	public boolean isConnected() {
		return m_is_connected;
	}
	
	/**
	 * While the flag is false, returns true again once more than 30000 ms have passed since the
	 * last login began: a login failing at 0 s gives false at 20 s and true at 31 s.
	 */
	public boolean isSMGNormal(){
		if(m_is_smg_normal) return true;
		Date now_date=new Date();
		if(now_date.getTime()-m_smg_normal_check_time.getTime()>30000){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	/**
	 * Only opens the inbound side; the submit connection is made by the first sendMsgPacket.
	 */
	public void start() {
		m_deliver_service_thread = new DeliverServiceThread();
		m_deliver_service_thread.start();
	}
	
	/**
	 * Only ends the submit thread; once its run clears m_is_connected, the next sendMsgPacket logs
	 * in again and starts a new one.
	 */
	public void restartSubmitService(){
		if (m_submit_thread != null) {
			m_submit_thread.exit();
		}
	}
	
	/**
	 * Replaces the listener at once with a new DeliverServiceThread; DeliverThreads already
	 * running are left alone.
	 */
	public void restartDeliverService(){
		if (m_deliver_service_thread != null) {
			m_deliver_service_thread.exit();
		}
		m_deliver_service_thread = new DeliverServiceThread();
		m_deliver_service_thread.start();
	}
	
	public void stop() {
		// 关闭提交的socket
		try {
			// Any exception, including a null socket before the first login, is ignored so the
			// threads below are still stopped.
			m_submit_socket.close();
		} catch (Exception e) {
		}

		// 退出提交线程
		if (m_submit_thread != null) {
			m_submit_thread.exit();
		}

		// 退出上行消息监听线程
		if (m_deliver_service_thread != null) {
			m_deliver_service_thread.exit();
		}

		// 退出上行消息分析线程 (a copy: each thread removes itself from the list as it ends)
		for (DeliverThread deliver_thread : new ArrayList<DeliverThread>(m_deliver_thread_list)) {
			deliver_thread.exit();
		}
	}
	
	/**
	 * 发送请求
	 * @param msg_packet
	 * @throws IOException 
	 */
	public synchronized boolean sendMsgPacket(MsgPacket msg_packet) throws IOException {
		// 登录网关
		if (!isConnected() && !login())
			return false;
		
		// 发送请求
		synchronized (m_submit_socket) {
			// With the window on, msg_packet must be a MsgSubmit, because its three sequence
			// fields form the key that the matching MsgSubmitResp removes in handleMsgPacket. The
			// loop keeps this object's lock and the socket lock while it polls every 10 ms, so
			// other senders wait until a slot frees.
			if(msg_sliding_window_size  > 0 ){
			//系统滑动窗口控制，查看滑动窗口map中的消息数量是否超过了阈值
				while(true){
						synchronized(m_connector_sequence_map){
						    // The slot is taken before the write, so the response cannot arrive
						    // before its key exists.
						    if(m_connector_sequence_map.size() < msg_sliding_window_size){
						    	String sequence = String.valueOf(((MsgSubmit)msg_packet).getSequence1())+ '|' +
						    	                  String.valueOf(((MsgSubmit)msg_packet).getSequence2())+ '|' +
						    	                  String.valueOf(((MsgSubmit)msg_packet).getSequence3());
						          m_connector_sequence_map.put(sequence, System.currentTimeMillis());
						          long waiting_reply_end_time = System.currentTimeMillis();
						          if((waiting_reply_end_time - waiting_reply_start_time) >= 1000*10)
						          {
						        	  LogUtils.info("插件名称:"+m_sgip_client_config.getConfigFileName() +"--当前消息SPNumber:"+((MsgSubmit)msg_packet).getSPNumber() +"--发送消息,SGIP客户端滑动窗口,大小:"+m_connector_sequence_map.size());
						        	  waiting_reply_start_time = System.currentTimeMillis();
						          }
						          msg_packet.writeTo(m_submit_socket.getOutputStream(), msg_packet);
						          break;
						    }else{
						    		long waiting_reply_end_time = System.currentTimeMillis();
							        if((waiting_reply_end_time - waiting_reply_start_time) >= 1000*10)
							        {
							        		LogUtils.info("插件名称:"+m_sgip_client_config.getConfigFileName() +"--当前消息SPNumber:"+((MsgSubmit)msg_packet).getSPNumber() +"--发送消息,SGIP客户端滑动窗口已满,大小:"+msg_sliding_window_size );
							        		waiting_reply_start_time = System.currentTimeMillis();
							        }
						    	  // Window full: evict at most one entry older than the timeout
						    	  // per pass; with a timeout of 30, a key stored 31000 ms ago is
						    	  // removed. Breaking right after the remove keeps the iterator
						    	  // from advancing over the changed map.
						    	  Iterator <String>it = m_connector_sequence_map.keySet().iterator();
						    	  long new_waiting_reply_start_time = System.currentTimeMillis();
						    	  while(it.hasNext()){
						    		  String key = it.next();
						    		  Long time = m_connector_sequence_map.get(key);
						    		  //判断消息是否超时
						    		   if(time<new_waiting_reply_start_time - m_sgip_client_config.getMsg_sliding_window_timeout()*1000 ){
						    			   //删除超时的数据
						    			   m_connector_sequence_map.remove(key);
						    			   break;
						    		   } 
						           }
							}
						}
						//暂停10毫秒
						try {
							// Sleeps outside the map lock so SubmitThread can remove answered keys
							// meanwhile.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
			}else{
				// Window off: the packet is written at once and not tracked.
				msg_packet.writeTo(m_submit_socket.getOutputStream(), msg_packet);
			}
			
		}
		return true;
	}
	
	/**
	 * 发送消息
	 * @param socket
	 * @param msg_packet
	 * @throws IOException 
	 */
	public boolean sendMsgPacket(Socket socket, MsgPacket msg_packet) throws IOException {
		// A reply on the submit socket takes the same lock as sendMsgPacket, so two packets are
		// not written into each other.
		synchronized (socket) {
			msg_packet.writeTo(socket.getOutputStream(), msg_packet);
		}
		return true;
	}

	/**
	 * 登录网关
	 */
	protected synchronized boolean login() throws IOException {
		// Synchronized on the connector, the lock sendMsgPacket also holds, so concurrent senders
		// cause only one login.
		if (this.m_is_connected)
			return true;
		
		LogUtils.info("登录网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + ", 连接中...");
		m_smg_normal_check_time=new Date();	// a failed bind holds sends back for 30 s from here

		try {
			// A null m_submit_socket below is how a failed connect is detected; it depends on the
			// field having been set to null when the previous connection ended.
			m_submit_socket = new Socket(m_sgip_client_config.getSMGAddress(), m_sgip_client_config.getSMGPort());
			// Reads on this socket block at most 120 s before the socket raises a timeout.
			m_submit_socket.setSoTimeout(120000);
			m_submit_socket.setReceiveBufferSize(350000);
			m_submit_socket.setSendBufferSize(350000);
		}
		catch(UnknownHostException e) {
			LogUtils.info("登录网关无法确定主机的IP地址" + m_sgip_client_config.getSMGAddress());
		}
		catch (IOException e) {
			LogUtils.info("连接网关异常");
		}
		
		// 连接失败
		if (m_submit_socket == null) {
			m_is_connected = false;
			m_is_smg_normal=false;
			if (!m_connect_fail_reminded) {
				LogUtils.error("登录网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + "失败！！！");
				m_connect_fail_reminded = true;
			}
			else {
				LogUtils.error("登录网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + "失败！！！");
			}
			return false;
		}
		
		// 开始鉴权
		MsgBind msg_bind = new MsgBind();
		// The bind is written and its answer read here, before SubmitThread starts, so that thread
		// never reads the MsgBindResp.
		msg_bind.setSequence(String.valueOf(m_sgip_client_config.getNodeID()) + m_sgip_client_config.getSPCorpID());
		msg_bind.setLoginName(m_sgip_client_config.getSPUserName());
		msg_bind.setLoginPassword(m_sgip_client_config.getSPPassword());
		msg_bind.writeTo(m_submit_socket.getOutputStream());
		
		MsgPacket msg_packet = MsgPacket.buildFrom(m_submit_socket.getInputStream());
		// No packet or any other type counts as a failed bind; the socket is closed and nulled so
		// the next login starts from scratch.
		if (msg_packet == null || !(msg_packet instanceof MsgBindResp)) {
			m_is_connected = false;
			m_is_smg_normal=false;
			if (!m_connect_fail_reminded) {
				LogUtils.error("登录网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + "鉴权失败！！！");
				m_connect_fail_reminded = true;
			}
			else {
				LogUtils.error("登录网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + "鉴权失败！！！");
			}
			if (m_submit_socket != null){
				m_submit_socket.close();
				m_submit_socket = null;
			}
			return false;
		}
		MsgBindResp msg_login_resp = (MsgBindResp)msg_packet;
		// Result 0 means accepted; only then is the connection marked up and a SubmitThread
		// started on this socket.
		if (msg_login_resp.getResult() == 0) {
			m_is_connected = true;
			m_is_smg_normal=true;
			m_submit_thread = new SubmitThread();
			m_submit_thread.start();
			
			LogUtils.info("登录网关成功!");
			m_connect_fail_reminded = false;
			return true;
		}
		else {
			m_is_connected = false;
			m_is_smg_normal=false;
			if (!m_connect_fail_reminded) {
				LogUtils.error("登录网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + "返回值：" + msg_login_resp.getResult() + "鉴权失败！！！");
				m_connect_fail_reminded = true;
			}
			else {
				LogUtils.error("登录网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + "返回值：" + msg_login_resp.getResult() + "鉴权失败！！！");
			}
			
			if (m_submit_socket != null){
				m_submit_socket.close();
				m_submit_socket = null;
			}
			return false;
		}
	}
	
	/**
	 * 提交短信线程（发送短信、并接收来自网关的应答）
	 */
	class SubmitThread extends SpyedThread {
		public SubmitThread() {
			setThreadName("SGIP短信发送线程");
			setThreadDesc("SGIPClient插件中，向网关提交短信，并接收来自网关的应答");
		}
	
		/**
		 * Reads packets from the submit socket until buildFrom returns null, an exception occurs
		 * or the exit flag is set, handing each to handleMsgPacket.
		 */
		public void run() {
			m_is_exited = false;
			
			try {
				DataInputStream socket_dis = new DataInputStream(m_submit_socket.getInputStream());
				while (!m_exit_flag) {
					idle();
					MsgPacket msg_packet = MsgPacket.buildFrom(socket_dis);
					busy();
					
					// 如果是无效数据，则关闭连接
					if (msg_packet == null) {
						break;
					}
					
					handleMsgPacket(m_submit_socket, msg_packet);
				}
			}
			catch (Exception e) {
				LogUtils.warn(e);
			}
			
			LogUtils.info("与网关" + m_sgip_client_config.getSMGAddress() + ":" + m_sgip_client_config.getSMGPort() + "断开连接");
			if (m_submit_socket != null) {
				try {
					m_submit_socket.close();
				} catch (Exception e2) {
					LogUtils.warn(e2);
				}
			}
			
			// Clearing these makes the next sendMsgPacket call login, which opens a new socket and
			// starts a new SubmitThread.
			m_is_connected = false;
			
			m_submit_thread = null;
			m_submit_socket = null;
			
			m_is_exited = true;
		}
		
		/**
		 * Closing the socket makes a read blocked in run fail, so the thread can end while waiting
		 * on the gateway.
		 */
		public void exitBlocking() {
			if (m_submit_socket != null){
				try {
					m_submit_socket.close();
				} catch (Exception e) {
				}
			}
			
			interrupt();
		}
	}
	
	/**
	 * 上行消息监听线程
	 */
	class DeliverServiceThread extends SpyedThread {
		/**
		 * Kept in a field so exitBlocking, run from another thread, can close it and break a
		 * blocked accept.
		 */
		ServerSocket m_service_socket;
		
		public DeliverServiceThread() {
			setThreadName("SGIP上行服务监听线程");
			setThreadDesc("SGIPClient插件中，接收来自网关的上行提交连接，并生成对应的上行服务线程进行处理");
		}
	
		public void run() {
			m_is_exited = false;
			
			while (! m_exit_flag) {
				
				LogUtils.info("建立" + m_sgip_client_config.getServicePort() + "服务端口...");
				try {
					// Rebuilt on each outer pass; if it fails, the thread sleeps 30 s and retries
					// until told to exit.
					m_service_socket = new ServerSocket(m_sgip_client_config.getServicePort());
					LogUtils.info( String.valueOf(m_sgip_client_config.getServicePort()) + " 服务端口建立成功！");
				} catch (Exception e1) {
					LogUtils.error( String.valueOf(m_sgip_client_config.getServicePort()) + " 服务端口建立失败！！！");
					m_service_socket = null;
				}
				
				// 如果失败了，过一会就重新再来
				if (m_service_socket == null) {
					idle();
					try {
						Thread.sleep(30000);
					} catch (Exception e) {
					}
					busy();
					continue;
				}
				
				// 成功了，执行循环
				while (! m_exit_flag) {
					// Exceptions are swallowed; after exitBlocking closes the server socket,
					// accept throws and the loop checks m_exit_flag again.
					try {
						Socket socket;
						
						idle();
						socket = m_service_socket.accept();
						busy();
						
						// A read that waits 60 s on this connection raises a timeout on the
						// socket.
						socket.setSoTimeout(60000);
						DeliverThread thread = new DeliverThread(socket);
						thread.start();
					}
					catch (Exception e) {
					}
				}
			}
			
			try {
				m_service_socket.close();
			} catch (Exception e1) {
				LogUtils.warn(e1);
			}
			
			m_is_exited = true;
		}
		
		public void exitBlocking() {
			if (m_service_socket != null){
				try {
					m_service_socket.close();
				} catch (Exception e1) {
					LogUtils.warn(e1);
				}
			}
			
			interrupt();
		}
	}
	
	/**
	 * 上行服务线程
	 */
	class DeliverThread extends SpyedThread {
		Socket m_socket;
		boolean m_bound = false;
		
		public DeliverThread(Socket socket) {
			setThreadName("SGIP上行服务线程");
			setThreadDesc("SGIPClient插件中，接收来自网关的上行短信/状态报告");
			
			m_socket = socket;
		}
	
		public void run() {
			// Registers itself so stop can end it; it removes itself again as run ends.
			m_deliver_thread_list.add(this);
			
			LogUtils.info("网关成功登陆平台");
			m_is_exited = false;
			
			try {
				InputStream is = m_socket.getInputStream();
				while (! m_exit_flag) {
					idle();
					MsgPacket msg_packet = MsgPacket.buildFrom(is);
					busy();
					
					// 如果是无效数据，则关闭连接
					if (msg_packet == null) {
						break;
					}
					
					// only a link whose bind was accepted may deliver
					if (msg_packet instanceof MsgBind)
						m_bound = handleMsgPacket(m_socket, msg_packet);
					else if (m_bound)
						handleMsgPacket(m_socket, msg_packet);
					// The first packet must be a bind with matching credentials; any other first
					// packet, or a rejected bind, closes the connection. A later bind is checked
					// again and can end the link too.
					if (!m_bound)
						break;
				}
				m_socket.close();
			}
			catch (Exception e) {
				LogUtils.warn(e);
			}
			
			LogUtils.info("网关断开与平台的连接");
			m_is_exited = true;
			m_deliver_thread_list.remove(this);
		}
		
		public void exitBlocking() {
			if (m_socket != null) {
				try {
					m_socket.close();
				} catch (Exception e) {
					LogUtils.warn(e);
				}
			}
			
			interrupt();
		}
	}
	
	/**
	 * Handles one gateway packet by type and turns it into platform events. SubmitThread calls it
	 * for submit responses and DeliverThread for binds, delivers and reports. The return value
	 * matters only for MsgBind, where DeliverThread keeps it as its bound flag; types not listed
	 * return false.
	 */
	public boolean handleMsgPacket(Socket socket, MsgPacket msg_packet)  throws IOException {
		// 网关发来的上行消息
		if (msg_packet instanceof MsgDeliver) {
			MsgDeliver message_deliver = (MsgDeliver)msg_packet;
			MsgDeliverResp message_deliver_resp;
			
			// The gateway is answered with result 0 before the message is forwarded to the
			// platform.
			message_deliver_resp = new MsgDeliverResp();
			message_deliver_resp.setSequence1(message_deliver.getSequence1());
			message_deliver_resp.setSequence2(message_deliver.getSequence2());
			message_deliver_resp.setSequence3(message_deliver.getSequence3());
			message_deliver_resp.setResult((byte)0);

			// 发送回应
			sendMsgPacket(socket,message_deliver_resp);
			
			// 将上行消息传递给平台
			Map <String, Object> message = new HashMap();
			
			String user_number = message_deliver.getUserNumber();
			// Strips a country prefix: "8613912345678" becomes "13912345678". A "+86" number does
			// not start with "86", so the second branch handles it.
			if (user_number.startsWith("86"))
				user_number = user_number.substring(2);
			else if (user_number.startsWith("+86"))
				user_number = user_number.substring(3);
			message.put("mobile", user_number);//手机号码
			message.put("msgId", UUID.randomUUID().toString());//UMP系统的主键ID
			// Three sequence fields joined by '|', e.g. 3001|1015|7; the same form keys the window
			// map and m_sequence_2_msg_id_map.
			message.put("gwMsgId", String.valueOf(message_deliver.getSequence1()) + '|' +
                                   String.valueOf(message_deliver.getSequence2()) + '|' +
                                   String.valueOf(message_deliver.getSequence3()));//流水号
			String full_service_code = message_deliver.getSPNumber();
			String sp_service_code = m_sgip_client_config.getSPServiceCode();
			
			// The tail number is what follows the configured SP service code, e.g. "106551234"
			// with code "10655" gives "1234"; otherwise the whole number, possibly null, is sent.
			if (full_service_code != null && sp_service_code != null && full_service_code.startsWith(sp_service_code)) {
				message.put("tailNo", full_service_code.substring(sp_service_code.length()));//尾号
			}
			else {
				message.put("tailNo", full_service_code);//尾号
			}
			message.put("msgContent", message_deliver.getMessageContent());//内容
			message.put("dataType", "MO");//上下行类型
			message.put("eventType", "rcvData");
			message.put("msgRcvTime", String.valueOf(System.currentTimeMillis()));//消息接收时间
			
			m_handler.onEvent(message);

			return true;
		}
		else if (msg_packet instanceof MsgSubmitResp) {
			// 网关返回的原始应答
			MsgSubmitResp msg_submit_resp = (MsgSubmitResp)msg_packet;
			String sequence = String.valueOf(msg_submit_resp.getSequence1())	+ '|' +
					          String.valueOf(msg_submit_resp.getSequence2())    + '|' +
					          String.valueOf(msg_submit_resp.getSequence3()) ;	
			// Frees this submit's window slot so a sender waiting in sendMsgPacket can go on.
			if(msg_sliding_window_size  > 0){
			synchronized(m_connector_sequence_map){
				 m_connector_sequence_map.remove(sequence);
			}
		}
		// An "originalAnswer" event goes out for every submit response, even when no source entry
		// is found below.
		Map <String, Object> original_reply = new HashMap();
		original_reply.put("gwMsgId", sequence);//流水号
		if (msg_submit_resp.getResult() == 0) {
			original_reply.put("ansStat", "Succ");//应答状态
		} else {
			original_reply.put("ansStat", "Fail");//应答状态
		}
		
		original_reply.put("dataType", "MA");//上下行类型
		original_reply.put("answerType", "originalAnswer");
		original_reply.put("eventType", "rcvData");
		original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));//应答接收时间
		
		m_handler.onEvent(original_reply);
		
		// 取得此消息流水号对应的消息ID
		String source_info = null;
		synchronized (m_sequence_2_msg_id_map) {
			// The entry is removed, so a second response with the same sequence finds nothing and
			// returns false.
			source_info = (String)m_sequence_2_msg_id_map.remove(sequence);
		}
		if (source_info == null || "".equals(source_info)) 
			return false;
		
		// 将网关发来的提交响应传递给平台
		String [] source_split = source_info.split(";");
		// The source is "name;msgId;third;feeCount" with feeCount optional; e.g. "acct;42;x;2"
		// gives accSvcId acct, msgId 42 and feeCount 2. The third part is required but not read
		// here.
		if (source_split == null || source_split.length < 3) 
			return false;

		Map <String, Object> message_reply = new HashMap();
		
		String source_name=source_split[0];
		String source_msg_id=source_split[1];
		// 计费条数为可选项
		String source_msg_feeCount=source_split.length > 3 ? source_split[3] : null;
		message_reply.put("accSvcId", source_name);//服务账号标识
		message_reply.put("msgId", source_msg_id);//UMP系统的主键ID
		message_reply.put("gwMsgId", sequence);//流水号
		
		if (source_msg_feeCount != null && !"".equals(source_msg_feeCount)) {
			//应答计费条数
			message_reply.put("feeCount", source_msg_feeCount);
		}
		
		if (msg_submit_resp.getResult() == 0) {
			message_reply.put("ansStat", "Succ");//应答状态
		} else {
			message_reply.put("ansStat", "Fail");//应答状态
			//失败原因
			message_reply.put("failReason", FailReasonUtil.getFailReasonByAnswerErrorCode(msg_submit_resp.getResult()+"", FailReasonUtil.Operator.LT));//应答失败原因
			LogUtils.info("网关返回失败应答，错误原因：" + msg_submit_resp.getResult());
		}
		
		message_reply.put("dataType", "MA");//上下行类型
		message_reply.put("eventType", "rcvData");
		message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));//应答接收时间
		
				
		m_handler.onEvent(message_reply);
		
		return true;
		} else if (msg_packet instanceof MsgReport) {
			MsgReport message_report = (MsgReport)msg_packet;
			MsgReportResp message_report_resp;
			
			// 应答状态报告
			message_report_resp = new MsgReportResp();
			// Acknowledged with result 0 before the report's state is examined.
			message_report_resp.setSequence1(message_report.getSequence1());
			message_report_resp.setSequence2(message_report.getSequence2());
			message_report_resp.setSequence3(message_report.getSequence3());
			message_report_resp.setResult((byte)0);
			message_report_resp.setReserve("");

			// 发送回应
			sendMsgPacket(socket,message_report_resp);
			
			//将状态传递给平台
			String sequence = String.valueOf(message_report.getSubmitSequence1()) + '|' +
					          String.valueOf(message_report.getSubmitSequence2()) + '|' +
					          String.valueOf(message_report.getSubmitSequence3());
			
			// The report carries the submit's sequence fields, so gwMsgId equals the key used for
			// that submit's response.
			Map <String, Object> u_message_report = new HashMap();
			u_message_report.put("gwMsgId",sequence);
			
			String user_number = message_report.getUserNumber();
			if (user_number.startsWith("86"))
				user_number = user_number.substring(2);
			else if (user_number.startsWith("+86"))
				user_number = user_number.substring(3);
			
			u_message_report.put("mobile", user_number);
			u_message_report.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));//状态报告接收时间
			// State 0 becomes a success event and state 2 a failure with a reason from the error
			// code; any other state is acknowledged but yields no event.
			if (message_report.getState() == 0) {
				u_message_report.put("rptStat", "Succ");//状态报告结果
				u_message_report.put("dataType", "RPT");//上下行类型
				u_message_report.put("eventType", "rcvData");
				
				m_handler.onEvent(u_message_report);
			} else if (message_report.getState() == 2) {
				u_message_report.put("rptStat", "Fail");//状态报告结果
				//状态报告失败原因
				u_message_report.put("failReason", FailReasonUtil.getFailReasonByReportErrorCode(message_report.getErrorCode() + "", FailReasonUtil.Operator.LT));
				u_message_report.put("dataType", "RPT");//上下行类型
				u_message_report.put("eventType", "rcvData");
				
				m_handler.onEvent(u_message_report);
			}
			
			return true;
		}
		else if (msg_packet instanceof MsgBind) {
			// 网关发来的鉴权请求，校验登录名和口令后应答
			MsgBind msg_bind = (MsgBind)msg_packet;
			// Accepts only when both the login name and the password equal the configured SP
			// credentials; result 0 accepts, 1 rejects, and the boolean goes back to
			// DeliverThread.
			boolean accepted = m_sgip_client_config.getSPUserName().equals(msg_bind.getLoginName())
					&& m_sgip_client_config.getSPPassword().equals(msg_bind.getLoginPassword());
			MsgBindResp msg_bind_resp = new MsgBindResp();
			msg_bind_resp.setSequence1(msg_bind.getSequence1());
			msg_bind_resp.setSequence2(msg_bind.getSequence2());
			msg_bind_resp.setSequence3(msg_bind.getSequence3());
			msg_bind_resp.setResult((byte)(accepted ? 0 : 1));
			sendMsgPacket(socket,msg_bind_resp);

			return accepted;
		} else if (msg_packet instanceof MsgUnbindResp) {
			// 网关发来的解绑应答，无需处理
			return true;
		}
		
		return false;
	}
}
