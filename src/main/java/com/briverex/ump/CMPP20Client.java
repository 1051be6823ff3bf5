/*
 * Sends outbound SMS over a pool of CMPP 2.0 connectors and reports link state, submit answers and
 * timeouts back to one IComunicationService handler. Call start first: it builds the connectors,
 * the uplink processor and the timeout thread, and waits until every connector has made its
 * connection attempt. sendMessage then optionally adds a signature and routes the content to the
 * plain, long (UDH) or WAP-push builder. Each builder splits the content into MsgSubmit packets
 * and hands them to sendMsgPacket, which spreads them round-robin under a per-connector sliding
 * window. For each message, the first packet's sequence id is recorded in a Hashtable that is
 * shared with every connector and with the timeout thread. That thread turns stale entries into
 * Fail answers.
 */
package com.briverex.ump;

import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.cmpp20.MsgPacket;
import com.briverex.ump.cmpp20.MsgSubmit;
import com.briverex.ump.cmpp20.MsgUtils;
import com.briverex.ump.molsm.MOLSMProcessor;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.commons.utils.DateUtil;
import com.ws.commons.utils.LongSmsUtil;
import com.ws.commons.utils.Misc;
import com.ws.commons.utils.SpyedThread;
import com.ws.commons.utils.WapPushUtil;
import com.ws.log.LogUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CMPP20Client {
	/**
	 * Filled only by start and emptied by stop. sendMsgPacket rotates over it, so its order sets
	 * the round-robin order.
	 */
	private ArrayList<CMPP20Connector> m_cmpp_connector_list = new ArrayList<CMPP20Connector>();
	/**
	 * Round-robin cursor: the connector where the next sendMsgPacket call starts its scan. It is
	 * wrapped back to 0 once it reaches the list size.
	 */
	private int m_cmpp_connector_using_index = 0;
	/**
	 * Last aggregate link state pushed to the handler. onConnectorStatusChanged fires events only
	 * when the recomputed value differs from this one.
	 */
	private boolean m_is_connected = false;
	CMPP20ClientConfig m_cmpp_client_config = null;
	private boolean m_support_long_sms = true;
	private boolean m_support_wap_push = true;
	/**
	 * Key is the sequence id of a message's first packet. Value is
	 * "source;msgId;submitTime;feeCount". The same instance is passed to every connector and swept
	 * by the timeout thread, which splits on ';'. A source name or msgId containing ';' would
	 * therefore shift the fields the thread reads.
	 */
	Hashtable<Integer, String> m_sequence_2_msg_id_map = new Hashtable<Integer, String>();
	SequenceTimeOutClearThread m_sequence_timeout_clear_thread = null;
	private MOLSMProcessor m_lsm_processor = null; // 上行短信处理对象
	/**
	 * Counter behind getRefNumber. Only its low byte ends up in the long-SMS header.
	 */
	AtomicInteger m_ref_number = new AtomicInteger(0);
	/**
	 * Maximum number of unanswered submits per connector, taken from config in the constructor. A
	 * value of 0 or less makes sendMsgPacket skip the window check entirely.
	 */
	public int msg_sliding_window_size = 16;
	private long waiting_reply_start_time = System.currentTimeMillis();
	private IComunicationService m_handler = null;
	private  RedisSpeedLimit  m_redis_speed_limit = null;
	/**
	 * Only stores collaborators and copies the window size. The speed limiter is built here but
	 * configured in start, so test mode never initializes it.
	 */
	public CMPP20Client(IComunicationService handler, CMPP20ClientConfig cmpp_client_config
			, boolean support_long_sms, boolean support_wap_push){
		m_handler = handler;
		m_cmpp_client_config = cmpp_client_config;
		m_support_long_sms =  support_long_sms;
		m_support_wap_push = support_wap_push;
        msg_sliding_window_size = cmpp_client_config.getMsg_sliding_window_size();
        m_redis_speed_limit = new  RedisSpeedLimit();
	}

	/**
	 * Returns true in every path. In test mode it returns before creating any connector, processor
	 * or thread, and the send methods then fabricate answers instead of calling sendMsgPacket.
	 */
	public boolean start(){
		if(m_cmpp_client_config.isTestMode()){
			return true;
		}
		// The limiter must be initialized before any send, because every non-test submit first
		// blocks in blockSpeedLimit.
		m_redis_speed_limit.init(m_cmpp_client_config.getLimitSpeedConfig());
		// One uplink processor is created and passed to every connector built below, so they all
		// share it.
		m_lsm_processor = new MOLSMProcessor(m_handler, m_cmpp_client_config.getConfigFileName());
		m_lsm_processor.start();
		int max_conn_num = m_cmpp_client_config.getMaxConnNum();
		// Any count other than 1 creates that many connectors, each with a "[连接i] " log prefix. A
		// count of 0 or less creates none, which leaves the wait loop to exit immediately and
		// makes every later send fail.
		if(max_conn_num != 1){
			for(int i = 0;i < max_conn_num;i++){
				CMPP20Connector cmpp_connector = new CMPP20Connector(m_handler,
						"[连接" + i + "] ", this, m_sequence_2_msg_id_map, m_cmpp_client_config,
						m_lsm_processor);
				m_cmpp_connector_list.add(cmpp_connector);
			}
		}else{
			// A single connector gets an empty prefix, so its log lines carry no connection label.
			CMPP20Connector cmpp_connector = new CMPP20Connector(m_handler,
					"", this, m_sequence_2_msg_id_map, m_cmpp_client_config,
					m_lsm_processor);
			m_cmpp_connector_list.add(cmpp_connector);
		}
		// Connectors are started before the timeout thread, so the shared map can receive entries
		// as soon as a link comes up.
		for(CMPP20Connector cmpp_connector : m_cmpp_connector_list){
			cmpp_connector.start();
		}
		m_sequence_timeout_clear_thread = new SequenceTimeOutClearThread();
		m_sequence_timeout_clear_thread.start();
		// Polls every 100 ms until every connector reports that it has made its connection
		// attempt. Success is not required: start can return while all links are down.
		while(true){
			boolean connect_try_flag = true;
			for(CMPP20Connector cmpp_connector : m_cmpp_connector_list){
				if(cmpp_connector.getConnectTryFlag()==false){
					connect_try_flag = false;
					break;
				}
			}
			if(connect_try_flag == true){
				break;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Delegates to each connector in list order. The shared map, processor and timeout thread are
	 * left untouched.
	 */
	public void restart(){
		for(CMPP20Connector cmpp_connector : m_cmpp_connector_list){
			cmpp_connector.restart();
		}
	}
	/**
	 * Non-test mode assumes start has run, because the processor and timeout thread are only
	 * assigned there. Connectors exit before the processor stops and before the list is cleared,
	 * so no connector keeps feeding a stopped processor.
	 */
	public void stop(){
		if(m_cmpp_client_config.isTestMode()){
			return;
		}
		for(CMPP20Connector cmpp_connector : m_cmpp_connector_list){
			cmpp_connector.exit();
		}
		m_lsm_processor.stop();
		m_cmpp_connector_list.clear();
		m_sequence_timeout_clear_thread.exit();
	}
	/**
	 * Called by connectors when their link state changes. The client counts as connected when at
	 * least one connector is connected.
	 */
	public void onConnectorStatusChanged(){
		boolean is_connected = false;
		for(CMPP20Connector cmpp_connector : m_cmpp_connector_list){
			if(cmpp_connector.isConnected()){
				is_connected = true;
				break;
			}
		}
		if(is_connected!=m_is_connected){
			m_is_connected=is_connected;
			// One map is reused for the three events: only linkType is overwritten between the MT,
			// MO and RPT calls.
			Map<String,Object> entry = new HashMap<String, Object>();
			entry.put("eventType", "linkTypeStatusChange");
			if(m_is_connected){
				entry.put("status", "On");
			}else{
				entry.put("status", "Off");
			}
			entry.put("linkType", "MT");
			m_handler.onEvent(entry);
			entry.put("linkType", "MO");
			m_handler.onEvent(entry);
			entry.put("linkType", "RPT");
			m_handler.onEvent(entry);
		}

	}
	/**
	 * Returns false for null or empty content. needRpt must be a numeric string, because
	 * Integer.valueOf throws NumberFormatException on null or non-digits. On success the part
	 * count is written back into the same map under feeCount as a string.
	 */
	public boolean sendMessage(Map<String,Object> message) throws Exception{
		String msg_content = (String)message.get("msgContent");
		if(msg_content==null || msg_content.length()==0){
			return false;
		}

		String mobile_phone = (String)message.get("mobile");
		String source_name = (String)message.get("accSvcId");
		String source_msg_id = (String)message.get("msgId");
		String msg_content_type = (String)message.get("msgContentType");
		int report_flag = Integer.valueOf((String)message.get("needRpt")).intValue();
		// 服务类型,最终发码给网关的服务类型
		String service_type = m_cmpp_client_config.getServiceType();
		// The configured service type wins. The message's svcType is used only when the config
		// value is null or empty.
		if (service_type == null || service_type.length() == 0) {
            service_type = (String) message.get("svcType");
        }
		int fee_count = 1;
		// 实体模式判断签名
        if ((m_cmpp_client_config.isSupportSign() || m_cmpp_client_config.isSupportFrontSign()) && !m_cmpp_client_config.isSupportChannelSign()) {
        	String signature = (String) message.get("signature");
        	if (signature != null && !signature.isEmpty()) {
                if (m_cmpp_client_config.isSupportSign() && !m_cmpp_client_config.isSupportFrontSign()) { //后置模式
                    msg_content = this.sign(msg_content, signature, (String) message.get("userId"), msg_content_type);
                } else if (m_cmpp_client_config.isSupportFrontSign() && !m_cmpp_client_config.isSupportSign()) { //前置模式
                    msg_content = this.frontSign(msg_content, signature, (String) message.get("userId"), msg_content_type);
                }
            }
        }

		// The length test counts the signed content plus the channel signature. For example, max
		// 70, content 68 and channelSignLength 3 gives 71, which is over 70, so the long path is
		// taken. With long SMS disabled, long content is instead cut into plain parts by
		// sendCommonSms.
		if(LongSmsUtil.isLongSms(msg_content_type)){
			if((m_support_long_sms) &&
					(msg_content != null)
					&& (msg_content.length() + m_cmpp_client_config.channelSignLength > m_cmpp_client_config.getMaxSmsLen())){
				fee_count = this.sendLongSms(message,mobile_phone,
						(String) message.get("extNo"),
						msg_content, service_type, report_flag,
						source_name, source_msg_id);

			}else{
				if(msg_content == null){
					msg_content="";
				}
				fee_count = this.sendCommonSms(message,mobile_phone,
						(String) message.get("extNo"), msg_content,
						service_type, report_flag,source_name,source_msg_id);
			}
		}else if(WapPushUtil.isWapPush(msg_content_type)){
			// Subject and URL are extracted before the support check, so the fallback text can
			// reuse them.
			boolean is_wap_push_support = false;
			String subject = WapPushUtil.getSubject(msg_content);
			String url = WapPushUtil.getURL(msg_content);
			if(m_support_wap_push==true){
				is_wap_push_support = true;
				fee_count = this.sendWapPushSms(message,mobile_phone,
						(String) message.get("extNo"), subject, url,
						service_type, report_flag, source_name, source_msg_id);
			}
			// With WAP push disabled, the message is resent as plain text "subject", a blank line,
			// then "url", and billed by the plain splitter.
			if(is_wap_push_support==false){
				msg_content = subject + "\n\n" + url;
				fee_count = this.sendCommonSms(message, mobile_phone,
						(String) message.get("extNo"), msg_content,
						service_type, report_flag,source_name,source_msg_id);
			}
		}else{
			// 普通短信
			fee_count = this.sendCommonSms(message,mobile_phone,
					(String) message.get("extNo"), msg_content,
					service_type, report_flag,source_name,source_msg_id);
		}
		// Every builder returns 0 on failure, so only a positive part count is reported as
		// success.
		if(fee_count  > 0){
			message.put("feeCount", String.valueOf(fee_count));
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 签名 - 后置模式
	 * @param msg_content
	 * @param signature
	 * @return
	 */
	protected String sign(String msg_content, String signature, String sender, String msg_content_type) {
		// 签名内容不为空
		if (signature == null || signature.length() <= 0) {
			// Early exits in order: an empty signature returns the content as it is, including
			// null. A positive channel signature length also returns it unchanged. Null content
			// with a signature returns the bare signature.
			return msg_content;
		}

		// 通道支持签名，则不需要签名（通道签名）
		if (m_cmpp_client_config.channelSignLength > 0) {
			return msg_content;
		}

		// 短信内容为空，则发送签名内容
		if (msg_content == null) {
			return signature;
		}

		// WAP-push content is rebuilt rather than appended to: "wap:", the bracketed signature,
		// the subject, ":" and the URL. For example, signature "ABC", subject "Hi" and URL "u1"
		// with full-width format gives "wap:【ABC】Hi:u1".
		if (WapPushUtil.isWapPush(msg_content_type)) {
			try {
				// 指定用户列表的签名规则
				if(m_cmpp_client_config.getQjsignUserList()!=null && m_cmpp_client_config.getQjsignUserList().length>0){
					// Senders on the configured user list always get full-width brackets, whatever
					// isSignFormat says. Everyone else follows isSignFormat. A null sender skips
					// every list entry and so takes the format-based rule.
					boolean flag = true;
					for(int i=0 ; i<m_cmpp_client_config.getQjsignUserList().length ; i++){
						if(sender==null){
							continue;
						}
						if(sender.equals(m_cmpp_client_config.getQjsignUserList()[i])==true){
							// 提取主题
							String subject = WapPushUtil.getSubject(msg_content);
							// 提取链接
							String url = WapPushUtil.getURL(msg_content);
							// 进行拼接
							msg_content = "wap:【" + signature + "】" + subject + ":" + url;
							flag = false;
							break;
						}
					}

					// flag is still true only when no list entry matched the sender.
					if(flag){
						if (m_cmpp_client_config.isSignFormat()) {
							//　提取主题
							String subject = WapPushUtil.getSubject(msg_content);
							// 提取链接
							String url = WapPushUtil.getURL(msg_content);
							// 进行拼接
							msg_content = "wap:【" + signature + "】" + subject + ":" + url;
						} else {
							// 提取主题
							String subject = WapPushUtil.getSubject(msg_content);
							// 提取链接
							String url = WapPushUtil.getURL(msg_content);
							msg_content = "wap:" + "[" + signature + "]" + subject + ":" + url;
						}
					}
				}else{
					if (m_cmpp_client_config.isSignFormat()) {
						//　提取主题
						String subject = WapPushUtil.getSubject(msg_content);
						// 提取链接
						String url = WapPushUtil.getURL(msg_content);
						// 进行拼接
						msg_content = "wap:【" + signature + "】" + subject + ":" + url;
					} else {
						// 提取主题
						String subject = WapPushUtil.getSubject(msg_content);
						// 提取链接
						String url = WapPushUtil.getURL(msg_content);
						msg_content = "wap:" + "[" + signature + "]" + subject + ":" + url;
					}
				}

			} catch (Exception e) {
				// Any exception in the list handling falls back to the format-based rewrite of the
				// current content, so a signature is still applied.
				if (m_cmpp_client_config.isSignFormat()) {
					//　提取主题
					String subject = WapPushUtil.getSubject(msg_content);
					// 提取链接
					String url = WapPushUtil.getURL(msg_content);
					// 进行拼接
					msg_content = "wap:【" + signature + "】" + subject + ":" + url;
				} else {
					// 提取主题
					String subject = WapPushUtil.getSubject(msg_content);
					// 提取链接
					String url = WapPushUtil.getURL(msg_content);
					msg_content = "wap:" + "[" + signature + "]" + subject + ":" + url;
				}
			}
		} else {
			// Plain text gets the signature appended at the end. For example, "Hello" with "ABC"
			// gives "Hello【ABC】" in full-width format and "Hello[ABC]" otherwise.
			try {
				// 指定用户列表的签名规则
				if(m_cmpp_client_config.getQjsignUserList()!=null && m_cmpp_client_config.getQjsignUserList().length>0){
					boolean flag = true;
					for(int i=0 ; i<m_cmpp_client_config.getQjsignUserList().length ; i++){
						if(sender==null){
							continue;
						}
						if(sender.equals(m_cmpp_client_config.getQjsignUserList()[i])==true){
							// 进行拼接
							msg_content = msg_content + "【" + signature + "】";
							flag = false;
							break;
						}
					}
					if(flag){
						// 判断签名的格式
						if (m_cmpp_client_config.isSignFormat()) {
							// 进行拼接
							msg_content = msg_content + "【" + signature + "】";
						} else {
							// 进行拼接
							msg_content = msg_content + "[" + signature + "]";
						}
					}
				}else{
					// 判断签名的格式
					if (m_cmpp_client_config.isSignFormat()) {
						// 进行拼接
						msg_content = msg_content + "【" + signature + "】";
					} else {
						// 进行拼接
						msg_content = msg_content + "[" + signature + "]";
					}
				}

			} catch (Exception e) {
				// 判断签名的格式
				if (m_cmpp_client_config.isSignFormat()) {
					// 进行拼接
					msg_content = msg_content + "【" + signature + "】";
				} else {
					// 进行拼接
					msg_content = msg_content + "[" + signature + "]";
				}
			}
		}

		return msg_content;
	}

	/**
	 * 签名 - 前置模式
	 * @param msg_content
	 * @param signature
	 * @return
	 */
	protected String frontSign(String msg_content, String signature, String sender, String msg_content_type) {
		// 签名内容不为空
		if (signature == null || signature.length() <= 0) {
			// Same three early exits as sign, in the same order: empty signature, positive channel
			// signature length, then null content returning the bare signature.
			return msg_content;
		}

		// 通道支持签名，则不需要签名（通道签名）
		if (m_cmpp_client_config.channelSignLength > 0) {
			return msg_content;
		}

		// 短信内容为空，则发送签名内容
		if (msg_content == null) {
			return signature;
		}

		// WAP-push content is rebuilt exactly as in sign, with the signature right after "wap:".
		// Front and back modes therefore give the same WAP text.
		if (WapPushUtil.isWapPush(msg_content_type)) {
			try {
				// 指定用户列表的签名规则
				if(m_cmpp_client_config.getQjsignUserList()!=null && m_cmpp_client_config.getQjsignUserList().length>0){
					boolean flag = true;
					for(int i=0 ; i<m_cmpp_client_config.getQjsignUserList().length ; i++){
						if(sender==null){
							continue;
						}
						if(sender.equals(m_cmpp_client_config.getQjsignUserList()[i])==true){
							// 提取主题
							String subject = WapPushUtil.getSubject(msg_content);
							// 提取链接
							String url = WapPushUtil.getURL(msg_content);
							// 进行拼接
							msg_content = "wap:【" + signature + "】" + subject + ":" + url;
							flag = false;
							break;
						}
					}

					// Reached only when the sender is null or not on the list. Bracket style then
					// follows isSignFormat.
					if(flag){
						if (m_cmpp_client_config.isSignFormat()) {
							//　提取主题
							String subject = WapPushUtil.getSubject(msg_content);
							// 提取链接
							String url = WapPushUtil.getURL(msg_content);
							// 进行拼接
							msg_content = "wap:【" + signature + "】" + subject + ":" + url;
						} else {
							// 提取主题
							String subject = WapPushUtil.getSubject(msg_content);
							// 提取链接
							String url = WapPushUtil.getURL(msg_content);
							msg_content = "wap:" + "[" + signature + "]" + subject + ":" + url;
						}
					}
				}else{
					if (m_cmpp_client_config.isSignFormat()) {
						//　提取主题
						String subject = WapPushUtil.getSubject(msg_content);
						// 提取链接
						String url = WapPushUtil.getURL(msg_content);
						// 进行拼接
						msg_content = "wap:【" + signature + "】" + subject + ":" + url;
					} else {
						// 提取主题
						String subject = WapPushUtil.getSubject(msg_content);
						// 提取链接
						String url = WapPushUtil.getURL(msg_content);
						msg_content = "wap:" + "[" + signature + "]" + subject + ":" + url;
					}
				}

			} catch (Exception e) {
				if (m_cmpp_client_config.isSignFormat()) {
					//　提取主题
					String subject = WapPushUtil.getSubject(msg_content);
					// 提取链接
					String url = WapPushUtil.getURL(msg_content);
					// 进行拼接
					msg_content = "wap:【" + signature + "】" + subject + ":" + url;
				} else {
					// 提取主题
					String subject = WapPushUtil.getSubject(msg_content);
					// 提取链接
					String url = WapPushUtil.getURL(msg_content);
					msg_content = "wap:" + "[" + signature + "]" + subject + ":" + url;
				}
			}
		} else {
			// Plain text gets the signature as a prefix. For example, "Hello" with "ABC" gives
			// "【ABC】Hello" or "[ABC]Hello". The long-SMS and other branches build identical
			// strings.
			try {
				// 指定用户列表的签名规则
				if(m_cmpp_client_config.getQjsignUserList()!=null && m_cmpp_client_config.getQjsignUserList().length>0){
					boolean flag = true;
					for(int i=0 ; i<m_cmpp_client_config.getQjsignUserList().length ; i++){
						if(sender==null){
							continue;
						}
						// Listed senders always get the full-width prefix, whatever the content
						// type or format flag.
						if(sender.equals(m_cmpp_client_config.getQjsignUserList()[i])==true){
							// 进行拼接
							if (LongSmsUtil.isLongSms(msg_content_type)) {
								msg_content = "【" + signature + "】" + msg_content;
							} else {
								msg_content = "【" + signature + "】" + msg_content;
							}
							flag = false;
							break;
						}
					}
					if(flag){
						if (LongSmsUtil.isLongSms(msg_content_type)) {
							// 判断前签名的格式
							if (m_cmpp_client_config.isSignFormat()) {
								// 进行拼接
								msg_content = "【" + signature + "】" + msg_content;
							} else {
								// 进行拼接
								msg_content = "[" + signature + "]" + msg_content;
							}
						} else {
							// 判断前签名的格式
							if (m_cmpp_client_config.isSignFormat()) {
								// 进行拼接
								msg_content = "【" + signature + "】" + msg_content;
							} else {
								// 进行拼接
								msg_content = "[" + signature + "]" + msg_content;
							}
						}
					}
				}else{
					if (LongSmsUtil.isLongSms(msg_content_type)) {
						// 判断前签名的格式
						if (m_cmpp_client_config.isSignFormat()) {
							// 进行拼接
							msg_content = "【" + signature + "】" + msg_content;
						} else {
							// 进行拼接
							msg_content = "[" + signature + "]" + msg_content;
						}
					} else {
						// 判断前签名的格式
						if (m_cmpp_client_config.isSignFormat()) {
							// 进行拼接
							msg_content = "【" + signature + "】" + msg_content;
						} else {
							// 进行拼接
							msg_content = "[" + signature + "]" + msg_content;
						}
					}
				}

			} catch (Exception e) {
				// An exception falls back to the format-based prefix on the unmodified content.
				if (LongSmsUtil.isLongSms(msg_content_type)) {
					// 判断前签名的格式
					if (m_cmpp_client_config.isSignFormat()) {
						// 进行拼接
						msg_content = "【" + signature + "】" + msg_content;
					} else {
						// 进行拼接
						msg_content = "[" + signature + "]" + msg_content;
					}
				} else {
					// 判断前签名的格式
					if (m_cmpp_client_config.isSignFormat()) {
						// 进行拼接
						msg_content = "【" + signature + "】" + msg_content;
					} else {
						// 进行拼接
						msg_content = "[" + signature + "]" + msg_content;
					}
				}
			}
		}

		return msg_content;
	}

	/**
	 * Returns true only when a connector accepted the packet. If a whole pass finds no connected
	 * connector, the loop ends and false is returned. While some connector is connected but every
	 * window is full, the method keeps rescanning with 5 ms pauses and does not return. Any
	 * exception is logged and yields false.
	 */
	private boolean sendMsgPacket(MsgPacket msg_packet){
		boolean flag = false;
		CMPP20Connector cmpp_connector = null;
		try {
			int connector_count = m_cmpp_connector_list.size();
			if(m_cmpp_connector_using_index >= connector_count){
				m_cmpp_connector_using_index = 0;
			}
			// Post-increment: this call starts at the old cursor and the next call starts one
			// further on. With 3 connectors and cursor 2, this call scans 2, 0, 1.
			int index = m_cmpp_connector_using_index++;
			boolean any_connected = false;
			for(int i=index;i<index+connector_count;i++){
				cmpp_connector = m_cmpp_connector_list.get(i%connector_count);
				if(cmpp_connector.isConnected()){
					any_connected = true;
					// Without a window the first connected connector gets the packet, even if many
					// submits to it are still unanswered.
					if (msg_sliding_window_size <= 0){
						flag = cmpp_connector.sendMsgPacket(msg_packet);
						break;
					}else{
						// The window check, the map update and the send happen under the
						// connector's map lock, so two senders cannot both take the last free
						// slot.
						synchronized(cmpp_connector.m_connector_sequence_map){
							if(cmpp_connector.m_connector_sequence_map.size()<msg_sliding_window_size){
								// With the window on, only MsgSubmit packets can pass. Any other
								// type throws ClassCastException, which the outer catch logs
								// before returning false.
								MsgSubmit mSubimt = (MsgSubmit) msg_packet;
								// The sequence id is recorded with its send time before sending,
								// so the slot counts as taken while the send is under way.
								cmpp_connector.m_connector_sequence_map.put(mSubimt.getSequence_Id(), System.currentTimeMillis());
								flag = cmpp_connector.sendMsgPacket(msg_packet);
								break;
							}else{

								// Full window: at most one entry older than the window timeout is
								// evicted per visit. The scan then moves to the next connector,
								// and the freed slot is used on a later pass.
								Iterator<Integer> it = cmpp_connector.m_connector_sequence_map.keySet().iterator();
								long now = System.currentTimeMillis();
								while(it.hasNext()){
									Integer key = it.next();
									Long time = cmpp_connector.m_connector_sequence_map.get(key);
									// The window timeout is in seconds. With 30, an entry sent
									// more than 30000 ms ago counts as expired.
									if(time<now-m_cmpp_client_config.getMsg_sliding_window_timeout()*1000){
										cmpp_connector.m_connector_sequence_map.remove(key);
										break;
									}
								}
							}
						}

					}
				}
				// After the last connector of a pass, if any was connected, i is reset so that the
				// loop increment lands back on the starting index.
				if(any_connected && i==index+connector_count-1){
					any_connected = false;
					i=index-1;
					Thread.sleep(5);
				}
			}
		} catch (Exception e) {
			LogUtils.warn(e);
		}
		return flag;

	}

	/**
	 * Joins the SP service code and the extension, then cuts it back to the first allowed code
	 * that prefixes it. For example, SP "1065" and extension "88" give "106588". With an allowed
	 * list ["1065"] that becomes "1065", while with ["106588","1065"] it stays "106588". List
	 * order decides when several codes match.
	 */
	private String getFullServiceCode(String sender_address){
		String service_code = m_cmpp_client_config.getSPServiceCode();
		if(sender_address!=null){
			service_code = service_code + sender_address;
		}
		ArrayList allowed_service_code_list = m_cmpp_client_config.getAllowedServiceCodeList();

		// 所附加的扩展码只能是在分配的扩展码列表中
		for(int i=0;i<allowed_service_code_list.size();i++){
			String service_code_in_config = (String) allowed_service_code_list.get(i);
			if(service_code.startsWith(service_code_in_config)){
				service_code = service_code_in_config;
				break;
			}
		}


		// Positive fixed length pads with '0' or truncates. For example, length 8 turns "106588"
		// into "10658800", and length 4 turns it into "1065". A value of 0 or less leaves the code
		// alone.
		int fixed_service_code_len = m_cmpp_client_config.getFixedServiceCodeLen();
		if(fixed_service_code_len > 0){
			if(fixed_service_code_len > service_code.length()){
				int left_length = fixed_service_code_len - service_code.length();
				for(int i=0;i<left_length;i++){
					service_code += "0";
				}
			}else{
				service_code = service_code.substring(0, fixed_service_code_len);
			}
		}
		return service_code;
	}

	/**
	 * Fills the header fields shared by every part. Each call draws a new sequence id, so every
	 * part of a message has its own sequence id and only the first is tracked in the shared map.
	 */
	private void assignSubmit(Map<String,Object> message,MsgSubmit msg_submit,
							  int report_flag,String service_type,
							  String expire_time,String sender_address,
							  String mobile_phone){
		msg_submit.setSequence_Id(MsgUtils.getSeq());
		msg_submit.setRegistered_Delivery((byte)report_flag);
		msg_submit.setService_Id(service_type);					// 信息类型
		msg_submit.setMsg_src(m_cmpp_client_config.getSPCorpID());
		msg_submit.setValId_Time(expire_time);
		msg_submit.setAt_Time("");
		String service_no_postfix = "";
		// With exclusion off, the message's serviceNoPostfix is trimmed and placed before the
		// sender address. A missing or blank value counts as empty.
		if(!m_cmpp_client_config.isExcludeTailNo()){
			service_no_postfix = (String) message.get("serviceNoPostfix");
			if(service_no_postfix==null || service_no_postfix.trim().length()==0){
				service_no_postfix="";
			}else{
				service_no_postfix = service_no_postfix.trim();
			}
		}
		if(sender_address==null || sender_address.trim().length()==0){
			sender_address="";
		}else{
			sender_address = sender_address.trim();
		}
		service_no_postfix+=sender_address;
		// The combined postfix goes through getFullServiceCode, so allowed-list cutting and
		// fixed-length padding apply to the whole extension.
		msg_submit.setSrc_Id(getFullServiceCode(service_no_postfix));
		msg_submit.setDest_terminal_Id(mobile_phone);
	}

    /**
     * Cuts the text into chunks of max_sms_len characters and sends each chunk as a separate
     * submit without a UDH header. Returns the number of parts sent, 0 on any failure, and 0 for
     * empty content because the loop never runs. A max length of 0 throws ArithmeticException on
     * the division.
     */
    public int sendCommonSms(Map<String,Object> message,String mobile_phone,String sender_address,String msg_content,
			String service_type,int report_flag,String source_name,String source_msg_id) throws IOException{
		int part_index = 0;

		String expire_time = "";
		int actual_feeCount = 0;

		// The validity time is left empty unless a positive stay is configured. It is computed in
		// int milliseconds, which stays in range up to 35791 minutes.
		int smg_stay_minutes = m_cmpp_client_config.getSMGStayMinutes();
		if(smg_stay_minutes > 0)
		{
			Date now = new Date();
			Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
			expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
		}

		int max_sms_len = m_cmpp_client_config.getMaxSmsLen();		// 最大的拆分信息长度
		int pk_number = 1;


		// Ceiling division. For example, 150 characters with max 70 gives 70, 70 and 10, so
		// pk_total is 3.
		int pk_total = msg_content.length()/max_sms_len;
		if(msg_content.length() % max_sms_len!=0){
			pk_total++;
		}
		// The billed count is taken before the optional extra below, so feeCount never includes
		// it.
		actual_feeCount = pk_total;
		// 无通道签名且规避网关签名时，总条数加一
		if(m_cmpp_client_config.channelSignLength<=0 && m_cmpp_client_config.isAvoidSMGSignature())
		{
			pk_total++;
		}

		while(msg_content.length()>0){
			String msg_content_part = "";
			if(msg_content.length()>max_sms_len){
				msg_content_part = msg_content.substring(0,max_sms_len);
				msg_content = msg_content.substring(max_sms_len);

			}else{
				msg_content_part = msg_content;
				msg_content = "";
			}
			byte[] msg_content_part_ucs2=null;
			try{
				// UnicodeBigUnmarked is UTF-16 big-endian without a byte-order mark, two bytes per
				// character in the basic plane. The platform default charset is the fallback.
				msg_content_part_ucs2 = msg_content_part.getBytes("UnicodeBigUnmarked");
				if(msg_content_part_ucs2==null){
					msg_content_part_ucs2 = msg_content_part.getBytes();
				}
			}catch(Exception ex){
				msg_content_part_ucs2 = msg_content_part.getBytes();
			}
			MsgSubmit msg_submit = new MsgSubmit();
			assignSubmit(message,msg_submit,report_flag,service_type,expire_time,sender_address,mobile_phone);
			msg_submit.setTP_udhi((byte) 0x00);
			msg_submit.setMsgContentBytes(msg_content_part_ucs2);
			if(m_cmpp_client_config.isAvoidSMGSignature()){
				msg_submit.setMsg_Fmt((byte) 9);
			}else{
				msg_submit.setMsg_Fmt((byte) 8);
			}
			msg_submit.setPk_number((byte)pk_number);
			pk_number++;
			msg_submit.setPk_total((byte)pk_total);
			Date now = new Date();
			String submit_time = Misc.dateToString(now);

			// Only the first part is registered, and its value carries the billed count, so a
			// whole message produces one answer or timeout.
			if(part_index==0){
				synchronized(this.m_sequence_2_msg_id_map)
				{
					this.m_sequence_2_msg_id_map.put(msg_submit.getSequence_Id(), source_name + ";" + source_msg_id + ";" + submit_time + ";" + actual_feeCount);

				}
			}
			// Each part first waits on the configured speed limit. An interruption abandons the
			// message with 0.
			if(m_cmpp_client_config.isTestMode()==false){
				try {
					m_redis_speed_limit.blockSpeedLimit(m_cmpp_client_config.getConfigFileName(), m_cmpp_client_config.getLimitSpeedCycle(), m_cmpp_client_config.getLimitSpeedMaxCount());
				} catch (InterruptedException e) {
					e.printStackTrace();
					return 0;
				}
				boolean submit_succ = this.sendMsgPacket(msg_submit);
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				// The Fail answer is emitted only when the first part fails. A failure on a later
				// part only returns 0.
				if(submit_succ == false){

					if(part_index==0){
						synchronized(this.m_sequence_2_msg_id_map)
						{
							this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
						}
						Map<String,Object> message_reply = new HashMap<String,Object >();
						message_reply.put("accSvcId", source_name);
						message_reply.put("msgId", source_msg_id);
						message_reply.put("ansStat", "Fail");
						message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
						message_reply.put("feeCount", String.valueOf(actual_feeCount));
						message_reply.put("dataType", "MA");
						message_reply.put("eventType", "rcvData");
						m_handler.onEvent(message_reply);
					}
					return 0;
				}
			}
			else
			{
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				Map<String,Object> original_reply = new HashMap<String,Object >();
				original_reply.put("accSvcId", source_name);
				original_reply.put("msgId", source_msg_id);
				original_reply.put("gwMsgId", source_msg_id);
				original_reply.put("ansStat", "Succ");
				original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
				original_reply.put("dataType", "MA");
				original_reply.put("answerType", "originalAnswer");
				original_reply.put("eventType", "rcvData");
				original_reply.put("feeCount", String.valueOf(actual_feeCount));
				m_handler.onEvent(original_reply);
				if(part_index==0){
					synchronized(this.m_sequence_2_msg_id_map)
					{
						this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
					}
					Map<String,Object> message_reply = new HashMap<String,Object >();
					message_reply.put("accSvcId", source_name);
					message_reply.put("msgId", source_msg_id);
					message_reply.put("gwMsgId", source_msg_id);
					message_reply.put("ansStat", "Succ");
					message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					message_reply.put("feeCount", String.valueOf(actual_feeCount));
					m_handler.onEvent(message_reply);
					Map<String,Object> message_report = new HashMap<String,Object >();
					message_report.put("accSvcId", source_name);
					message_report.put("msgId", source_msg_id);
					message_report.put("gwMsgId", source_msg_id);
					message_report.put("mobile", "86" + message.get("mobile"));
					message_report.put("rptStat", "Succ");
					message_report.put("dataType", "RPT");
					message_report.put("eventType", "rcvData");
					m_handler.onEvent(message_report);
				}
			}
			part_index++;
		}
		// Equals the number of chunks, which is the billed count, not pk_total.
		return part_index;
	}

	/**
	 * Cycles 1, 2, … up to Integer.MAX_VALUE/16 (134217727). The call that finds that value resets
	 * the counter and returns 0, and counting restarts from 1. Callers keep only the value mod
	 * 256.
	 */
	private int getRefNumber(){
		if(m_ref_number.compareAndSet(Integer.MAX_VALUE/16, 0)){
			return 0;
		}else{
			return m_ref_number.incrementAndGet();
		}
	}

	/**
	 * Ceiling division. For example, 300 bytes with part length 134 gives 3.
	 */
	private int getPartCount(int contentLength,int partLength){
		int part_count = contentLength/partLength;
		if(contentLength % partLength!=0){
			part_count++;
		}
		return part_count;
	}

	/**
	 * 获取短信的条数（计费条数）
	 * @param message
	 * @return
	 */
	public int getFeeCount(Map<String, Object> message) {
		String msg_content = (String) message.get("msgContent");					// 短信内容
		String msg_content_type = (String) message.get("msgContentType");			// 短信类型

		// 实体模式判断签名
		if ((m_cmpp_client_config.isSupportSign() || m_cmpp_client_config.isSupportFrontSign()) && !m_cmpp_client_config.isSupportChannelSign()) {
			String signature = (String) message.get("signature");                   // 签名内容
			if (signature != null && !signature.isEmpty()) {
				msg_content = msg_content + "[" + signature + "]";
			}
		}

		// 短信类型
		if (LongSmsUtil.isLongSms(msg_content_type)) {
			// Uses the same threshold as sendMessage, so the estimate picks the same splitter that
			// the send would use.
			if ((m_support_long_sms)
					&& (msg_content != null)
					&& (msg_content.length() + m_cmpp_client_config.channelSignLength > m_cmpp_client_config.getMaxSmsLen())) {
				return this.getFeeCountLongSMS(msg_content);
			} else {
				if (msg_content == null) {
					msg_content = "";
				}
				return this.getFeeCountByCommonSMS(msg_content);
			}
		} else {
			return this.getFeeCountByCommonSMS(msg_content);
		}
	}

	/**
	 * 通过普通短信的方式获取短信的条数
	 * @param msg_content
	 * @return
	 */
	private int getFeeCountByCommonSMS(String msg_content){
		// Ceiling of characters divided by max length. For example, 71 characters with max 70
		// gives 2.
		int max_sms_len = m_cmpp_client_config.getMaxSmsLen();
		int pk_total = msg_content.length() / max_sms_len;
		if (msg_content.length() % max_sms_len != 0) {
			pk_total++;
		}

		return pk_total;
	}

	/**
	 * 通过长短信方式获取短信的条数
	 * @param msg_content
	 * @return
	 */
	private int getFeeCountLongSMS(String msg_content){
		// Counts UCS2 bytes plus two bytes per channel-signature character, in parts of (max - 3)
		// * 2 bytes. With max 70 a part holds 134 bytes. For example, 100 characters (200 bytes)
		// with no channel signature gives 2 parts.
		byte[] msg_content_ucs2 = null;
		try {
			msg_content_ucs2 = msg_content.getBytes("UnicodeBigUnmarked");
			if (msg_content_ucs2 == null) {
				msg_content_ucs2 = msg_content.getBytes();
			}
		} catch (Exception ex) {
			msg_content_ucs2 = msg_content.getBytes();
		}
		int msg_content_ucs2_len = msg_content_ucs2.length + m_cmpp_client_config.getChannelSignLength() * 2;
		int part_len = (m_cmpp_client_config.m_max_sms_len - 3) * 2;
		int part_count = msg_content_ucs2_len / part_len;
		if (msg_content_ucs2_len % part_len != 0) {
			part_count++;
		}

		return part_count;
	}

	/**
	 * 长短信，软构方式拆分UDH头(文本短信)
	 * @param message				消息
	 * @param mobile_phone			目标手机号
	 * @param sender_address		扩展码
	 * @param msg_content			短信内容
	 * @param service_type			服务类型
	 * @param report_flag			是否需要状态报告
	 * @param source_name			来源
	 * @param source_msg_id			消息ID
	 * @return
	 * @throws IOException
	 */
	public int sendFrontSignLongSms(Map<String,Object> message,String mobile_phone,String sender_address,String msg_content,
			String service_type,int report_flag,String source_name,String source_msg_id) throws IOException{

		String expire_time = "";
		int smg_stay_minutes = m_cmpp_client_config.getSMGStayMinutes();
		if(smg_stay_minutes > 0)
		{
			Date now = new Date();
			Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
			expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
		}

		byte[] msg_content_ucs2=null;
		try{
			msg_content_ucs2 = msg_content.getBytes("UnicodeBigUnmarked");
			if(msg_content_ucs2==null)			// 转换失败则使用默认编码
				msg_content_ucs2 = msg_content.getBytes();
		}catch(Exception ex){
			msg_content_ucs2 = msg_content.getBytes();
		}

		// The channel signature is added only to count the parts. The length is then reset to the
		// real byte count, which drives the copying.
		int msg_content_ucs2_len = msg_content_ucs2.length + m_cmpp_client_config.getChannelSignLength() * 2;	// 短信内容长度
		// One reference byte is shared by every part so they can be grouped. The cast keeps the
		// low 8 bits.
		byte reference_num = (byte)(getRefNumber()%256);
		int part_len = (m_cmpp_client_config.m_max_sms_len-3)*2;
		int part_count = this.getPartCount(msg_content_ucs2_len, part_len);		// 拆分次数
		msg_content_ucs2_len = msg_content_ucs2.length;

		for(int i=0;i<part_count;i++){
			// Six-byte header: the code sets byte 3 to the reference, byte 4 to the total and byte
			// 5 to this part's 1-based index. Counts above 255 wrap when cast to byte.
			byte[] tp_udhiHead = new byte[6];
			tp_udhiHead[0]=0x05;
			tp_udhiHead[1]=0x00;
			tp_udhiHead[2]=0x03;
			tp_udhiHead[3]=reference_num;
			tp_udhiHead[4]=(byte)part_count;
			tp_udhiHead[5]=(byte)(i+1);
			byte[] msg_content_part_bytes = null;				// 短信内容(单条)
			if(i == 0){
				msg_content_part_bytes = new byte[6+part_len - m_cmpp_client_config.channelSignLength * 2];
				System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
				System.arraycopy(msg_content_ucs2,0,msg_content_part_bytes,6, part_len - m_cmpp_client_config.channelSignLength * 2);
				msg_content_ucs2_len-=part_len - m_cmpp_client_config.channelSignLength * 2;
			} else {
				// Later parts continue from where the previous copy ended, which is total length
				// minus remaining bytes, and take at most part_len.
				int copy_len = Math.min(msg_content_ucs2_len, part_len);
				msg_content_part_bytes = new byte[6 + copy_len];
				System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
				System.arraycopy(msg_content_ucs2,msg_content_ucs2.length - msg_content_ucs2_len,msg_content_part_bytes,6, copy_len);
				msg_content_ucs2_len -= copy_len;
			}

			MsgSubmit msg_submit = new MsgSubmit();
			assignSubmit(message, msg_submit, report_flag, service_type, expire_time, sender_address, mobile_phone);

			msg_submit.setTP_udhi((byte)0x01);
			msg_submit.setMsgContentBytes(msg_content_part_bytes);
			// The format byte here follows the channel-signature flag, unlike sendLongSms, which
			// uses the avoidance flag.
			if(m_cmpp_client_config.isSupportChannelSign() == false){
				msg_submit.setMsg_Fmt((byte)9);
			}else{
				msg_submit.setMsg_Fmt((byte) 8);
			}
			msg_submit.setPk_number((byte)(i+1));
			msg_submit.setPk_total((byte)(part_count));
			Date now = new Date();
			String submit_time = Misc.dateToString(now);

			// The first part's entry carries part_count as the billed count for any answer or
			// timeout.
			if(i==0){
				synchronized(this.m_sequence_2_msg_id_map)
				{
					this.m_sequence_2_msg_id_map.put(msg_submit.getSequence_Id(), source_name + ";" + source_msg_id + ";" + submit_time + ";" + part_count);
				}
			}
			if(m_cmpp_client_config.isTestMode()==false)
			{
				try {
					m_redis_speed_limit.blockSpeedLimit(m_cmpp_client_config.getConfigFileName(), m_cmpp_client_config.getLimitSpeedCycle(), m_cmpp_client_config.getLimitSpeedMaxCount());
				} catch (InterruptedException e) {
					e.printStackTrace();
					return 0;
				}
				boolean submit_succ = this.sendMsgPacket(msg_submit);
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				if(submit_succ == false){

					// As in sendCommonSms, only a failed first part emits the Fail answer. Any
					// failure returns 0.
					if(i==0){
						synchronized(this.m_sequence_2_msg_id_map)
						{
							this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
						}
						Map<String,Object> message_reply = new HashMap<String,Object >();
						message_reply.put("accSvcId", source_name);
						message_reply.put("msgId", source_msg_id);
						message_reply.put("ansStat", "Fail");
						message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
						message_reply.put("feeCount", String.valueOf(part_count));
						message_reply.put("dataType", "MA");
						message_reply.put("eventType", "rcvData");
						m_handler.onEvent(message_reply);
					}
					return 0;
				}
			}
			else
			{
				// Test mode fabricates a Succ answer per part. For the first part it also drops
				// the entry and emits one more Succ answer and an "86"-prefixed Succ report.
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				Map<String,Object> original_reply = new HashMap<String,Object >();
				original_reply.put("accSvcId", source_name);
				original_reply.put("msgId", source_msg_id);
				original_reply.put("gwMsgId", source_msg_id);
				original_reply.put("ansStat", "Succ");
				original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
				original_reply.put("dataType", "MA");
				original_reply.put("answerType", "originalAnswer");
				original_reply.put("eventType", "rcvData");
				original_reply.put("feeCount", String.valueOf(part_count));
				m_handler.onEvent(original_reply);
				if(i==0){
					synchronized(this.m_sequence_2_msg_id_map)
					{
						this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
					}
					Map<String,Object> message_reply = new HashMap<String,Object >();
					message_reply.put("accSvcId", source_name);
					message_reply.put("msgId", source_msg_id);
					message_reply.put("gwMsgId", source_msg_id);
					message_reply.put("ansStat", "Succ");
					message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
					message_reply.put("feeCount", String.valueOf(part_count));
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					m_handler.onEvent(message_reply);
					Map<String,Object> message_report = new HashMap<String,Object >();
					message_report.put("accSvcId", source_name);
					message_report.put("msgId", source_msg_id);
					message_report.put("gwMsgId", source_msg_id);
					message_report.put("mobile", "86" + message.get("mobile"));
					message_report.put("rptStat", "Succ");
					message_report.put("dataType", "RPT");
					message_report.put("eventType", "rcvData");
					m_handler.onEvent(message_report);
				}
			}
		}
		return part_count;

	}

	/**
	 * 长短信，软构方式拆分UDH头
	 * @param message				消息
	 * @param mobile_phone			目标手机号
	 * @param sender_address		扩展码
	 * @param msg_content			短信内容
	 * @param service_type			服务类型
	 * @param report_flag			是否需要状态报告
	 * @param source_name			来源
	 * @param source_msg_id			消息ID
	 * @return
	 * @throws IOException
	 */
	public int sendLongSms(Map<String,Object> message,String mobile_phone,String sender_address,String msg_content,
			String service_type,int report_flag,String source_name,String source_msg_id) throws IOException{

		String expire_time = "";
		int smg_stay_minutes = m_cmpp_client_config.getSMGStayMinutes();
		if(smg_stay_minutes > 0)
		{
			Date now = new Date();
			Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
			expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
		}

		byte[] msg_content_ucs2=null;
		try{
			msg_content_ucs2 = msg_content.getBytes("UnicodeBigUnmarked");
			if(msg_content_ucs2==null)
				msg_content_ucs2 = msg_content.getBytes();
		}catch(Exception ex){
			msg_content_ucs2 = msg_content.getBytes();
		}
		int msg_content_ucs2_len = msg_content_ucs2.length;
		// The reference comes from the shared counter, so consecutive long messages differ in
		// their low byte until it wraps after 256.
		byte reference_num = (byte)(getRefNumber()%256);
		int part_len = (m_cmpp_client_config.m_max_sms_len-3)*2;
		int part_count = getPartCount(msg_content_ucs2_len, part_len);
		int part_content_index = 0;

		for(int i=0;i<part_count;i++){
			byte[] tp_udhiHead = new byte[6];
			tp_udhiHead[0]=0x05;
			tp_udhiHead[1]=0x00;
			tp_udhiHead[2]=0x03;
			tp_udhiHead[3]=reference_num;
			tp_udhiHead[4]=(byte)part_count;
			tp_udhiHead[5]=(byte)(i+1);
			byte[] msg_content_part_bytes;
			// Full-size chunks advance the read offset by part_len. The last chunk takes whatever
			// remains, so no padding is sent.
			if(msg_content_ucs2_len > part_len){
				msg_content_part_bytes = new byte[6 + part_len];
				System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
				System.arraycopy(msg_content_ucs2, part_content_index, msg_content_part_bytes, 6, part_len);
				part_content_index += part_len;
				msg_content_ucs2_len -= part_len;
			}
			else{
				msg_content_part_bytes = new byte[6 + msg_content_ucs2_len];
				System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
				System.arraycopy(msg_content_ucs2, part_content_index, msg_content_part_bytes, 6, msg_content_ucs2_len);
				part_content_index += msg_content_ucs2_len;
				msg_content_ucs2_len -= msg_content_ucs2_len;
			}

			MsgSubmit msg_submit = new MsgSubmit();
			assignSubmit(message, msg_submit, report_flag, service_type, expire_time, sender_address, mobile_phone);

			msg_submit.setTP_udhi((byte)0x01);
			msg_submit.setMsgContentBytes(msg_content_part_bytes);
			if(m_cmpp_client_config.isAvoidSMGSignature()){
				msg_submit.setMsg_Fmt((byte)9);
			}else{
				msg_submit.setMsg_Fmt((byte) 8);
			}
			// In front-sign-only mode without a channel signature, part numbers start at 2 instead
			// of 1. The UDH index still starts at 1.
			if (m_cmpp_client_config.isSupportChannelSign() == false && m_cmpp_client_config.isSupportFrontSign() == true && m_cmpp_client_config.isSupportSign() == false) {
                msg_submit.setPk_number((byte) (i + 2));
            } else {
                msg_submit.setPk_number((byte) (i + 1));
            }

			// pk_total is set to part_count with a channel signature, and to part_count + 1
			// without one when avoidance is on. Otherwise it is left at MsgSubmit's default. The
			// UDH total always stays part_count.
			if(m_cmpp_client_config.channelSignLength<=0)
			{
				// 规避网关签名时总条数加一
				if(m_cmpp_client_config.isAvoidSMGSignature())
				{
					msg_submit.setPk_total((byte)(part_count+1));
				}
			}
			else
			{
				msg_submit.setPk_total((byte)(part_count));
			}
			Date now = new Date();
			String submit_time = Misc.dateToString(now);

			// Registered once per message, with part_count as the billed count.
			if(i==0){
				synchronized(this.m_sequence_2_msg_id_map)
				{
					this.m_sequence_2_msg_id_map.put(msg_submit.getSequence_Id(), source_name + ";" + source_msg_id + ";" + submit_time + ";" + part_count);

				}
			}
			if(m_cmpp_client_config.isTestMode()==false){
				try {
					m_redis_speed_limit.blockSpeedLimit(m_cmpp_client_config.getConfigFileName(), m_cmpp_client_config.getLimitSpeedCycle(), m_cmpp_client_config.getLimitSpeedMaxCount());
				} catch (InterruptedException e) {
					e.printStackTrace();
					return 0;
				}
				boolean submit_succ = this.sendMsgPacket(msg_submit);
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				if(submit_succ == false){

					// Only a failed first part removes its entry and emits Fail. A later failure
					// only returns 0.
					if(i==0){
						synchronized(this.m_sequence_2_msg_id_map)
						{
							this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
						}
						Map<String,Object> message_reply = new HashMap<String,Object >();
						message_reply.put("accSvcId", source_name);
						message_reply.put("msgId", source_msg_id);
						message_reply.put("ansStat", "Fail");
						message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
						message_reply.put("feeCount", String.valueOf(part_count));
						message_reply.put("dataType", "MA");
						message_reply.put("eventType", "rcvData");
						m_handler.onEvent(message_reply);
					}
					return 0;
				}
			}else{
				// Test mode: one Succ answer per part. The first part also gets an extra Succ
				// answer and a Succ report with an "86"-prefixed mobile.
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				Map<String,Object> original_reply = new HashMap<String,Object >();
				original_reply.put("accSvcId", source_name);
				original_reply.put("msgId", source_msg_id);
				original_reply.put("gwMsgId", source_msg_id);
				original_reply.put("ansStat", "Succ");
				original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
				original_reply.put("dataType", "MA");
				original_reply.put("answerType", "originalAnswer");
				original_reply.put("eventType", "rcvData");
				original_reply.put("feeCount", String.valueOf(part_count));
				m_handler.onEvent(original_reply);
				if(i==0){
					synchronized(this.m_sequence_2_msg_id_map)
					{
						this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
					}
					Map<String,Object> message_reply = new HashMap<String,Object >();
					message_reply.put("accSvcId", source_name);
					message_reply.put("msgId", source_msg_id);
					message_reply.put("gwMsgId", source_msg_id);
					message_reply.put("ansStat", "Succ");
					message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					message_reply.put("feeCount", String.valueOf(part_count));
					m_handler.onEvent(message_reply);
					Map<String,Object> message_report = new HashMap<String,Object >();
					message_report.put("accSvcId", source_name);
					message_report.put("msgId", source_msg_id);
					message_report.put("gwMsgId", source_msg_id);
					message_report.put("mobile", "86" + message.get("mobile"));
					message_report.put("rptStat", "Succ");
					message_report.put("dataType", "RPT");
					message_report.put("eventType", "rcvData");
					m_handler.onEvent(message_report);
				}
			}
		}
		return part_count;

	}

	AtomicLong dest_id = new AtomicLong();

	/**
	 * Builds one WAP-push body from fixed byte tables, the URL in the platform charset and the
	 * subject in UTF-8. It sends the body in parts of at most 140 bytes. Each part repeats the
	 * same 9-byte header and a 3-byte indicator, leaving 128 bytes of body per part.
	 */
	public int sendWapPushSms(Map<String,Object> message,String mobile_phone,String sender_address,
			String subject,String url,
			String service_type,int report_flag,
			String source_name,String source_msg_id) throws IOException{
		String expire_time = "";
		int smg_stay_minutes = m_cmpp_client_config.getSMGStayMinutes();
		if(smg_stay_minutes > 0)
		{
			Date now = new Date();
			Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
			expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
		}

		byte[] wap_push_udh = new byte[]{0xB,0x5,0x4,0xB,(byte)0x84,0x23,(byte)0xF0,0x0,0x3};
		byte[] sms_reference_num = new byte[1];
		byte[] sms_part_indicator = new byte[3];

		byte[] wap_push_pdu = new byte[]{0x6,0x4,0x3,(byte)0xAE,(byte)0x81,(byte)0xEA};
		byte[] wap_push_indicator = new byte[]{0x2,0x5,0x6a,0x0,0x45,(byte)0xC6,0x8,0xC,0x3};
		byte[] url_bytes = url.getBytes();
		byte[] wap_push_subject_header = new byte[]{0x0,0x1,0x3};
		byte[] subject_bytes = subject.getBytes("UTF-8");
		byte[] wap_push_end = new byte[]{0x0,0x1,0x1};

		int subject_len = subject_bytes.length;
		int url_len = url_bytes.length;

		// Math.round(Math.random()) yields only 0 or 1. The same byte leads the body and the part
		// indicator.
		sms_reference_num[0] = (byte) Math.round(Math.random());
		sms_part_indicator[0] = sms_reference_num[0];

		// The body length is the sum of all pieces, and the copies below fill it in the same
		// order, ending exactly at its last byte.
		byte[] msg_content_bytes = new byte[sms_reference_num.length + wap_push_pdu.length + wap_push_indicator.length
		                                         + url_len + wap_push_subject_header.length + subject_len + wap_push_end.length];
		int index = 0;
		System.arraycopy(sms_reference_num, 0, msg_content_bytes, index, sms_reference_num.length);
		index += sms_reference_num.length;
		System.arraycopy(wap_push_pdu, 0, msg_content_bytes, index, wap_push_pdu.length);
		index += wap_push_pdu.length;
		System.arraycopy(wap_push_indicator, 0, msg_content_bytes, index, wap_push_indicator.length);
		index += wap_push_indicator.length;
		System.arraycopy(url_bytes, 0, msg_content_bytes, index, url_len);
		index += url_len;
		System.arraycopy(wap_push_subject_header, 0, msg_content_bytes, index, wap_push_subject_header.length);
		index += wap_push_subject_header.length;
		System.arraycopy(subject_bytes, 0, msg_content_bytes, index, subject_len);
		index += subject_len;
		System.arraycopy(wap_push_end, 0, msg_content_bytes, index, wap_push_end.length);
		index += wap_push_end.length;

		// Ceiling over 128-byte slices. For example, a 200-byte body gives 2 parts of 128 and 72
		// bytes.
		int part_count = msg_content_bytes.length/(140-wap_push_udh.length-sms_part_indicator.length);
		if(msg_content_bytes.length%(140-wap_push_udh.length-sms_part_indicator.length)!=0){
			part_count++;
		}
		// Indicator byte 1 holds the total, and byte 2 is rewritten for each part with its 1-based
		// index.
		sms_part_indicator[1] = (byte) part_count;

		byte[] msg_content_part_bytes;

		int part_content_index = 0;
		int msg_content_bytes_len = msg_content_bytes.length;

		for(int i=0;i<part_count;i++){
			sms_part_indicator[2] = (byte) (i+1);
			// A full part is exactly 140 bytes. The last part is sized to the remaining body and
			// is not padded.
			if(msg_content_bytes_len > 140-wap_push_udh.length-sms_part_indicator.length){
				msg_content_part_bytes = new byte[140];
				index = 0;
				System.arraycopy(wap_push_udh, 0, msg_content_part_bytes, index, wap_push_udh.length);
				index += wap_push_udh.length;
				System.arraycopy(sms_part_indicator, 0, msg_content_part_bytes, index, sms_part_indicator.length);
				index += sms_part_indicator.length;
				System.arraycopy(msg_content_bytes, part_content_index, msg_content_part_bytes, index, 140-wap_push_udh.length-sms_part_indicator.length);
				part_content_index += 140-wap_push_udh.length-sms_part_indicator.length;
				msg_content_bytes_len -= 140-wap_push_udh.length-sms_part_indicator.length;
			}else{
				msg_content_part_bytes = new byte[wap_push_udh.length + sms_part_indicator.length + msg_content_bytes_len];
				index = 0;
				System.arraycopy(wap_push_udh, 0, msg_content_part_bytes, index, wap_push_udh.length);
				index += wap_push_udh.length;
				System.arraycopy(sms_part_indicator, 0, msg_content_part_bytes, index, sms_part_indicator.length);
				index += sms_part_indicator.length;
				System.arraycopy(msg_content_bytes, part_content_index, msg_content_part_bytes, index, msg_content_bytes_len);
				part_content_index += msg_content_bytes_len;
				msg_content_bytes_len -= msg_content_bytes_len;
			}
			MsgSubmit msg_submit = new MsgSubmit();
			assignSubmit(message, msg_submit, report_flag, service_type, expire_time, sender_address, mobile_phone);

			msg_submit.setTP_udhi((byte)0x01);
			msg_submit.setMsgContentBytes(msg_content_part_bytes);
			// Pk_number and Pk_total are not set for WAP push. Grouping rests only on the
			// indicator bytes inside each part.
			msg_submit.setMsg_Fmt((byte)4);
			Date now = new Date();
			String submit_time = Misc.dateToString(now);

			// The first packet's entry carries the part count as the billed count.
			if(i==0){
				synchronized(this.m_sequence_2_msg_id_map)
				{
					this.m_sequence_2_msg_id_map.put(msg_submit.getSequence_Id(), source_name + ";" + source_msg_id + ";" + submit_time + ";" + part_count);
				}
			}
			if(m_cmpp_client_config.isTestMode()==false){
				try {
					m_redis_speed_limit.blockSpeedLimit(m_cmpp_client_config.getConfigFileName(), m_cmpp_client_config.getLimitSpeedCycle(), m_cmpp_client_config.getLimitSpeedMaxCount());
				} catch (InterruptedException e) {
					e.printStackTrace();
					return 0;
				}
				boolean submit_succ = this.sendMsgPacket(msg_submit);
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				// Only a failed first part emits Fail. Any failure returns 0.
				if(submit_succ == false){

					if(i==0){
						synchronized(this.m_sequence_2_msg_id_map)
						{
							this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
						}
						Map<String,Object> message_reply = new HashMap<String,Object >();
						message_reply.put("accSvcId", source_name);
						message_reply.put("msgId", source_msg_id);
						message_reply.put("ansStat", "Fail");
						message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
						message_reply.put("feeCount", String.valueOf(part_count));
						message_reply.put("dataType", "MA");
						message_reply.put("eventType", "rcvData");
						m_handler.onEvent(message_reply);
					}
					return 0;
				}
			}else{
				// Test mode fabricates Succ answers as the other builders do. The report here
				// carries only msgId, without accSvcId, gwMsgId or mobile.
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				Map<String,Object> original_reply = new HashMap<String,Object >();
				original_reply.put("accSvcId", source_name);
				original_reply.put("msgId", source_msg_id);
				original_reply.put("gwMsgId", source_msg_id);
				original_reply.put("ansStat", "Succ");
				original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
				original_reply.put("dataType", "MA");
				original_reply.put("answerType", "originalAnswer");
				original_reply.put("eventType", "rcvData");
				original_reply.put("feeCount", String.valueOf(part_count));
				m_handler.onEvent(original_reply);
				if(i==0){
					synchronized(this.m_sequence_2_msg_id_map)
					{
						this.m_sequence_2_msg_id_map.remove(msg_submit.getSequence_Id());
					}
					Map<String,Object> message_reply = new HashMap<String,Object >();
					message_reply.put("accSvcId", source_name);
					message_reply.put("msgId", source_msg_id);
					message_reply.put("gwMsgId", source_msg_id);
					message_reply.put("ansStat", "Succ");
					message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
					message_reply.put("feeCount", String.valueOf(part_count));
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					m_handler.onEvent(message_reply);
					Map<String,Object> message_report = new HashMap<String,Object >();
					message_report.put("msgId", source_msg_id);
					message_report.put("rptStat", "Succ");
					message_report.put("dataType", "RPT");
					message_report.put("eventType", "rcvData");
					m_handler.onEvent(message_report);
				}
			}
		}
		return part_count;
	}

	/**
	 * Always returns true and does nothing with the map.
	 */
	public boolean sendMessageReply(Map<String,Object> message_reply) throws IOException{
		return true;
	}

	/**
	 * Always returns true and does nothing with the map.
	 */
	public boolean sendMessageReportReply(Map<String,Object> message_report_reply) throws Exception{
		return true;
	}

	/**
	 * True when at least one connector is connected. An empty list, before start or after stop,
	 * gives false.
	 */
	public boolean isConnected(){
		for(CMPP20Connector cmpp_connector : m_cmpp_connector_list){
			if(cmpp_connector.isConnected())
				return true;
		}
		return false;
	}

	/**
	 * Every 5 seconds, this thread drops sequence entries older than the submit-response timeout,
	 * answers each with Fail and logs how many were dropped.
	 */
	class SequenceTimeOutClearThread extends SpyedThread{
		/**
		 * Sets the name and description reported through SpyedThread.
		 */
		public SequenceTimeOutClearThread(){
			setThreadName("超时未返回应答处理线程");
			setThreadDesc("CMPPClient插件中，对网关超时未返回应答的短信自动返回失败应答");
		}
		public void run()
		{
			// The loop runs until m_exit_flag is set. m_is_exited is set only after the final
			// sweep, so it marks when run has really ended.
			m_is_exited = false;
			while(!m_exit_flag){
				// idle and busy bracket the sleep, so the thread reports itself idle only while
				// waiting.
				idle();
				try{
					Thread.sleep(5*1000);
				}catch(Exception ex){
					/** 将该异常忽略 **/
				}
				busy();

				// The configured timeout is in seconds and is clamped. For example, 60 gives 60000
				// ms, 0 or less gives 1000 ms, and anything above 900000 gives 900000 ms.
				int submit_resp_timeout = 120*1000;
				if(CMPP20Client.this.m_cmpp_client_config.getSubmitRespTimeout() > 900*1000)
				{
					submit_resp_timeout = 900*1000;
				}
				else if(CMPP20Client.this.m_cmpp_client_config.getSubmitRespTimeout() <= 0)
				{
					submit_resp_timeout = 1*1000;
				}
				else
				{
					submit_resp_timeout = CMPP20Client.this.m_cmpp_client_config.getSubmitRespTimeout() * 1000;
				}
				int reply_timeout_count = 0;
				// Answers are collected under the map lock and sent after it is released, so
				// handler callbacks never run while senders are blocked on the map.
				List<Map<String,Object>> timeout_replies = new ArrayList<Map<String,Object>>();
				synchronized(CMPP20Client.this.m_sequence_2_msg_id_map)
				{
					Enumeration en = CMPP20Client.this.m_sequence_2_msg_id_map.keys();
					while(en.hasMoreElements())
					{
						try
						{
							Integer sequence = (Integer)en.nextElement();
							String source_info = CMPP20Client.this.m_sequence_2_msg_id_map.get(sequence);

							// Field 2 is the submit time and field 3 the billed count. An entry
							// that fails to split, index or parse is logged and left in the map,
							// and it is tried again on every later sweep.
							String[] source_info_array = source_info.split(";");
							String submit_time = source_info_array[2];

							// Entries are aged by parsing their time text with this pattern. A
							// time written in any other form never expires here.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(submit_time);
							Date now = new Date();
							if(now.getTime() - date.getTime() > submit_resp_timeout)
							{
								// 超过应答超时时间还没收到应答
								CMPP20Client.this.m_sequence_2_msg_id_map.remove(sequence);
								reply_timeout_count++;
								Map<String,Object> message_reply = new HashMap<String,Object>();
								message_reply.put("accSvcId", source_info_array[0]);
								message_reply.put("msgId", source_info_array[1]);
								message_reply.put("ansStat", "Fail");
								message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
								message_reply.put("feeCount", source_info_array[3]);
								message_reply.put("dataType", "MA");
								message_reply.put("eventType", "rcvData");
								timeout_replies.add(message_reply);
							}
						}catch(Exception ex){
							LogUtils.warn(ex);
						}
					}
				}
				for(Map<String,Object> timeout_reply : timeout_replies)
				{
					m_handler.onEvent(timeout_reply);
				}
				if(reply_timeout_count > 0)
				{
					LogUtils.info(CMPP20Client.this.m_cmpp_client_config.getConfigFileName() + "," + reply_timeout_count + "条等待应答返回超时");
				}
			}
			m_is_exited = true;
		}
		/**
		 * The interrupt cuts the five-second sleep short, and the exception is ignored. The loop
		 * still ends only once m_exit_flag is set.
		 */
		public void exitBlocking(){
			interrupt();
		}

	}

}
