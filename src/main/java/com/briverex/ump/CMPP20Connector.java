/*
 * Maintains one CMPP connection to the SMS gateway on its own thread. run connects, logs in, then
 * reads packets in a loop and passes each to handleMsgPacket until the stream fails or exit is
 * requested, retrying after a 30-second pause. handleMsgPacket acknowledges deliveries, turns
 * uplink messages, status reports and submit responses into string-keyed maps for the
 * communication handler, and answers heartbeats. An inner heartbeat thread, started after each
 * successful login, sends an active test every 30 seconds through sendMsgPacket, which serializes
 * writes by locking the socket. Connection changes are reported to the owning client through
 * onConnectorStatusChanged.
 */
package com.briverex.ump;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.cmpp20.MsgActiveTest;
import com.briverex.ump.cmpp20.MsgActiveTestResp;
import com.briverex.ump.cmpp20.MsgDeliver;
import com.briverex.ump.cmpp20.MsgDeliverResp;
import com.briverex.ump.cmpp20.MsgLogin;
import com.briverex.ump.cmpp20.MsgLoginResp;
import com.briverex.ump.cmpp20.MsgPacket;
import com.briverex.ump.cmpp20.MsgSubmitResp;
import com.briverex.ump.cmpp20.MsgUtils;
import com.briverex.ump.molsm.MOLSMProcessor;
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

public class CMPP20Connector extends SpyedThread
{
	/**
	 * Prefix for this connector's log messages, so several connectors can be told apart in the
	 * log.
	 */
	String m_connector_caption = "";	
	CMPP20Client m_cmpp_client;
	/**
	 * The sequence-to-source map is passed in and read on submit responses, while the
	 * per-connection sequence map is created here and cleared at every login. The window size is
	 * read once, so later config changes do not reach this connector.
	 */
	public CMPP20Connector(IComunicationService handler, String connector_caption, CMPP20Client cmpp_client,
			Hashtable sequence_2_msg_id_map, CMPP20ClientConfig cmpp_client_config, MOLSMProcessor lsm_processor)
	{
		//set thread name()
		this.setThreadName("CMPP连接处理线程");
		this.setThreadDesc("CMPPClient插件中，向网关提交短信，并接收来自网关的应答/上行短信/状态报告");
		
		m_handler = handler;
		m_connector_caption=connector_caption;
		m_cmpp_client = cmpp_client;
		m_sequence_2_msg_id_map = sequence_2_msg_id_map;
		m_cmpp_client_config = cmpp_client_config;
		m_lsm_processor = lsm_processor;
		m_connector_sequence_map=new Hashtable<Integer, Long>();
		msg_sliding_window_size=cmpp_client_config.getMsg_sliding_window_size();
		
	}
	
	CMPP20ClientConfig m_cmpp_client_config;
	/**
	 * Set only after a successful login and reset to null after each disconnect; sendMsgPacket
	 * treats null as not connected, and both threads lock on it for writes.
	 */
	private Socket m_socket;
	private boolean m_is_connected=false;
	public boolean isConnected()
	{
		return m_is_connected;
	}
	
	/*当前连接是否已经启动连接，满足至少启动过一次连接的状态*/
	boolean m_connect_try_flag = false;
	public boolean getConnectTryFlag()
	{
		return m_connect_try_flag;
	}
	/*主动测试线程(CMPP协议的要求)*/
	CMPPActiveTestThread m_active_test_thread=null; 
	
	/*用于反向查找，根据发送的顺序号取出MessageID（SMS StatusReport 中的msg id）*/
	private Hashtable<Integer, String> m_sequence_2_msg_id_map;	
	/*MO LSM 消息*/
	private MOLSMProcessor m_lsm_processor;
	
