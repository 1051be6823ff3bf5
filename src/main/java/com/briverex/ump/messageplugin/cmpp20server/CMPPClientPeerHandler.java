/*
 * Serves one connected CMPP SP client over a socket: handleLogin must read and check the first
 * packet before sendLoginOK or sendLoginFail answers it, and handlePacket then routes each later
 * packet to the submit, active-test or deliver-response handler. Each submit is acknowledged on
 * the socket and turned into one map per destination for IComunicationService.onEvent, with
 * segmented long messages collected in IStorage until complete. Deliver messages are parked by
 * putDeliverMessage under their sequence id, taken back when the client answers, and evicted after
 * two minutes by the run loop through a DelayQueue. All socket writes go through the synchronized
 * sendPacket, and both id counters are static, so every handler in the JVM shares them.
 */
package com.briverex.ump.messageplugin.cmpp20server;

import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.user.UserUtils;
import com.briverex.ump.cmpp20.MsgActiveTest;
import com.briverex.ump.cmpp20.MsgActiveTestResp;
import com.briverex.ump.cmpp20.MsgDeliverResp;
import com.briverex.ump.cmpp20.MsgLogin;
import com.briverex.ump.cmpp20.MsgLoginResp;
import com.briverex.ump.cmpp20.MsgPacket;
import com.briverex.ump.cmpp20.MsgSubmit;
import com.briverex.ump.cmpp20.MsgSubmitResp;
import com.briverex.ump.messageplugin.cmpp20server.cmpp20.MsgUtils;
import com.briverex.ump.messageplugin.cmpp20server.storage.IStorage;
import com.ws.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
* <ol>
* <strong>CMPP客户端(SP）会话部分的数据结构，负责以下几项工作:</strong>
*<li>SP端会话的安全性验证和处理</li>
*<li>SP端会话的活动水平控制</li>
*<li>SP端提交消息及投递应答的处理</li>
* </ol>
*/
public class CMPPClientPeerHandler extends Thread{    
	//合法的最高CMPP server端协议版本号
	 public static final byte PROTOCOL_VERSION = 32;

	 /**
	  * Supplies the gateway code for task ids, the service code that submit source ids must start
	  * with, and the long-message mode.
	  */
	 CMPPServerConfig m_cmpp_server_config;

	 /**
	 * 生成消息流水号，将一个包含MonthDay等信息的long
	 * @return
	 */
	 public long generateTaskID() {   
	 	Date now = new Date();
        long year  = now.getYear() + 1900 ;  
        long month = now.getMonth() + 1 ;  
        long date  = now.getDate() ;    
        long hour  = now.getHours() ;  
        long minute= now.getMinutes() ;  
        long second= now.getSeconds() ;  
          
        //获取序列  
        int crrent = 0 ;  
        // Shared counter runs 1, 2 … 9999 and then 0: when it holds 9999 the compareAndSet resets
        // it and crrent keeps 0, otherwise the increment is used.
        if( ! s_msg_id_sequence_no.compareAndSet(9999, 0) )  
            crrent = s_msg_id_sequence_no.incrementAndGet() ;  
          
        // Layout from the top bit: month in 4 bits (60–63), day 5 (55–59), hour 5 (50–54), minute
        // 6 (44–49), second 6 (38–43), gateway code 22 (16–37), sequence 16 (0–15); months 8 to 12
        // set the sign bit, so those ids are negative.
        long msg_id = 0 ;  
          
        msg_id |= month ;  
        msg_id <<= 5 ;  
        msg_id |= date ;  
        msg_id <<= 5 ;  
        msg_id |= hour ;  
        msg_id <<= 6 ;  
        msg_id |= minute;  
        msg_id <<= 6 ;  
        msg_id |= second ;  
        msg_id <<= 22 ;  
        // The gateway code is ORed into the 22 bits just freed, so a code wider than 22 bits would
        // overlap the seconds field.
        msg_id |= m_cmpp_server_config.getGateWayCode() ;
        msg_id <<= 16 ;
        // The sequence never exceeds 9999, so the 16-bit mask keeps it whole.
        msg_id |= ( crrent & 0xffff ) ;  
          
        return msg_id ;   
    }     

	 /**
	  * Set from the login packet's Source_Addr and used as the key for every UserUtils lookup and
	  * as the userId of every event.
	  */
	 String   m_user_id    = null; // 支持英文、数字字符 n 6           
	 /**
	  * Kept after handleLogin because both login replies echo its sequence id and the success
	  * reply also uses its AuthenticatorSource.
	  */
	 MsgLogin msg_login = null;    

	 @Override
	 public void run() {   
	 	// The one-second poll timeout makes the loop recheck the exit flag at least once a second
	 	// even when nothing expires.
	 	while(! m_exit_flag.get()){   
	 	    DelayItem di = null;   
	 	    try{   
	 	        di = m_delay_queue.poll(1, TimeUnit.SECONDS);   
	 	        if(di != null){   
	 	            // A DelayItem is only returned once its two minutes have passed; removing an
	 	            // id that getDeliverMessage already took is harmless.
	 	            m_deliver_buffer.remove(di.getId());   
	 	        }   
	 	    }catch (InterruptedException e) {   
	 	    	// Interruption is the way this loop is stopped from outside.
	 	    	break;
	 	    }catch (Exception e){   
	 	        e.printStackTrace();   
	 	    }   
	 	}   
	    // Marks the handler as finished, whichever way the loop ended.
	    m_exit_flag.set(true);   
	 }   

	 /**
	 * 消息序列号定义(从0开始递增)
	 */
	 private static final AtomicInteger m_sequence = new AtomicInteger(0);   
	 public int nextSequenceId(){   
	 	// Wraps from Integer.MAX_VALUE to Integer.MIN_VALUE instead of overflowing; the counter
	 	// starts at 0, so the first id returned is 1.
	 	if(m_sequence.compareAndSet(Integer.MAX_VALUE,Integer.MIN_VALUE)){   
	 	    return Integer.MIN_VALUE;   
	 	}   
	    return m_sequence.incrementAndGet();           	
	 }      

	 /**
	  * Static counter behind generateTaskID, shared by all handlers.
	  */
	 static AtomicInteger s_msg_id_sequence_no = new AtomicInteger(0) ;
	 
	 public CMPPClientPeerHandler(IComunicationService handler,
	 		Socket client_socket, CMPPServerConfig cmpp_server_config, IStorage<Map<String, Object>> storage, 
	 		RedisSpeedLimit speed_limit)   
	 {   
	    m_client_socket             = client_socket;   
	    m_cmpp_server_config        = cmpp_server_config;   
	    m_comunication_handler      = handler;    
	    m_storage = storage;
	    m_redis_speed_limit = speed_limit;
	 }      

	 public String getUserID(){
	 	return m_user_id;
	 }

	 /**
	 * 发送CMPP服务端数据包.
	 * @param packet MsgPacket
	 * @throws IOException
	 */
	 public synchronized void sendPacket(MsgPacket packet) throws IOException   
	 {      
	    // Synchronized so that packets written from different threads (replies, active tests)
	    // never interleave on the stream.
	    OutputStream os = m_client_socket.getOutputStream();   
	    packet.writeTo(os, packet);          
	 }   

	 /**
	  * Only run() reads or sets this flag.
	  */
	 private AtomicBoolean m_exit_flag = new AtomicBoolean(false);   
	 Socket m_client_socket;   

	 /**
	 * 处理CMPP 的 连接认证并判断IP及UserId.
	 * @return int 认证返回码
	 * @throws Exception
	 * "1.	LOGIN_SUCC =0"+"0:认证成功
	 * 2.	LOGIN_FAIL_WRONG_MSG_STRUCT = 1"+"1:消息结构错
	 * 3.	LOGIN_FAIL_INVALID_SOURCE_ADDR = 2"+" 2:非法源地址
	 * 4.	LOGIN_FAIL_AUTHORITY_ERROR = 3 "+" 3:认证错
	 * 5.	LOGIN_FAIL_HIGHER_VERSION = 4 "+" 4:版本太高
	 * 6.	LOGIN_FAIL_OTHER_REASON = 5    " +"5~255: 其他错误 "
	 */
	 public static final int LOGIN_SUCC = 0;   
	 public static final int LOGIN_FAIL_WRONG_MSG_STRUCT = 1;   
	 public static final int LOGIN_FAIL_INVALID_SOURCE_ADDR = 2;   
	 public static final int LOGIN_FAIL_AUTHORITY_ERROR = 3;   
	 public static final int LOGIN_FAIL_HIGHER_VERSION = 4;   
	 public static final int LOGIN_FAIL_OTHER_REASON = 5;
	 public static final int LOGIN_FAIL_MAX_CONN_ERROR = 6;
	 
	 /**
	  * Blocks until one packet arrives and returns 0, 1, 2 or 3: 1 when it is not a login, 2 for
	  * an unknown user, 3 for a wrong password or a client IP the user may not use. msg_login and
	  * m_user_id are kept even when the login fails.
	  */
	 public synchronized int handleLogin() throws Exception   
	 {   
        InputStream is = m_client_socket.getInputStream();   
        String client_ip = null;
        // The address can be null for an unconnected socket, and then client_ip stays null for the
        // IP check.
        InetAddress address = m_client_socket.getInetAddress();
        if (address != null)
        	client_ip = address.getHostAddress();
        
        // 读取发送过来的数据包
        MsgPacket packet = MsgPacket.buildFrom(is);

        // 如果收到的不是登录请求数据包,则登录失败,返回错误代码.
        if (!(packet instanceof MsgLogin)) {
            return LOGIN_FAIL_WRONG_MSG_STRUCT;
        }

        // 解析数据包,取得用户ID,密码等信息
        msg_login = (MsgLogin) packet;
        m_user_id = msg_login.getSource_Addr();
               
        if(!UserUtils.isExist(getUserID())){
        	return LOGIN_FAIL_INVALID_SOURCE_ADDR;
        }
        
        // 如果密码验证失败,则登录失败,返回错误代码
        if (!msg_login.checkPassword(UserUtils
                .getPass(getUserID()))) {
        	// Logs the user, timestamp and authenticator bytes of a failed password check.
        	LogUtils.warnFormat("user:{} time:{} aut:{}", 
        			m_user_id,
        			msg_login.getTimestamp(),
        			Arrays.toString(msg_login.getAuthenticatorSource()));
            return LOGIN_FAIL_AUTHORITY_ERROR;
        }
        // 鉴权IP
        if(!UserUtils.checkIP(getUserID(), client_ip))
        	return LOGIN_FAIL_AUTHORITY_ERROR;
        
        // 0 only after the user, password and client IP checks have all passed.
        return LOGIN_SUCC;
    }     

	 /**
	 * 发送登录成功.
	 * @throws IOException
	 */
	 public void sendLoginOK() throws IOException   
	 {   
	    MsgLoginResp msg_login_resp = new MsgLoginResp();   
	    msg_login_resp.setStatus((byte) 0);//for CMPPServer;   
	    msg_login_resp.setVersion(PROTOCOL_VERSION);   
	    // The reply carries the login's sequence id so that the client can match it to its
	    // request.
	    msg_login_resp.setSequence_Id(msg_login.getSequence_Id());   

	    // 这里必须这么干.   
	    byte[] status = new byte[1];   
	    // Must equal the status set above, because the client checks the authenticator against the
	    // status it receives.
	    status[0] = 0;   

	    // Built by MsgUtils.getLoginRespMd5 from the status byte, the client's AuthenticatorSource
	    // and the user's password bytes.
	    msg_login_resp.setAuthenticatorISMG(MsgUtils.getLoginRespMd5(   
	    status, msg_login.getAuthenticatorSource(), UserUtils
                .getPass(getUserID()).getBytes()));           

	    sendPacket(msg_login_resp);   
	 }   

	 /**
	 * 发送登录失败.
	 * @param errcode
	 * @throws IOException
	 */
	 public void sendLoginFail(int errcode) throws IOException   
	 {   
	    MsgLoginResp msg_login_resp = new MsgLoginResp();           

	    // Needs msg_login, so it can only run after handleLogin has received a MsgLogin; for any
	    // other first packet msg_login is null here.
	    msg_login_resp.setSequence_Id(msg_login.getSequence_Id());   
	    msg_login_resp.setStatus((byte) errcode);   
	    msg_login_resp.setVersion(PROTOCOL_VERSION);   
	    sendPacket(msg_login_resp);   
	 }   

	 private IComunicationService m_comunication_handler = null;   

	 /**
	 * 发送存活.
	 * @throws IOException
	 */
	 public void sendAlivePacket() throws IOException   
	 {   
	    // A new MsgActiveTest whose sequence id is whatever the packet class sets by default.
	    MsgActiveTest msg_active_test = new MsgActiveTest();   
	    sendPacket(msg_active_test);   
	 }   

	 /**
	  * Packet types other than the three handled here are ignored, and every path returns true;
	  * exceptions from the handlers propagate to the caller.
	  */
	 public synchronized boolean handlePacket(MsgPacket packet) throws Exception {
        if (packet instanceof com.briverex.ump.cmpp20.MsgSubmit) {
            handleMsgSubmit((com.briverex.ump.cmpp20.MsgSubmit) packet);
        }  else if (packet instanceof MsgActiveTest) {
            handleMsgActiveTest((MsgActiveTest) packet);
        } else if (packet instanceof MsgDeliverResp) {
            handleMsgDeliverResp((MsgDeliverResp) packet);
        }                   
        return true;
    }
	 
	 protected boolean handleMsgSubmit(com.briverex.ump.cmpp20.MsgSubmit msg_submit) {   
        if (msg_submit.getSrc_Id() != null &&
        		msg_submit.getSrc_Id().startsWith(m_cmpp_server_config.getServiceCode())) {
        	//判断并发
        	int max_speed = 0; 
        	try {
        		// If the user's limit is missing or not numeric, max_speed stays 0 and is passed
        		// on to the speed check as it is.
        		max_speed = Integer.valueOf(UserUtils.getMaxRequestTimes(getUserID()));
			} catch (Exception e) {// do nothing
			}
        	
        	try {
				// A true result means the user is over the limit: the submit is answered with
				// result 8 and nothing is queued. If the check itself throws, the exception is
				// swallowed and the submit goes ahead.
				if (m_redis_speed_limit.checkSpeedLimit(getUserID(), 1L, max_speed)) {
					MsgSubmitResp msg_submit_resp = new MsgSubmitResp();
			        msg_submit_resp.setResult((byte)8);
			        msg_submit_resp.setSequence_Id(msg_submit.getSequence_Id());
			        try{
			        	sendPacket(msg_submit_resp);
			        } catch(Exception ex){// do nothing
			        }
					
					return true;
				}
			} catch (Exception e) {// do nothing
			}
        	
                // The numeric task id goes back to the client as Msg_Id; the UUID msgId identifies
                // the message inside the platform.
                long task_id = generateTaskID();
                String msg_id = UUID.randomUUID().toString();
                Map<String,Object> message = new HashMap<>();
                // Format 8 content is decoded as big-endian UTF-16 without a byte order mark; if
                // that decoding fails, the packet's own text is used.
                if (msg_submit.getMsg_Fmt() == 8) {
					try {
						message.put("msgContent", new String(msg_submit.getMsgContentBytes(), "UnicodeBigUnmarked"));
					} catch (Exception e) {
						message.put("msgContent", msg_submit.getMsg_Content());
					}
				} else {
					message.put("msgContent", msg_submit.getMsg_Content());
				}
                message.put("msgCoding",String.valueOf(msg_submit.getMsg_Fmt()));
                message.put("taskId",String.valueOf(task_id));
                message.put("msgId",msg_id);
                message.put("userId",getUserID());
                message.put("scheduleTime",toEpochMillis(msg_submit.getAt_Time()));
                message.put("expireTime", toEpochMillis(msg_submit.getValId_Time()));
                message.put("feeCount", "1");
                message.put("svcType",msg_submit.getService_Id());  
                //获取扩展码
                if(m_cmpp_server_config.getServiceCode().length() >= msg_submit.getSrc_Id().length()){
                	// Any source id digits after the service code become the extension number,
                	// e.g. service code "10690" and Src_Id "1069012" give extNo "12".
                	message.put("extNo",""); 
                }else{
                	message.put("extNo", msg_submit.getSrc_Id().substring(m_cmpp_server_config.getServiceCode().length()));    
                } 
                //判断用户是否需要状态报告
                //需要状态报告的用户,flag为1,不需要状态报告的用户为0
                String need_rpt_flag = UserUtils.getNeedReportFlag(getUserID());  
                // A user flag of "0" turns reports off whatever the submit asks for; otherwise a
                // Registered_Delivery of 0 gives "0" and any other value gives "1".
                if("0".equals(need_rpt_flag)){
                	message.put("needRpt","0");
                }else{
                	//如果Registered_delivery为0, 表示不需要状态报告,否则需要
                	String need_rpt = "0".equals(String.valueOf(msg_submit.getRegistered_Delivery()))?"0":"1";
                	message.put("needRpt",need_rpt);
                }
                message.put("msgRcvTime",String.valueOf(System.currentTimeMillis()));
                message.put("userId",getUserID()); 

                // The client is acknowledged with result 0 before any event is dispatched, and a
                // failed send does not stop the dispatch.
                MsgSubmitResp msg_submit_resp = new MsgSubmitResp();
                msg_submit_resp.setResult((byte) 0);
                msg_submit_resp.setSequence_Id(msg_submit.getSequence_Id());
                msg_submit_resp.setMsg_Id(task_id);
                try {
                    sendPacket(msg_submit_resp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // a message for each destination number, each with an id of its own
                for (int i = 0; i < msg_submit.getDestUsr_tl(); i++) {
                    // A fresh copy for each destination, so the mobile and msgId set below don't
                    // change maps already given to storage or onEvent.
                    message = new HashMap<>(message);
                    // The first destination keeps the msgId made above and each further one gets a
                    // new UUID.
                    message.put("msgId", i == 0 ? msg_id : UUID.randomUUID().toString());
                    message.put("mobile", msg_submit.getDest_terminal_Id(i));
                    if(m_cmpp_server_config.getLong_short_message_mode() == 0){
                    	// In long-message mode 0, a submit with the UDH indicator set is one
                    	// segment: it is stored, and an event is only sent once every segment has
                    	// arrived.
                    	if(msg_submit.getTP_udhi() != 0){
                    		long lsm_count = m_storage.put(message);
                    		// The total segment count is read from the UDH of this segment's
                    		// content.
                    		long pk_total = getLsmPkTotal(msg_submit.getMsgContentBytes());
                    		// When the stored count reaches the total, the reassembled message
                    		// from storage is dispatched once; an empty or null result dispatches
                    		// nothing.
                    		if(lsm_count == pk_total){
                    			Map<String,Object> full_message = m_storage.getFullLSM(message);
                    			if(full_message != null && !full_message.isEmpty()){
                    				full_message.put("dataType","MT");
                    				full_message.put("eventType","rcvData");
                    				m_comunication_handler.onEvent(full_message);
                    			}
                    		}
                    		// Segments never go out on their own; only the reassembled message
                    		// above does.
                    		continue;
                    	}
                    }
                    message.put("dataType","MT");
                    message.put("eventType","rcvData");
                    m_comunication_handler.onEvent(message);
                }
            return true;
        } else {
                // Source ids that are null or don't start with the service code are refused with
                // result 7.
                MsgSubmitResp msg_submit_resp = new MsgSubmitResp();
                msg_submit_resp.setResult((byte) 7);
                msg_submit_resp.setSequence_Id(msg_submit.getSequence_Id());
                try {
                    sendPacket(msg_submit_resp);
                } catch (Exception e) {
                	// do nothing
                }
            return true;
        }
    }
	 
	// 长短信UDH中的总包数字段
	private long getLsmPkTotal(byte[] msgContent) {
		// Index 4 is the total-segments byte in the common 6-byte header (length 05, IEI 00,
		// length 03, reference, total, sequence); content shorter than 5 bytes throws here.
		return msgContent[4];
	}

	/**
	 * A CMPP 2.0 time YYMMDDhhmmsstnnp as epoch milliseconds in text, as the jobs read it: the first
	 * 12 digits are local time, or with p 'R' a time that far from now; t and nn are not read. An
	 * empty time stays empty, one that can't be read becomes empty.
	 */
	private static String toEpochMillis(String cmpp_time) {
		// Null comes back as null and an empty string comes back as itself.
		if (cmpp_time == null || cmpp_time.isEmpty())
			return cmpp_time;
		try {
			// Absolute times are parsed with the default time zone, and SimpleDateFormat's default
			// lenient parsing rolls over fields that are out of range.
			if (!cmpp_time.endsWith("R"))
				return String.valueOf(new SimpleDateFormat("yyMMddHHmmss").parse(cmpp_time.substring(0, 12)).getTime());
			// For relative times each two-digit field is added to now, e.g. "000000013000032R"
			// gives year 00, month 00, day 00, hour 01, minute 30, second 00, so now plus 1 h 30
			// min.
			int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
			Calendar calendar = Calendar.getInstance();
			for (int i = 0; i < fields.length; i++)
				calendar.add(fields[i], Integer.parseInt(cmpp_time.substring(2 * i, 2 * i + 2)));
			return String.valueOf(calendar.getTimeInMillis());
		} catch (Exception e) {
			LogUtils.warnFormat("CMPP time {} can't be read", cmpp_time);
			// An empty string tells the jobs that the time could not be read.
			return "";
		}
	}
	
	protected boolean handleMsgDeliverResp(MsgDeliverResp msg_deliver_resp) {
		int sequenceId = msg_deliver_resp.getSequence_Id();
		// Deliver messages are stored under the decimal text of their sequence id, and this lookup
		// also removes the entry; an unknown id or one evicted after two minutes gives null and
		// false.
		Map<String,Object> message_object = getDeliverMessage( sequenceId + "" );
		if(message_object == null)
			return false;
		String datatype = (String)message_object.get("dataType");
		// The reply to an MO deliver becomes an MA event, and the reply to a status report becomes
		// an RA event.
		if("MO".equals(datatype)){
			Map<String,Object> mo_msg_answer = new HashMap<>();
			mo_msg_answer.put("eventType", "rcvData");
			mo_msg_answer.put("dataType","MA");
			mo_msg_answer.put("ansRcvTime",String.valueOf(System.currentTimeMillis()));
			mo_msg_answer.put("ansStat","Succ");
			mo_msg_answer.put("msgId",(String) message_object.get("msgId"));
			mo_msg_answer.put("userId",getUserID());
			m_comunication_handler.onEvent(mo_msg_answer);
			return true;
		}else if("RPT".equals(datatype)){
			String lsm_report_answer = (String) message_object.get("LSMReportAnswer");
			String true_task_id = (String) message_object.get("LSMTrueTaskId"); 
			String report_id = (String) message_object.get("taskId");
			if("Yes".equalsIgnoreCase(lsm_report_answer)){
				// For a long-message report flagged "Yes", only this report id is removed from its
				// task's wait list; when that removal returns true, no RA event is sent.
				boolean is_wait_report_answer_queue_exist = m_storage.removeLSMWaitReportAnswerId(true_task_id, report_id);
				if(is_wait_report_answer_queue_exist){
					return true;
				}
			}
			Map<String,Object> report_answer = new HashMap<>();
			report_answer.put("eventType", "rcvData");
			report_answer.put("dataType","RA");
			report_answer.put("msgId",(String) message_object.get("msgId"));
			report_answer.put("rptAnsStat","Succ");
			report_answer.put("rptAnsRcvTime",String.valueOf(System.currentTimeMillis()));
			report_answer.put("userId",getUserID());
			m_comunication_handler.onEvent(report_answer);
			return true;
		}else{
			// Any other data type is dropped and false is returned.
			return false;
			//Wrong data type 
		}
	}
	
	protected boolean handleMsgActiveTest(MsgActiveTest packet) throws IOException {   

        // Each active test is answered with a reply that echoes the client's sequence id.
        MsgActiveTestResp msg_active_test_resp = new MsgActiveTestResp();   
        msg_active_test_resp.setSequence_Id(packet.getSequence_Id());   
        sendPacket(msg_active_test_resp);           

        return true;   
	}

	 /**
	 * 供CMPPService使用（获取客户ID）.
	 * @return
	 */
	 public int getUserIDIntFormat(){   
	    try {   
	        return Integer.parseInt(getUserID());   
	    } catch (Exception e) {   
	        // A user id that is null or not numeric gives -1.
	        return -1;   
	    }   
	 }   

	 /**
	 * 以下内容定义了当前服务器待上层应用程序响应的消息的缓存池.
	 * 以期全方位的处理消息的完备性.
	 * 
	 */

	 Hashtable<String, MsgSubmit> m_submit_buffer = new Hashtable<String, MsgSubmit>();   
	 /**
	  * Keyed by the deliver's sequence id as text; the DelayQueue holds one item per put, so each
	  * entry is evicted at the latest two minutes after it was stored.
	  */
	 Map<String, Map<String,Object>> m_deliver_buffer = new ConcurrentHashMap<String, Map<String,Object>>();   
	 /**
	  * Read only by run(), which takes expired items in order of creation time.
	  */
	 private DelayQueue<DelayItem> m_delay_queue = new DelayQueue<DelayItem>();   
	 IStorage<Map<String,Object>> m_storage = null;
	 private RedisSpeedLimit m_redis_speed_limit = null;

	 /**
	 * 增加submit消息.
	 * @param msg_id
	 * @param msg_submit
	 */
	 public synchronized void putSubmitMessage(String msg_id, MsgSubmit msg_submit){   
	    m_submit_buffer.put(msg_id, msg_submit);   
	 }   

	 /**
	 * 取得submit消息.
	 * @param msg_id
	 * @return
	 */
	 public synchronized MsgSubmit getSubmitMessage(String msg_id) {   
	    // Reading removes the entry, so each submit can be fetched only once.
	    return m_submit_buffer.remove(msg_id);   
	 }   

	 /**
	 * 增加Deliver消息.
	 * @param msg_id
	 * @param deliver_message
	 */
	 public void putDeliverMessage(String msg_id, Map<String,Object> deliver_message) {   
	    // The map entry and its expiry item are added under the same lock that getDeliverMessage
	    // takes.
	    synchronized (this) {   
	        m_deliver_buffer.put(msg_id, deliver_message);   
	        m_delay_queue.add(new DelayItem(msg_id));   
	    }   
	 }   

	 /**
	 * 得到Map消息
	 * @param msg_id
	 * @return
	 */
	 public Map<String,Object> getDeliverMessage(String msg_id){   
	 	synchronized (this) {   
	        return m_deliver_buffer.remove(msg_id);
	 	}   
	 }

	 /**
	  * Expiry ticket for one deliver buffer entry: it becomes due TIME_DELAY after it was created.
	  */
	 class DelayItem implements Delayed {           

	 	String id;   

	 	public DelayItem(String id){   
	 	    this.id = id;   
	 	    // Creation time in milliseconds is the base for both ordering and delay.
	 	    m_time = System.currentTimeMillis();   
	 	}   

	 	@Override   
	 	public int compareTo(Delayed o){   
	 	    // Orders items by creation time, with the oldest first; it assumes the other item is
	 	    // also a DelayItem.
	 	    DelayItem di = (DelayItem)o;   
	 	    if(di.getTime() > m_time){   
	 	        return -1;   
	 	    }   
	 	    if(di.getTime() == m_time){   
	 	        return 0;   
	 	    }   
	 	    return 1;   
	 	}   

	 	@Override   
	 	public long getDelay(TimeUnit unit){   
	 	    // The remaining time is creation time plus two minutes minus now, e.g. an item created
	 	    // 30 s ago has 90 000 ms left, and the value turns negative once the item is due.
	 	    long time = (m_time + TIME_DELAY );   
	 	    time -= System.currentTimeMillis();   
	 	    long delay_time = unit.convert(time, TimeUnit.MILLISECONDS);   
	 	    return delay_time;   
	 	}   

	 	public String getId(){   
	 	    return id;   
	 	}   

	 	public void setId(String id){   
	 	    this.id = id;   
	 	}   

	 	public long getTime() {   
	 	    return m_time;   
	 	}   

	 	public void setTime(long m_time) {   
	 	    this.m_time = m_time;   
	 	}   

	 	private long m_time;   
	 	//Deliver消息等待应答的超时时间(毫秒), 超时后从缓存中移除   
	 	public static final long TIME_DELAY = 2*60*1000;   

	 }   

}