	/**
	 * Locked by handleMsgPacket when removing acknowledged sequence ids, which happens only when
	 * the sliding window size is positive.
	 */
	public Hashtable<Integer, Long> m_connector_sequence_map;
	int msg_sliding_window_size=0;
	/*发送消息包*/
	public boolean sendMsgPacket(MsgPacket msg_packet) throws IOException
	{
		// Returns false instead of throwing when no logged-in link exists, for example between a
		// disconnect and the next login.
		if(m_socket == null) return false;
		
		// Locking the socket keeps a heartbeat written by the test thread from interleaving its
		// bytes with acknowledgements written by the reader thread.
		synchronized(m_socket)
		{
			msg_packet.writeTo(m_socket.getOutputStream(), msg_packet);
		}
		return true;
	}
	/* 网关登录，用CMPP协议
	 * 登录成功 true 登录失败 false */
	private boolean login(Socket socket) throws IOException
	{
		// Sends the login request and reads exactly one packet; anything other than a login
		// response with status 0 counts as failure. The read uses the infinite timeout set in run,
		// since the 120-second limit is applied only after login succeeds.
		if(socket == null) return false;
		
		MsgLogin msg_login = new MsgLogin();
		msg_login.setSequence_Id(MsgUtils.getSeq());
		msg_login.setSource_Addr(m_cmpp_client_config.getSPCorpID());
		msg_login.setPassword(m_cmpp_client_config.getSPPassword());
		msg_login.setVersion((byte)0x20);
		// The MMDDHHMMSS string is parsed as an int; the largest value, e.g. 1231235959, still
		// fits below Integer.MAX_VALUE.
		msg_login.setTimestamp(Integer.parseInt(MsgUtils.getMMDDHHMMSS()));

		msg_login.writeTo(socket.getOutputStream());		
		DataInputStream dis = new DataInputStream(socket.getInputStream());
		
		MsgPacket msg_packet = MsgPacket.buildFrom(dis);
		if(msg_packet != null && msg_packet instanceof MsgLoginResp)
		{
			MsgLoginResp msg_login_resp = (MsgLoginResp)msg_packet;
			if(msg_login_resp.getStatus() == 0)
			{					
				return true;
			}
		}
		
		return false;
	}

	/*重新启动这个线程*/
	public void restart()
	{
		exit();
		start();
	}		
	
	/**
	 * Reset after each successful login; both branches that test it log the same error, so it only
	 * records whether a failure has been logged since the last success.
	 */
	private boolean m_connect_fail_reminded = false;
	@Override
	public void run()
	{
		m_is_exited = false;
		m_connect_try_flag = false;
		
		// Each pass of this loop is one connection attempt; every failure path sets
		// m_connect_try_flag, notifies the client and waits 30 seconds before the next pass.
		while(! m_exit_flag)
		{	
			LogUtils.info(m_connector_caption+"登录网关"+m_cmpp_client_config.getSMGAddress()+":"+m_cmpp_client_config.getSMGPort()+"，连接中...");
			Socket socket = null;
			try
			{
				socket = new Socket(m_cmpp_client_config.getSMGAddress(), m_cmpp_client_config.getSMGPort());
				socket.setSoTimeout(0);//超时时间设置为无限，否则收不到网关推送的消息包
				socket.setSendBufferSize(716800);
				socket.setReceiveBufferSize(716800);
			}catch(Exception e){LogUtils.warn(e);}
			// Socket creation errors are only logged above, so a null socket here means the
			// connect failed.
			if(socket == null)
			{
				if(! m_connect_fail_reminded) //第一次提示连接失败
				{
					LogUtils.error(m_connector_caption+"登录网关"+m_cmpp_client_config.getSMGAddress()+":"+m_cmpp_client_config.getSMGPort()+"失败！！！");
					m_connect_fail_reminded = true;
				}
				else
					LogUtils.error(m_connector_caption+"登录网关"+m_cmpp_client_config.getSMGAddress()+":"+m_cmpp_client_config.getSMGPort()+"失败！！！");
				
				m_connect_try_flag = true;
				m_is_connected = false;	
				m_cmpp_client.onConnectorStatusChanged();
				
				idle();	
				try {
					Thread.sleep(30*1000);
				} catch (Exception e) {
					e.printStackTrace();
				}				
				busy();
				 
				continue;
			}			
			//连接并且登录网关的过程中，如果异常，直接进入下一个连接。
			try
			{
				// A rejected login closes the socket here and waits before retrying; an exception
				// instead goes to the catch below and the shared cleanup.
				if(! login(socket))
				{
					m_is_connected = false;	
					socket.close();
					if(! m_connect_fail_reminded) //第一次提示连接失败
					{
						LogUtils.error(m_connector_caption+"登录网关"+m_cmpp_client_config.getSMGAddress()+":"+m_cmpp_client_config.getSMGPort()+"鉴权失败！！！");
						m_connect_fail_reminded = true;
					}
					else
						LogUtils.error(m_connector_caption+"登录网关"+m_cmpp_client_config.getSMGAddress()+":"+m_cmpp_client_config.getSMGPort()+"鉴权失败！！！");
					
					m_connect_try_flag = true;
					m_is_connected = false;	
					m_cmpp_client.onConnectorStatusChanged();
					
					idle();	
					try {
						Thread.sleep(30*1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					busy();
					
					continue;
				}				
				
				m_connect_try_flag = true;
				// After login a read that waits 120 seconds with no incoming packet throws, which
				// leaves the inner loop through the catch below and forces a reconnect.
				socket.setSoTimeout(120*1000);//连接建立后，设置超时时间
				LogUtils.info(m_connector_caption+"登录网关成功");
				m_connect_fail_reminded = false;	
				//每次连接成功后都新建并启动主动检测线程
				m_active_test_thread = new CMPPActiveTestThread();
				m_active_test_thread.start();
				
				// The heartbeat thread sleeps 30 seconds before its first send, by which time
				// m_socket is set.
				m_socket = socket;
				m_is_connected = true;	
				m_cmpp_client.onConnectorStatusChanged();
				//清除上一链路的顺序号
				m_connector_sequence_map.clear();
				//获得网关发送来的消息包，并进行处理
				DataInputStream socket_dis = new DataInputStream(m_socket.getInputStream());				
				while(! m_exit_flag)
				{
					idle();			
					MsgPacket msg_packet = MsgPacket.buildFrom(socket_dis);
					busy();
					
					if(msg_packet == null)//接收报文包没能得到合法的消息包实例，则说明连接已经异常
						break;
					
					// The handler's return value is ignored, so unrecognized packets are dropped
					// without closing the link.
					handleMsgPacket(msg_packet);					
				}				
			}	
			catch(Exception e)
			{
				LogUtils.warn(e);
			}
			
			//被异常或正常中断连接后，执行如下操作
			if(! m_exit_flag)
				m_cmpp_client.onConnectorStatusChanged();
			
			// The local socket is closed, since m_socket can still be null here if login or the
			// first setup steps threw.
			try{socket.close();}catch(Exception e){LogUtils.warn(e);}
			// Login threw: wait as after a failed login before the next try.
			if(m_socket == null && ! m_exit_flag)
			{
				m_connect_try_flag = true;
				idle();
				try {
					Thread.sleep(30*1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				busy();
			}
			// Cleared after the null check above, so the next pass starts with no socket and
			// sendMsgPacket refuses writes until login succeeds.
			m_socket = null;
			m_is_connected = false;
			
			LogUtils.info(m_connector_caption+"与网关"+m_cmpp_client_config.getSMGAddress()+":"+m_cmpp_client_config.getSMGPort()+"断开连接");
			
			// Stops this connection's heartbeat thread; a new one is created at the next login.
			if(m_active_test_thread != null)
				m_active_test_thread.exit();
		}

		// Set again on the way out so callers waiting for a first attempt are not left waiting
		// when exit comes before any connection.
		m_connect_try_flag = true;
		
		m_is_exited = true;
	}

	@Override
	public void exitBlocking(){
		// Closing the socket makes the blocking read in run fail, and the interrupt wakes a
		// 30-second retry sleep, so the loop can re-check the exit flag.
		if(m_socket != null){
			try {
				m_socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(m_active_test_thread != null){
			try {
				m_active_test_thread.exit();
			} catch (Exception e) {
				
			}
		}
		
		this.interrupt();
	}
	
	private IComunicationService m_handler = null;
	/*处理从网关发送来的消息*/
	public boolean handleMsgPacket(MsgPacket msg_packet) throws IOException
	{
		// Returns false for unknown packets, for deliveries whose Registered_Delivery is neither 0
		// nor 1, and for submit responses whose source entry is missing or malformed; the last
		// case still emits the first answer event.
		Map<String,Object> message = null;
		//网关发来的上行消息
		if(msg_packet instanceof MsgDeliver)
		{						
			MsgDeliver message_deliver = (MsgDeliver)msg_packet;
			//回复确认
			byte deliver_way=message_deliver.getRegistered_Delivery();
			// The acknowledgement is sent before the map is built, so a failure in later
			// processing does not withhold it.
			if(deliver_way==0){
				MsgDeliverResp message_deliver_resp = new MsgDeliverResp();
				message_deliver_resp.setSequence_Id(message_deliver.getSequence_Id());
				message_deliver_resp.setMsg_Id(message_deliver.getMsg_Id());
				message_deliver_resp.setResult((byte)0x0);
				sendMsgPacket(message_deliver_resp);
				//进行后续处理
				message=new HashMap<String, Object>();
				message.put("gwMsgId", String.valueOf(message_deliver.getMsg_Id()));
				message.put("msgId",UUID.randomUUID().toString()); //唯一ID
				message.put("mobile",message_deliver.getSrc_terminal_Id());
				//去掉SP服务代码前缀，得到尾号
				String full_service_code = message_deliver.getDest_Id();
				String sp_service_code = m_cmpp_client_config.getSPServiceCode();
				if(full_service_code != null && sp_service_code != null){
					if(full_service_code.startsWith(sp_service_code)){
						// E.g. service code 10661234 and destination 106612345678 give tail number
						// 5678; a destination not starting with the code, or a null code, is
						// passed on whole.
						message.put("tailNo", full_service_code.substring(sp_service_code.length()));
					}
					else{
						message.put("tailNo", full_service_code);
					}
				}
				else{
					message.put("tailNo", full_service_code);
				}
				message.put("msgContent", message_deliver.getMsg_Content());
				message.put("svcType", message_deliver.getService_Id());
				message.put("msgCoding", String.valueOf(message_deliver.getMsg_Fmt()));
				message.put("msgRcvTime",String.valueOf(System.currentTimeMillis()));
				//长短信处理
				if(message_deliver.getTP_udhi() != 0)
				{
					// Parts of a long message go to the long-message processor without dataType or
					// eventType; only single messages reach the handler directly here.
					m_lsm_processor.put(message);
				}
				else
				{
					message.put("dataType","MO");
					message.put("eventType","rcvData");
					m_handler.onEvent(message);
				}
				return true;
			}else if(deliver_way==1){
				//状态报告
				MsgDeliverResp message_deliver_resp = new MsgDeliverResp();
				message_deliver_resp.setSequence_Id(message_deliver.getSequence_Id());
				message_deliver_resp.setMsg_Id(message_deliver.getMsg_Id());
				message_deliver_resp.setResult((byte)0x0);
				sendMsgPacket(message_deliver_resp);
				// 进行后续处理
				message=new HashMap<String,Object>();
				// The report carries the original submit's gateway id in its report field, not the
				// delivery's own Msg_Id, so matching against earlier answers uses that id.
				long gateway_msg_id=message_deliver.getMsg_Id_report();				
				message.put("gwMsgId", String.valueOf(gateway_msg_id));
				message.put("mobile",message_deliver.getDest_terminal_Id());				
				// 注意：这个stat是任意ASCII字符
				String stat=message_deliver.getStat();
				
				/*YD*/
				if("DELIVRD".equalsIgnoreCase(stat)){
					// DELIVRD maps to Succ, UNKNOWN to unknown, and every other stat, including
					// REJECTD, UNDELIV, unlisted codes and null, to Fail; the raw stat still goes
					// to FailReasonUtil for the reason.
					message.put("rptStat","Succ");
				}
				else if("UNKNOWN".equalsIgnoreCase(stat)){
					message.put("rptStat","unknown");

				}
				else if("REJECTD".equalsIgnoreCase(stat)){
					message.put("rptStat","Fail");					
				}
				else if("UNDELIV".equalsIgnoreCase(stat)){
					message.put("rptStat","Fail");					
				}
				else{					
					message.put("rptStat","Fail");	
				}
				message.put("failReason",FailReasonUtil.getFailReasonByReportErrorCode(stat, FailReasonUtil.Operator.YD));
				message.put("dataType","RPT");
				message.put("eventType","rcvData");
				message.put("rptRcvTime",String.valueOf(System.currentTimeMillis()));					
				m_handler.onEvent(message);
				return true;
			}else{
				return false;
			}
		}		
		//网关对发送请求的应答
		else if(msg_packet instanceof MsgSubmitResp)
		{			
			MsgSubmitResp msg_submit_resp = (MsgSubmitResp)msg_packet;			
			int sequence_id=msg_submit_resp.getSequence_Id();
			if(msg_sliding_window_size>0){
				synchronized(m_connector_sequence_map){
					m_connector_sequence_map.remove(sequence_id);
				}
			}

			
			/**
			 * 原始应答，直接上报
			 */
			message=new HashMap<String,Object>();
			// This first originalAnswer event carries only the gateway id and status and is sent
			// for every submit response, before and regardless of the source lookup below.
			message.put("gwMsgId", String.valueOf(msg_submit_resp.getMsg_Id()));
			if(msg_submit_resp.getResult()==0x0)
			message.put("ansStat","Succ");
			else
			message.put("ansStat","Fail");
			message.put("dataType","MA");
			message.put("answerType","originalAnswer");
			message.put("eventType","rcvData");
			message.put("ansRcvTime",String.valueOf(System.currentTimeMillis()));
			m_handler.onEvent(message);
			
			
			//返回处理的消息名
			String source_info = null;
			synchronized(m_sequence_2_msg_id_map)
			{
				// Removing makes the lookup one-shot: a repeated response with the same sequence
				// id finds nothing and returns false after its original answer event was already
				// sent.
				source_info = m_sequence_2_msg_id_map.remove(sequence_id);
			}
			if((source_info == null) || "".equals(source_info)) 
				return false;						
			// Fields are semicolon-separated: 0 is the access service id, 1 the request id, and 3,
			// when at least four fields exist, the fee count; field 2 is not read. E.g.
			// svc;abc;x;2 gives feeCount 2, while svc;abc gives none.
			String[] source_split = source_info.split(";");			
			if(source_split==null || source_split.length<2 )
				return false; //格式非法，返回false
			message=new HashMap<String,Object>();
			String source_name=source_split[0];
			String source_msg_id=source_split[1];
			String source_msg_feeCount=source_split.length>3 ? source_split[3] : null; //此处为发送的条数
			message.put("accSvcId",source_name);		//接入业务ID（也是此前发送的accSvcId）
			message.put("msgId", source_msg_id);		//请求唯一ID
			message.put("gwMsgId", String.valueOf(msg_submit_resp.getMsg_Id()));		//网关返回的消息序号（网关）
			if(source_msg_feeCount!=null && !"".equals(source_msg_feeCount))
				message.put("feeCount",source_msg_feeCount);
			//成功
			if(msg_submit_resp.getResult() == 0x0){
				message.put("ansStat","Succ");
			}
			//失败的Result封装为MAP 然后供外层插件处理
			else{
				message.put("ansStat","Fail");
				message.put("failReason",FailReasonUtil.getFailReasonByAnswerErrorCode(String.valueOf(msg_submit_resp.getResult()),FailReasonUtil.Operator.YD));
				if(msg_submit_resp.getResult()==8)
					LogUtils.info(m_connector_caption+"网关返回失败应答，错误原因：提交速度过快！" );
				else
					LogUtils.info(m_connector_caption+"网关返回失败应答，错误原因："+msg_submit_resp.getResult());
			}
			
			message.put("dataType","MA");
			message.put("eventType","rcvData");
			message.put("ansRcvTime",String.valueOf(System.currentTimeMillis()));
			m_handler.onEvent(message);
			
			return true;
		}		
		//网关对连接状态的心跳检测请求
		else if(msg_packet instanceof MsgActiveTest)
		{			
			MsgActiveTest msg_active_test = (MsgActiveTest)msg_packet;

			MsgActiveTestResp msg_active_test_resp=new MsgActiveTestResp();
			// Gateway heartbeats are answered with the same sequence id the gateway sent.
			msg_active_test_resp.setSequence_Id(msg_active_test.getSequence_Id());
			sendMsgPacket(msg_active_test_resp);	
			return true;
		}		
		//网关对连接状态的心跳检测的应答
		else if(msg_packet instanceof MsgActiveTestResp)
		{			
			//不视为非法
			return true;
		}		
		return false;
	}
	
	//主动测试线程
	class CMPPActiveTestThread extends SpyedThread
	{						
		public CMPPActiveTestThread()
		{
			//set thread name()
			this.setThreadName("CMPP心跳检测线程");
			this.setThreadDesc("CMPPClient插件中，每隔30秒向网关发送心跳检测包，以维持与网关的长连接");
		}
		
		@Override
		public void run()
		{
			//启动成功就认为是开始运行（包括Sleep中）
			m_is_exited = false;
			
			while(! m_exit_flag)
			{
				idle();				
            	try
            	{
            		//每隔30秒检测一次
            		Thread.sleep(30 * 1000);
            	}
            	catch(InterruptedException e)
            	{                		
            		// An interrupt from exitBlocking ends the loop at once instead of sending one
            		// more heartbeat.
            		break;
            	}
            	busy();
            	
            	try
            	{
            		MsgActiveTest active_test=new MsgActiveTest();
            		active_test.setSequence_Id(MsgUtils.getSeq());
            		sendMsgPacket(active_test);
            	}
            	catch(Exception e)
            	{
            		LogUtils.warn(e);
            	}
			}
			//线程已经退出
			m_is_exited = true;		
		}
		
        @Override
        protected void exitBlocking()
        {
        	m_is_exited = true;
            // The flags are set before interrupting, so the loop also ends when the interrupt
            // arrives outside the sleep, for example during a send.
            m_exit_flag = true;
            this.interrupt();
        }
	}	
}
