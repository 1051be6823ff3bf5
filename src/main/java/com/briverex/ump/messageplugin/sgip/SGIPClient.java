/*
 * Submits outbound messages to an SGIP gateway and reports each one back to a handler as event
 * maps. sendMessage may sign the content, then routes it to one of three senders: plain text split
 * by character count, long messages split into UTF-16 parts behind a 6-byte header, or WAP push
 * split into binary parts. Each sender builds one MsgSubmit per part, waits on a speed limiter and
 * hands the packet to the connector. Before sending, it records the first part's sequence in a map
 * that start() also hands to the connector. A background thread answers entries left in that map
 * past a timeout with a Fail event, and test mode skips the gateway and emits success events
 * directly.
 */
package com.briverex.ump.messageplugin.sgip;

import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgSubmit;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one gateway link and its config; start() must run before any non-test send, because the
 * connector and the timeout thread are created there and the limiter is configured there.
 */
public class SGIPClient {
	// SGIP链路
	SGIPConnector m_sgip_connector = null;
	// 连接配置
	SGIPClientConfig m_sgip_client_config;
	// 是否支持长短信拆分
	private boolean m_support_long_sms = true;
	// 是否支持彩信/WAP PUSH
	private boolean m_support_wap_push = true;
	// sequence到msg_id的对应关系<Sequence1|Sequence2|Sequence3, SourceName;SourceMsgId;SubmitTime;FeeCount>
	Hashtable<String, String> m_sequence_2_msg_id_map = new Hashtable<String, String>();
	// 超时的sequence清理线程
	SequenceTimeOutClearThread m_sequence_timeout_clear_thread = null;
	// 用来生成长短信参考号
	AtomicInteger m_ref_number = new AtomicInteger(0);
	
	/**
	 * Receives every MA and RPT event map built in this class, and is also passed to the connector
	 * in start().
	 */
	private IComunicationService m_handler = null;
	
	// 限流管理类
	private RedisSpeedLimit m_redis_speed_limit = null;
	
	/**
	 * 构造函数：用来初始化SGIPClient
	 * @param sgip_client_config：连接管理的配置
	 */
	public SGIPClient(IComunicationService handler, SGIPClientConfig sgip_client_config,
				        boolean support_long_sms, boolean support_wap_push) {
		// Only stores settings; the limiter is created below but gets its configuration in
		// start(), and a non-test send before start() reaches a null connector.
		m_handler = handler;
		m_sgip_client_config = sgip_client_config;
		m_support_long_sms = support_long_sms;
		m_support_wap_push = support_wap_push;
		// 限流管理类
		m_redis_speed_limit = new RedisSpeedLimit();
	}
	
	/**
	 * SVC 发送消息到网关
	 * @param message
	 * @return
	 * @throws IOException
	 */
	public boolean sendMessage(Map<String, Object> message) throws IOException {
		// A null map or empty content returns false without emitting any event, so no MA is
		// produced for such a request.
		if (message == null) {
			return false;
		}
		
		// Values are cast to String, so a non-String msgContent or msgContentType throws
		// ClassCastException here.
		String msg_content = (String)message.get("msgContent");
		String msg_content_type = (String)message.get("msgContentType");
		if (msg_content == null ||
			msg_content.length() == 0) {
			return false;
		}
		
		// The signature is added before routing, so the length checks below measure signed
		// content; a plain message that fits unsigned can need two parts once signed.
		if(m_sgip_client_config.isSupportSign()){
			String signature = (String)message.get("signature");
			if (signature != null && !signature.isEmpty()){
				msg_content = sign((String)message.get("userId"), msg_content, signature, msg_content_type);
			}
		}
		
		// accSvcId and msgId are echoed in every MA emitted for this message, and the timeout
		// thread gets them from the sequence map.
		String source_msg_id = (String)message.get("msgId");
		String source_name = (String)message.get("accSvcId");
		String mobile_phone = (String)message.get("mobile");		
		// needRpt must be a numeric string; a missing or non-numeric value throws
		// NumberFormatException out of this method before anything is sent.
		int report_flag = Integer.valueOf((String)message.get("needRpt"));
		
		String service_type = m_sgip_client_config.getServiceType();
		// A null or empty configured service type is sent as an empty string.
		if(service_type == null || service_type.length() == 0) {
			service_type = "";
		}
		// 判断短信内容类型，如果是长短信，但网关不支持长短信，则走普通短信通道
		if(LongSmsUtil.isLongSms(msg_content_type)) {
			// 如果支持长短信，才走长短信通道
			if(m_support_long_sms) {
				// 长短信内容大于最大短信长度，才真正按长短信发送
				if(msg_content.length()  > m_sgip_client_config.getMaxSmsLen()) {
					// Example with a max length of 70: a long-type message of 150 characters is
					// split here, while one of 60 characters takes the plain path below as one
					// part.
					return sendLongSms(message, 
									   mobile_phone, 
									   (String)message.get("extNo"), 
									   msg_content, 
									   service_type, 
									   report_flag, 
									   source_name, 
									   source_msg_id);
				} else { // 如果长短信但内容没有超过最大短信长度，则作为普通短信发送
					return sendCommonSms(message, 
										 mobile_phone, 
										 (String)message.get("extNo"), 
										 msg_content, 
									     service_type, 
									     report_flag, 
									     source_name, 
									     source_msg_id);
				}
			} else {
				return sendCommonSms(message, 
									 mobile_phone, 
									 (String)message.get("extNo"), 
									 msg_content, 
								     service_type, 
								     report_flag, 
								     source_name, 
								     source_msg_id);
			}
		} else if(WapPushUtil.isWapPush(msg_content_type)){
			// Subject and URL are extracted before the capability check because both branches
			// below use them.
			String subject = WapPushUtil.getSubject(msg_content);
			String url = WapPushUtil.getURL(msg_content);
			if(m_support_wap_push) {
				return sendWapPushSms(message, 
									  mobile_phone, 
									  (String)message.get("extNo"), 
									  subject, 
									  url, 
								      service_type, 
								      report_flag, 
								      source_name, 
								      source_msg_id);
			} else {
				// 将彩信直接拼成：主题+回车+回车+URL，作为普通文本发送
				msg_content = subject + "\n\n" + url;
				return sendCommonSms(message, 
									 mobile_phone, 
									 (String)message.get("extNo"), 
									 msg_content, 
								     service_type, 
								     report_flag, 
								     source_name, 
								     source_msg_id);
			}
		} else {
			// Any content type not recognised as long or WAP push is sent as plain text.
			return sendCommonSms(message, 
								 mobile_phone, 
								 (String)message.get("extNo"), 
								 msg_content, 
							     service_type, 
							     report_flag, 
							     source_name, 
							     source_msg_id);
		}
	}
	
	/**
	 * 给短信加签名
	 * @param sender
	 * @param msg_content
	 * @param signature
	 * @param msg_content_type
	 * @return
	 */
	protected String sign(String sender, String msg_content, String signature, String msg_content_type){
		
		// Three cases follow: senders on the config's QjSignUserList get 【】 brackets; for other
		// senders, sign format off gives [] and on gives 【】. Apart from the bracket characters,
		// all three apply the same long, WAP and plain rules, and signature_len counts the
		// signature plus its two brackets.
		if (signature == null || signature.length() <= 0){
			return msg_content;
		}
		List<String> qj_sign_list = null;
		if ((qj_sign_list = m_sgip_client_config.getQjSignUserList()) != null 
				&& qj_sign_list.contains(sender)){
			int signature_len = signature.length() + 2;
			if(LongSmsUtil.isLongSms(msg_content_type)){
				// part_count comes from the signed text; if that still overflows part_count × 67
				// characters, the content is cut so content plus signature fill them exactly.
				// Example: 2 parts give 134; 132 characters with a 3-character signature (length
				// 5) become the first 129 characters plus the signature.
				int part_count = LongSmsUtil.getPartCount(msg_content + "【" + signature + "】");
				if(msg_content.length() + signature_len > part_count * 67){
					// If the signature alone does not fit in those blocks, the content is returned
					// unsigned.
					if(part_count * 67 - signature_len > 0){
						msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "【" + signature + "】";
					}
				}else{
					msg_content += "【" + signature + "】";
				}
			} else if(WapPushUtil.isWapPush(msg_content_type)){
				String subject = WapPushUtil.getSubject(msg_content);
				String url = WapPushUtil.getURL(msg_content);
				int part_count = WapPushUtil.getPartCount(msg_content);
				// The head size is zero, so the limit is simply part_count × 67 characters.
				int wap_push_head_size = 0;
				if(subject.length() + url.length() + signature_len > part_count * 67 - wap_push_head_size){
					// This branch runs only when subject, URL and signature together exceed the
					// limit, so available_len is shorter than the subject and the substring stays
					// in range; the URL is kept whole and only the subject is shortened.
					int available_len = part_count * 67 - wap_push_head_size - signature_len - url.length();
					if(available_len > 0){
						msg_content = "wap:" + subject.substring(0, available_len) + "【" + signature + "】" + ":" + url;
					}
				}else{
					msg_content = "wap:" + subject + "【" + signature + "】" + ":" + url;
				}
			} else {
				int max_sms_len = m_sgip_client_config.getMaxSmsLen();
				int msg_len = msg_content.length();
				// Plain text is signed per segment, so that when sendCommonSms later splits at
				// max_sms_len each part ends with the signature. Example: max 70, signature length
				// 5, 150 characters: two 65-character chunks each get the signature (70 each), and
				// the remaining 20 get it too, giving 70 + 70 + 25.
				if (msg_len + signature_len > max_sms_len) {
					// When the signature needs a whole segment or more, the text is left unsigned.
					if (max_sms_len - signature_len > 0) {
						String temp_msg_content = msg_content;
						String sign_msg_content ="";
						while(msg_content.length() + signature_len > max_sms_len){
							temp_msg_content = msg_content.substring(0, max_sms_len - signature_len) + "【" + signature  + "】";
							sign_msg_content  = sign_msg_content + temp_msg_content;
							msg_content = msg_content.substring(max_sms_len - signature_len);
						}
						if(msg_content !=null && !"".equals(msg_content)){
							sign_msg_content  = sign_msg_content + msg_content + "【" + signature  + "】";
						}
						msg_content = sign_msg_content;
					}
				} else {
					msg_content += "【" + signature + "】";
				}
			}
			return msg_content;
		}
		
		//使用中括号
		if (signature == null || signature.length() <= 0 || !m_sgip_client_config.isSignFormat()){
			if(signature != null && signature.length() > 0){
				int signature_len = signature.length() + 2;
				if(LongSmsUtil.isLongSms(msg_content_type)){
					int part_count = LongSmsUtil.getPartCount(msg_content + "[" + signature + "]");
					if(msg_content.length() + signature_len > part_count * 67){
						if(part_count * 67 - signature_len > 0){
							msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "[" + signature + "]";
						}
					}else{
						msg_content += "[" + signature + "]";
					}
				} else if(WapPushUtil.isWapPush(msg_content_type)){
					String subject = WapPushUtil.getSubject(msg_content);
					String url = WapPushUtil.getURL(msg_content);
					int part_count = WapPushUtil.getPartCount(msg_content);
					int wap_push_head_size = 0;
					if(subject.length() + url.length() + signature_len > part_count * 67 - wap_push_head_size){
						int available_len = part_count * 67 - wap_push_head_size - signature_len - url.length();
						if(available_len > 0){
							msg_content = "wap:" + subject.substring(0, available_len) + "[" + signature + "]" + ":" + url;
						}
					}else{
						msg_content = "wap:" + subject + "[" + signature + "]" + ":" + url;
					}
				} else {
					int max_sms_len = m_sgip_client_config.getMaxSmsLen();
					int msg_len = msg_content.length();
					if (msg_len + signature_len > max_sms_len) {
						if (max_sms_len - signature_len > 0) {
							String temp_msg_content = msg_content;
							String sign_msg_content ="";
							while(msg_content.length() + signature_len > max_sms_len){
								temp_msg_content = msg_content.substring(0, max_sms_len - signature_len) + "[" + signature  + "]";
								sign_msg_content  = sign_msg_content + temp_msg_content;
								msg_content = msg_content.substring(max_sms_len - signature_len);
							}
							if(msg_content !=null && !"".equals(msg_content)){
								sign_msg_content  = sign_msg_content + msg_content + "[" + signature  + "]";
							}
							msg_content = sign_msg_content;
						}
					} else {
						msg_content += "[" + signature + "]";
					}
				}
			
			}
			return msg_content;
		}
		
		// Sign format on: the same rules as above, using 【】 brackets.
		int signature_len = signature.length() + 2;
		if(LongSmsUtil.isLongSms(msg_content_type)){
			int part_count = LongSmsUtil.getPartCount(msg_content + "【" + signature + "】");
			// 剩余长度无法放置下签名
			if(msg_content.length() + signature_len > part_count * 67){
				if(part_count * 67 - signature_len > 0){
					msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "【" + signature + "】";
				}
			}else{
				msg_content += "【" + signature + "】";
			}
		} else if(WapPushUtil.isWapPush(msg_content_type)){
			String subject = WapPushUtil.getSubject(msg_content);
			String url = WapPushUtil.getURL(msg_content);
			int part_count = WapPushUtil.getPartCount(msg_content);
			int wap_push_head_size = 0;
			if(subject.length() + url.length() + signature_len > part_count * 67 - wap_push_head_size){
				int available_len = part_count * 67 - wap_push_head_size - signature_len - url.length();
				if(available_len > 0){
					msg_content = "wap:" + subject.substring(0, available_len) + "【" + signature + "】" + ":" + url;
				}
			}else{
				msg_content = "wap:" + subject + "【" + signature + "】" + ":" + url;
			}
		} else {
			int max_sms_len = m_sgip_client_config.getMaxSmsLen();
			int msg_len = msg_content.length();
			if (msg_len + signature_len > max_sms_len) {
				if (max_sms_len - signature_len > 0) {
					String temp_msg_content = msg_content;
					String sign_msg_content ="";
					while(msg_content.length() + signature_len > max_sms_len){
						temp_msg_content = msg_content.substring(0, max_sms_len - signature_len) + "【" + signature  + "】";
						sign_msg_content  = sign_msg_content + temp_msg_content;
						msg_content = msg_content.substring(max_sms_len - signature_len);
					}
					if(msg_content !=null && !"".equals(msg_content)){
						sign_msg_content  = sign_msg_content + msg_content + "【" + signature  + "】";
					}
					msg_content = sign_msg_content;
				}
			} else {
				msg_content += "【" + signature + "】";
			}
		}
		return msg_content;
	}
	
	/**
	 * 获取全号码
	 * @param sender_address
	 * @return
	 */
	private String getFullServiceCode(String sender_address) {
		// 获取接入号码
		String service_code = m_sgip_client_config.getSPServiceCode();
		// 把接入号码和扩展号连接
		if(sender_address != null) {
			service_code += sender_address;
		}
		// 根据配置，应用固定长度
		int fixed_service_code_len = m_sgip_client_config.getFixedServiceCodeLen();
		// A positive fixed length pads with zeros on the right or cuts from the right; zero or
		// less leaves the length alone. Example: code 12345, suffix 67, fixed length 10 gives
		// 1234567000.
		if(fixed_service_code_len > 0) {
			if(fixed_service_code_len > service_code.length()) {
				int left_length = fixed_service_code_len - service_code.length();
				for(int i=0; i<left_length; i++) {
					service_code += "0";
				}
			} else {
				service_code = service_code.substring(0, fixed_service_code_len);
			}
		}
		// 判断全号码长度，是否超长的SMSC允许的最大长度
		int max_service_code_len = m_sgip_client_config.getMaxServiceCodeLen();
		// Applied after the fixed length, so a smaller maximum wins: continuing the example, a
		// maximum of 8 cuts 1234567000 to 12345670.
		if(max_service_code_len > 0) {
			if(service_code.length() > max_service_code_len) {
				service_code = service_code.substring(0, max_service_code_len);
			}
		}
		return service_code;
	}
	
	/**
	 * 组装Submit
	 * @param msg_submit
	 * @param mobile_phone
	 * @param sender_address
	 * @param service_type
	 * @param report_flag
	 * @param charge_number
	 * @param expire_time
	 */
	private void assignSubmit(Map<String, Object> message, MsgSubmit msg_submit, String mobile_phone, String sender_address, 
							  String service_type, int report_flag, String charge_number, String expire_time) {
		// 设置序列号
		msg_submit.setSequence(String.valueOf(m_sgip_client_config.getNodeID()) + m_sgip_client_config.getSPCorpID());
		// The sequence is set first from node ID and corp ID; the senders read getSequence1..3
		// only after this method returns, to build their map key.
		String service_no_postfix = "";
		// 组装源号码
		service_no_postfix = (String)message.get("serviceNoPostfix");
		if(service_no_postfix == null || service_no_postfix.trim().length() == 0) {
			service_no_postfix = "";
		} else {
			service_no_postfix  = service_no_postfix.trim();
		}
		// 组装源号码：扩展号码
		if(sender_address == null  || sender_address.trim().length() == 0) {
			sender_address = "";
		} else {
			sender_address = sender_address.trim();
		}
		// 组装服务号：长号码尾数 + 扩展号码
		service_no_postfix = service_no_postfix + sender_address;
		// The source number is service code + trimmed serviceNoPostfix + trimmed extension, each
		// blank part treated as empty. Example: postfix "8" and extension "01" give the suffix
		// "801" for getFullServiceCode.
		msg_submit.setSPNumber(getFullServiceCode(service_no_postfix));
		// 设置计费号码
		msg_submit.setChargeNumber(charge_number);
		// 目的用户号码
		msg_submit.setUserNumber(mobile_phone);
		// 设置SP企业代码
		msg_submit.setCorpId(m_sgip_client_config.getSPCorpID());
		// 信息标识
		msg_submit.setServiceType(service_type);
		// 设置短信存活时间
		msg_submit.setExpireTime(expire_time);
		// 设置定制时间
		msg_submit.setScheduleTime("");
		// 用户自定义的消息状态报告标志
		msg_submit.setReportFlag((byte)report_flag);
	}
	
	/**
	 * 发送普通短信
	 * @param message
	 * @param msg_content
	 * @throws IOException
	 */
	public boolean sendCommonSms(Map<String, Object> message, String mobile_phone, String sender_address, String msg_content, 
			    			     String service_type, int report_flag, String source_name, String source_msg_id) throws IOException {
		// 设置短信存活时间
		String expire_time = "";
		// Expiry is now plus SMGStayMinutes, formatted yyyyMMddHHmmss; zero or a negative value
		// leaves it empty. Example: 30 minutes adds 1,800,000 ms.
		int smg_stay_minutes = m_sgip_client_config.getSMGStayMinutes();
		if(smg_stay_minutes > 0) {
			Date now = new Date();
			Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
			expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
		}
		// 设置计费号码
		String charge_number = m_sgip_client_config.getChargeNumber();
		// Without a configured charge number, the recipient number is charged.
		if(charge_number == null || charge_number.length() == 0) {
			charge_number = mobile_phone;
		}
		// submit到网关的短信计数器
		int part_index = 0;
		// 拆分后的字符
		String msg_content_part = "";
		// 最大短信长度
		int max_sms_len = m_sgip_client_config.getMaxSmsLen();
		
		// The part count is the ceiling of length / max_sms_len: 150 characters at 70 gives 2
		// remainder 10, so 3. It is used in the map entry and every event; a max length of zero
		// throws ArithmeticException.
		int actual_feeCount = msg_content.length() / max_sms_len;
		if (msg_content.length() % max_sms_len != 0)
			actual_feeCount++;
		
		// 处理短信
		while(msg_content.length() > 0) {
			// Cuts the text into max_sms_len pieces from the front; only the last piece can be
			// shorter.
			msg_content_part = "";
			// 截断消息
			if(msg_content.length() > max_sms_len) {
				msg_content_part = msg_content.substring(0, max_sms_len);
				msg_content = msg_content.substring(max_sms_len);
			} else {
				msg_content_part = msg_content;
				msg_content = "";
			}
			// 构造Submit报文
			MsgSubmit msg_submit = new MsgSubmit();
			assignSubmit(message, msg_submit, mobile_phone, sender_address, service_type, report_flag, charge_number, expire_time);
			// Each piece is sent as text with coding 15 and no user data header, unlike the long
			// and WAP push senders.
			msg_submit.setMessageCoding((byte)15);
			msg_submit.setMessageContent(msg_content_part);
			
			// The key is the three sequence parts joined with "|", read after assignSubmit has set
			// them.
			String sequence = msg_submit.getSequence1() + "|" + msg_submit.getSequence2() + "|" + msg_submit.getSequence3();
			Date now = new Date();
			String submit_time = Misc.dateToString(now);
			// Only the first part is recorded, so one entry stands for the whole message and
			// carries its total fee count.
			if(0 == part_index) {
				synchronized(m_sequence_2_msg_id_map) {
					m_sequence_2_msg_id_map.put(sequence, source_name + ";" + source_msg_id + ";" + submit_time + ";" + actual_feeCount);
				}
			}
			
			// 不是测试模式，正常提交短信到网关
			if(!m_sgip_client_config.isTestMode()) {
				try{
					// Waits until the limiter allows another submit, once per part. An interrupt
					// returns false with the first-part entry still in the map and no event sent.
					m_redis_speed_limit.blockSpeedLimit(m_sgip_client_config.getConfigFileName(), 
							m_sgip_client_config.getLimitSpeedCycle(), m_sgip_client_config.getLimitSpeedMaxCount());
				}catch(InterruptedException ex){
					ex.printStackTrace();
					return false;
				}
				
				// 发送Submit报文到网关
				boolean submit_succ = m_sgip_connector.sendMsgPacket(msg_submit);
				// 埋点监测：提交短信，成功or失败都要埋点，因为有计费号码
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				// 发送失败，手动回复应答
				if(!submit_succ) {
					// On failure, the caller's feeCount is the number of parts tried, including
					// the failed one; a failure on the third part gives 3.
					message.put("feeCount", String.valueOf(part_index + 1));
					// Only a failure on the first part removes the entry and emits a Fail MA with
					// the full fee count; after a later part fails, the entry stays in the map and
					// no event is emitted here.
					if(0 == part_index) {
						synchronized(m_sequence_2_msg_id_map) {
							m_sequence_2_msg_id_map.remove(sequence);
						}
						// 组装原样应答
						Map<String, Object> message_reply = new HashMap<String, Object>();
						message_reply.put("accSvcId", source_name);
						message_reply.put("msgId", source_msg_id);
						message_reply.put("ansStat", "Fail");
						message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
						message_reply.put("feeCount", String.valueOf(actual_feeCount)); 
						message_reply.put("dataType", "MA");
						message_reply.put("eventType", "rcvData");
						m_handler.onEvent(message_reply);
					}
					
					return false;
				}
			} else { // 测试模式，构造原样回复，应答报文
				
				// Test mode never calls the connector or the limiter, so it also works before the
				// link is up.
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				
				// 构造原样回复
				Map<String, Object> original_reply = new HashMap<String, Object>();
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
				
				// 同时也要构造-MA
				if(0 == part_index) {
					synchronized(m_sequence_2_msg_id_map) {
						m_sequence_2_msg_id_map.remove(sequence);
					}
					// 组装原样应答
					Map<String, Object> message_reply = new HashMap<String, Object>();
					message_reply.put("accSvcId", source_name);
					message_reply.put("msgId", source_msg_id);
					message_reply.put("gwMsgId", source_msg_id);
					message_reply.put("ansStat", "Succ");
					message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
					message_reply.put("feeCount", String.valueOf(actual_feeCount));					
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					m_handler.onEvent(message_reply);	
					
					// 同时也要构造-RPT
					Map<String, Object> message_report = new HashMap<String, Object>();
					message_report.put("gwMsgId", source_msg_id);
					message_report.put("rptStat", "Succ");
					message_report.put("dataType", "RPT");
					message_report.put("eventType", "rcvData");
					m_handler.onEvent(message_report);	
				}
			}
			part_index++;
		}
		// 应答
		message.put("feeCount", String.valueOf(part_index));
		// On success, feeCount is the number of parts sent, which equals actual_feeCount.
		return true;
	}

	/**
	 * 短信拆分
	 * @param message
	 * @param msg_content
	 * @return
	 */
	public boolean sendLongSms(Map<String, Object> message, String mobile_phone, String sender_address, String msg_content, 
						       String service_type, int report_flag, String source_name, String source_msg_id) throws IOException {
		// 设置短信存活时间
		String expire_time = "";
		int smg_stay_minutes = m_sgip_client_config.getSMGStayMinutes();
		if(smg_stay_minutes > 0) {
			Date now = new Date();
			Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
			expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
		}
		// 设置计费号码
		String charge_number = m_sgip_client_config.getChargeNumber();
		if(charge_number == null || charge_number.length() == 0) {
			charge_number = mobile_phone;
		}
		
		// 拆分长短信成短信息
		byte[] msg_content_ucs2 = null;
		try {
			// UnicodeBigUnmarked is Java's big-endian UTF-16 without a byte-order mark, so each
			// BMP character takes two bytes. If it throws, the platform default encoding is used
			// and the byte counts follow that encoding instead.
			msg_content_ucs2 = msg_content.getBytes("UnicodeBigUnmarked");
			if(msg_content_ucs2 == null) {
				msg_content_ucs2 = msg_content.getBytes();
			}
		} catch(Exception ex) {
			msg_content_ucs2 = msg_content.getBytes();
		}
		int msg_content_ucs2_len = msg_content_ucs2.length;
		
		// One reference number is shared by all parts of this message; it is reduced modulo 256 to
		// fit the single header byte.
		byte reference_num = (byte) (getRefNumber() % 256);
		// Each part carries 134 content bytes, which is 67 two-byte characters, after a 6-byte
		// header, making 140. Example: 150 characters are 300 bytes, which is 2 full parts plus 32
		// bytes, so 3 parts.
		int part_count = msg_content_ucs2_len / 134;
		if(msg_content_ucs2_len % 134 != 0) {
			part_count++;
		}
		// feeCount is written before any send, so it holds the full part count even when a send
		// fails.
		message.put("feeCount", String.valueOf(part_count));
		byte[] tp_udhiHead, msg_content_part_bytes;
		for(int i=0; i<part_count; i++) {
			// A new header is built for each part; only the last byte, the 1-based index, differs
			// between parts.
			tp_udhiHead = new byte[6];
			// 用户数据头的长度
			tp_udhiHead[0] = (byte)0x05;
			// 信息元素标识 00表示：8bit方式
			tp_udhiHead[1] = (byte)0x00;
			// 信息元素数据长度
			tp_udhiHead[2] = (byte)0x03;
			// 8bit参考号，不可缺少部分
			tp_udhiHead[3] = reference_num;
			// 短消息的总数
			tp_udhiHead[4] = (byte)part_count;
			// 短消息的序号，序号从1开始
			tp_udhiHead[5] = (byte)(i+1);
			// 判断是否是最后一条拆分出的短消息
			if (msg_content_ucs2_len > 134) {
				// A full part is 140 bytes, with content taken from offset 134 × i; in the
				// 300-byte example, parts 1 and 2 copy bytes 0–133 and 134–267.
				msg_content_part_bytes = new byte[140];
				// 拷贝UDH
				System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
				// 拷贝消息内容
				System.arraycopy(msg_content_ucs2, 134 * i, msg_content_part_bytes, 6, 134);
				msg_content_ucs2_len -= 134;
			} else {
				// 最后一条拆分出的短消息，截取剩余的内容
				msg_content_part_bytes = new byte[6 + msg_content_ucs2_len];
				// 拷贝UDH
				System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
				// 拷贝消息内容
				System.arraycopy(msg_content_ucs2, 134 * i, msg_content_part_bytes, 6, msg_content_ucs2_len);
				// In the example, the last part holds bytes 268–299, 38 bytes including the
				// header.
				msg_content_ucs2_len = 0;
			}
			
			// 构造Submit报文
			MsgSubmit msg_submit = new MsgSubmit();
			assignSubmit(message, msg_submit, mobile_phone, sender_address, service_type, report_flag, charge_number, expire_time);
			// The udhi flag is set so that the 6 leading bytes are read as a header rather than as
			// text.
			msg_submit.setTP_udhi((byte)1);
			msg_submit.setMessageCoding((byte)8);
			msg_submit.setMessageContentBytes(msg_content_part_bytes);
			
			String sequence = msg_submit.getSequence1() + "|" + msg_submit.getSequence2() + "|" + msg_submit.getSequence3();
			Date now = new Date();
			String submit_time = Misc.dateToString(now);
			// One map entry per message, as in the plain sender, but with part_count as the fee
			// count.
			if(0 == i) {
				synchronized(m_sequence_2_msg_id_map) {
					m_sequence_2_msg_id_map.put(sequence, source_name + ";" + source_msg_id + ";" + submit_time + ";" + part_count);
				}
			}
			// 不是测试模式，正常提交短信到网关
			if(!m_sgip_client_config.isTestMode()) {
				try{
					m_redis_speed_limit.blockSpeedLimit(m_sgip_client_config.getConfigFileName(), 
							m_sgip_client_config.getLimitSpeedCycle(), m_sgip_client_config.getLimitSpeedMaxCount());
				}catch(InterruptedException ex){
					ex.printStackTrace();
					return false;
				}
				// 发送Submit报文到网关
				boolean submit_succ = m_sgip_connector.sendMsgPacket(msg_submit);
				// 埋点监测：提交短信，成功or失败都要埋点，因为有计费号码
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				
				// 发送失败，手动回复应答
				if(!submit_succ) {
					// A failed first part removes the entry and emits a Fail MA; a later failure
					// returns false and leaves the entry in the map.
					if(0 == i) {
						synchronized(m_sequence_2_msg_id_map) {
							m_sequence_2_msg_id_map.remove(sequence);
						}
						// 组装原样应答
						Map<String, Object> message_reply = new HashMap<String, Object>();
						message_reply.put("accSvcId", source_name);
						message_reply.put("msgId", source_msg_id);
						message_reply.put("ansStat", "Fail");
						message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
						message_reply.put("feeCount", String.valueOf(part_count));
						message_reply.put("dataType", "MA");
						message_reply.put("eventType", "rcvData");
						m_handler.onEvent(message_reply);
					}
					
					return false;
				}
			} else { // 测试模式，构造原样回复，应答报文
				
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				// 构造原样回复
				Map<String, Object> original_reply = new HashMap<String, Object>();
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
				
				// Same test-mode events as the plain sender, except that this success MA carries
				// no ansRcvTime.
				if(0 == i) {
					synchronized(m_sequence_2_msg_id_map) {
						m_sequence_2_msg_id_map.remove(sequence);
					}
					// 组装原样应答
					Map<String, Object> message_reply = new HashMap<String, Object>();
					message_reply.put("accSvcId", source_name);
					message_reply.put("msgId", source_msg_id);
					message_reply.put("gwMsgId", source_msg_id);
					message_reply.put("ansStat", "Succ");
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					message_reply.put("feeCount", String.valueOf(part_count));
					m_handler.onEvent(message_reply);
					// 同时也要构造-RPT
					Map<String, Object> message_report = new HashMap<String, Object>();
					message_report.put("gwMsgId", source_msg_id);
					message_report.put("rptStat", "Succ");
					message_report.put("dataType", "RPT");
					message_report.put("eventType", "rcvData");
					
					m_handler.onEvent(message_report);
				}
			}
		}
		return true;
	}
	
	private int getRefNumber() {
		// The counter counts up from 1; when it stands at 0x7ffffff it is reset and 0 is returned
		// instead. Callers reduce the value modulo 256, so 301 becomes 45.
		if(m_ref_number.compareAndSet(0x7ffffff, 0)) {
			return 0;
		} else {
			return m_ref_number.incrementAndGet();
		}
	}

	public int getFeeCount(Map<String, Object> message) {
		// Predicts the part count sendMessage would produce by following the same routing without
		// sending. The signature is appended once in square brackets, which adds signature length
		// + 2, the same as sign()'s signature_len, instead of running sign() itself.
		String msg_content = (String)message.get("msgContent");
		String msg_content_type = (String)message.get("msgContentType");
		
		if(m_sgip_client_config.isSupportSign()){
			String signature = (String)message.get("signature");
			if (signature != null && !signature.isEmpty()){
				msg_content +="["+ signature + "]";
			}
		}
		// 判断短信内容类型，如果是长短信，但网关不支持长短信，则走普通短信通道
		if(LongSmsUtil.isLongSms(msg_content_type)) {
			// 如果支持长短信，才走长短信通道
			if(m_support_long_sms) {
				// 长短信内容大于最大短信长度，才真正按长短信发送
				if(msg_content.length()  > m_sgip_client_config.getMaxSmsLen()) {
					return getFeeCountLongSMS(msg_content);
				} else { // 如果长短信但内容没有超过最大短信长度，则作为普通短信发送
					return getFeeCountByCommonSMS(msg_content);
				}
			} else {
				return getFeeCountByCommonSMS(msg_content);
			}
		} else if(WapPushUtil.isWapPush(msg_content_type)){
			// wap push 按普通文本计费
			return getFeeCountByCommonSMS(msg_content);
		} else {
			return getFeeCountByCommonSMS(msg_content);
		}
	}
	
	private int getFeeCountByCommonSMS(String msg_content) {
		int max_sms_len = m_sgip_client_config.getMaxSmsLen();

		// The same ceiling division as sendCommonSms: 71 characters at 70 gives 2.
		int actual_feeCount = msg_content.length() / max_sms_len;
		if (msg_content.length() % max_sms_len != 0)
			actual_feeCount++;
		return actual_feeCount;
	}
	
	private int getFeeCountLongSMS(String msg_content){
		byte[] msg_content_ucs2 = null;
		try {
			// The same UTF-16 byte count and 134-byte parts as sendLongSms: 100 characters are 200
			// bytes, giving 2.
			msg_content_ucs2 = msg_content.getBytes("UnicodeBigUnmarked");
			if(msg_content_ucs2 == null) {
				msg_content_ucs2 = msg_content.getBytes();
			}
		} catch(Exception ex) {
			msg_content_ucs2 = msg_content.getBytes();
		}
		int msg_content_ucs2_len = msg_content_ucs2.length;
		int part_count = msg_content_ucs2_len / 134;
		if(msg_content_ucs2_len % 134 != 0) {
			part_count++;
		}
		return part_count;
	}
	
	/**
	 * 发送彩信
	 * @param message
	 * @param subject
	 * @param url
	 * @throws IOException
	 */
	public boolean sendWapPushSms(Map<String, Object> message, String mobile_phone, String sender_address, String subject, String url, 
						          String service_type, int report_flag, String source_name, String source_msg_id) throws IOException {
		// 设置短信存活时间
		String expire_time = "";
		int smg_stay_minutes = m_sgip_client_config.getSMGStayMinutes();
		if(smg_stay_minutes > 0) {
			Date now = new Date();
			Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
			expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
		}
		// 设置计费号码
		String charge_number = m_sgip_client_config.getChargeNumber();
		if(charge_number == null || charge_number.length() == 0) {
			charge_number = mobile_phone;
		}
		// 处理WAP PUSH短信
		// wap push 用户数据头
		/*
		 * 0x0B --UDH Length(11)
		 * 0x05 0x04 --16bit端口寻址
		 * 0x0B 0x84 --目的端口号：2948
		 * 0x23 0xF0 --源端口号：9200
		 */
		byte[] wap_push_udh = new byte[] {
				0x0B, 0x05, 0x04, 0x0B, (byte)0x84, 0x23, (byte)0xF0, 0x00, 0x03
		};
		// sms 分段信息头：参考值、拆分短信的总数、拆分短信序号
		byte[] sms_part_indicator = new byte[3];
		byte[] sms_reference_num = new byte[1];
		// WAP PUSH PDU
		byte[] wap_push_pdu = new byte[] {
				6, 4, 3, -82, -127, -22
		};
		// WAP PUSH 指示信息
		byte[] wap_push_indicator = new byte[] {
				0x02, 0x05, 0x6A, 0x00, 0x45, (byte)0xC6, 0x08, 0x0C, 0x03
		};
		// wap push 主题头信息
		byte[] wap_push_subject_header = new byte[] {
				0x00, 0x01,	0x03
		};
		// 尾部信息
		byte[] wap_push_end = new byte[] {
				0x00, 0x01, 0x01
		};
		// 获取URL字节内容
		byte[] url_bytes = url.getBytes();
		// 获取主题字节内容
		byte[] subject_bytes = subject.getBytes("UTF-8");
		//获取主题字节长度
		int subject_len = subject_bytes.length;
		//获取URL字节长度
		int url_len = url_bytes.length;
		// 生成参考号
		sms_reference_num[0] = (byte)Math.round(Math.random());
		// The body's first byte and indicator byte 0 hold the same reference value.
		sms_part_indicator[0] = sms_reference_num[0];
		// The body is the reference byte, the fixed PDU and indicator tables, the URL, the subject
		// header, the subject and the end table, in that order, with index tracking the write
		// offset. The URL uses the platform default charset and the subject uses UTF-8.
		byte[] msg_content_bytes = new byte[sms_reference_num.length + wap_push_pdu.length + wap_push_indicator.length + url_len + wap_push_subject_header.length + 
		                              subject_len + wap_push_end.length];
		int index = 0;
		// 拼接参考号
		System.arraycopy(sms_reference_num, 0, msg_content_bytes, index, sms_reference_num.length);
		index += sms_reference_num.length;
		// 拼接wap pdu
		System.arraycopy(wap_push_pdu, 0, msg_content_bytes, index, wap_push_pdu.length);
		index += wap_push_pdu.length;
		// 拼接wap indicator
		System.arraycopy(wap_push_indicator, 0, msg_content_bytes, index, wap_push_indicator.length);
		index += wap_push_indicator.length;
		// 拼接Url
		System.arraycopy(url_bytes, 0, msg_content_bytes, index,url_len);
		index += url_len;
		// 拼接主题头
		System.arraycopy(wap_push_subject_header, 0, msg_content_bytes, index, wap_push_subject_header.length);
		index += wap_push_subject_header.length;
		// 拼接主题
		System.arraycopy(subject_bytes, 0, msg_content_bytes, index, subject_len);
		index += subject_len;
		// 拼接尾部信息
		System.arraycopy(wap_push_end, 0, msg_content_bytes, index, wap_push_end.length);
		index += wap_push_end.length;
		// submit到网关的短信计数器
		int part_count = msg_content_bytes.length / (140 - wap_push_udh.length - sms_part_indicator.length);
		if(msg_content_bytes.length % (140 - wap_push_udh.length - sms_part_indicator.length) != 0) {
			part_count++;
		}
		// The indicator array is shared by all parts; byte 1 holds the count, and byte 2 is
		// overwritten with each part's 1-based index before it is copied.
		sms_part_indicator[1] = (byte)part_count;
		// 拆分短信数据包
		byte[] msg_content_part_bytes;
		int msg_content_bytes_len = msg_content_bytes.length;
		message.put("feeCount", String.valueOf(part_count));
		for(int i=0; i<part_count; i++) {
			// 包序号
			sms_part_indicator[2] = (byte)(i + 1);
			// 判断是否是最后一条拆分出的短消息
			if (msg_content_bytes_len > 140 - wap_push_udh.length - sms_part_indicator.length) {
				// A full part is 140 bytes: the UDH, the indicator, then 128 body bytes from
				// offset 128 × i.
				msg_content_part_bytes = new byte[140];
				index = 0;
				// 拷贝UDH
				System.arraycopy(wap_push_udh, 0, msg_content_part_bytes, index, wap_push_udh.length);
				index += wap_push_udh.length;
				// 拷贝拼接头
				System.arraycopy(sms_part_indicator, 0, msg_content_part_bytes, index, sms_part_indicator.length);
				index += sms_part_indicator.length;
				// 拷贝消息内容
				System.arraycopy(msg_content_bytes, (140 - wap_push_udh.length - sms_part_indicator.length)*i, msg_content_part_bytes,
								 index, 140 - wap_push_udh.length - sms_part_indicator.length);
				msg_content_bytes_len -= 140 - wap_push_udh.length - sms_part_indicator.length;
			} else {
				// 最后一条拆分出的短消息，截取剩余的长度的内容
				msg_content_part_bytes = new byte[wap_push_udh.length + sms_part_indicator.length + msg_content_bytes_len];
				// In the example, the last part is 9 + 3 + 44 = 56 bytes.
				index = 0;
				// 拷贝UDH
				System.arraycopy(wap_push_udh, 0, msg_content_part_bytes, index, wap_push_udh.length);
				index += wap_push_udh.length;
				// 拷贝拼接头
				System.arraycopy(sms_part_indicator, 0, msg_content_part_bytes, index, sms_part_indicator.length);
				index += sms_part_indicator.length;
				// 拷贝消息内容
				System.arraycopy(msg_content_bytes, (140 - wap_push_udh.length - sms_part_indicator.length) * i, 
						 msg_content_part_bytes, index, msg_content_bytes_len);
				msg_content_bytes_len = 0;
			}
			// 构造Submit报文
			MsgSubmit msg_submit = new MsgSubmit();
			assignSubmit(message, msg_submit, mobile_phone, sender_address, service_type, report_flag, charge_number, expire_time);
			msg_submit.setTP_udhi((byte)1);
			// Sent with the udhi flag and coding 4, unlike the two text senders.
			msg_submit.setMessageCoding((byte)4);
			msg_submit.setMessageContentBytes(msg_content_part_bytes);
			
			String sequence = msg_submit.getSequence1() + "|" + msg_submit.getSequence2() + "|" + msg_submit.getSequence3();
			Date now = new Date();
			String submit_time = Misc.dateToString(now);
			// One map entry per message, keyed by the first part's sequence, with part_count as
			// the fee count.
			if(0 == i) {
				synchronized(m_sequence_2_msg_id_map) {
					m_sequence_2_msg_id_map.put(sequence, source_name + ";" + source_msg_id + ";" + submit_time + ";" + part_count);
				}
			}
			// 不是测试模式，正常提交短信到网关
			if(!m_sgip_client_config.isTestMode()) {
				try{
					m_redis_speed_limit.blockSpeedLimit(m_sgip_client_config.getConfigFileName(), 
							m_sgip_client_config.getLimitSpeedCycle(), m_sgip_client_config.getLimitSpeedMaxCount());
				}catch(InterruptedException ex){
					ex.printStackTrace();
					return false;
				}
				// 发送Submit报文到网关
				boolean submit_succ = m_sgip_connector.sendMsgPacket(msg_submit);
				// 埋点监测：提交短信，成功or失败都要埋点，因为有计费号码
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				// 发送失败，手动回复应答
				if(!submit_succ) {
					// Only a first-part failure removes the entry and emits a Fail MA; feeCount
					// was already set to the full count before the loop.
					if(0 == i) {
						synchronized(m_sequence_2_msg_id_map) {
							m_sequence_2_msg_id_map.remove(sequence);
						}
						// 组装原样应答
						Map<String, Object> message_reply = new HashMap<String, Object>();
						message_reply.put("accSvcId", source_name);
						message_reply.put("msgId", source_msg_id);
						message_reply.put("ansStat", "Fail");
						message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
						message_reply.put("feeCount", String.valueOf(part_count));
						message_reply.put("dataType", "MA");
						message_reply.put("eventType", "rcvData");
						m_handler.onEvent(message_reply);
					}
					return false;
				}
			} else { // 测试模式，构造原样回复，应答报文
				MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);
				// 构造原样回复
				Map<String, Object> original_reply = new HashMap<String, Object>();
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
				// 同时也要构造-MA
				if(0 == i) {
					synchronized(m_sequence_2_msg_id_map) {
						m_sequence_2_msg_id_map.remove(sequence);
					}
					// 组装原样应答
					Map<String, Object> message_reply = new HashMap<String, Object>();
					message_reply.put("accSvcId", source_name);
					message_reply.put("msgId", source_msg_id);
					message_reply.put("gwMsgId", source_msg_id);
					message_reply.put("ansStat", "Succ");
					message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
					message_reply.put("feeCount", part_count);
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					m_handler.onEvent(message_reply);
					// 同时也要构造-RPT
					Map<String, Object> message_report = new HashMap<String, Object>();
					message_report.put("gwMsgId", source_msg_id);
					message_report.put("rptStat", "Succ");
					message_report.put("dataType", "RPT");
					message_report.put("eventType", "rcvData");
					m_handler.onEvent(message_report);
				}
			}
		}
		//应答
		return true;
	}
	
	/**
	 * 处理消息回复，当前不做处理
	 * @param message_reply：消息回复
	 * @return 总是返回true
	 * @throws IOException：IO异常
	 */
	public boolean sendMessageReply(Map<String, Object> message_reply) throws IOException {
		return true;
	}
	
	/**
	 * 处理消息报告回复，当前不做处理
	 * @param message_report_reply：消息报告回复
	 * @return 总是返回true
	 * @throws IOException：IO异常
	 */
	public boolean sendMessageReportReply(Map<String, Object> message_report_reply) throws IOException {
		return true;
	}
	
	/**
	 * 1、是否能收发短信 2、是否能连接上SMG
	 * @return
	 */
	public boolean canConnected() {
		// False before start() has created the connector; after that, the connector's SMG state
		// decides.
		if(m_sgip_connector == null) {
			return false;
		}
		return m_sgip_connector.isSMGNormal();
	}
	
	/**
	 * 非阻塞启动SGIPClient，发送数据与接收数据服务启动
	 * @return
	 */
	public boolean start() {
		// 初始化限流配置
		m_redis_speed_limit.init(m_sgip_client_config.getLimitSpeedConfig());
		// 初始化连接
		m_sgip_connector = new SGIPConnector(m_handler, m_sequence_2_msg_id_map, m_sgip_client_config);
		// The limiter is configured first because every non-test submit waits on it; the connector
		// is handed the handler and the sequence map.
		m_sgip_connector.start();
		// 启动清理超时sequence线程
		m_sequence_timeout_clear_thread = new SequenceTimeOutClearThread();
		// Started after the connector; start() returns true without waiting for the link to come
		// up.
		m_sequence_timeout_clear_thread.start();
		return true;
	}
	
	/**
	 * 重启submit服务，并非新建socket连接
	 */
	public void restartSubmitService(){
		// 重启接发线程
		m_sgip_connector.restartSubmitService();
	}
	
	/**
	 * 重启deliver服务，并非新建socket连接
	 */
	public void restartDeliverService() {
		// Like restartSubmitService and stop(), this needs start() to have run; otherwise the
		// connector is null and a NullPointerException results.
		m_sgip_connector.restartDeliverService();
	}
	
	/**
	 * 退出SGIPClient
	 */
	public void stop() {
		// 停止连接
		m_sgip_connector.stop();
		// 退出清理超时sequence线程
		m_sequence_timeout_clear_thread.exit();
	}
	
	/**
	 * 针对sequence2MsgIdMap超时的sequence进行处理
	 */
	class SequenceTimeOutClearThread extends SpyedThread {
		public SequenceTimeOutClearThread(){
			setThreadName("超时未返回应答处理线程");
			setThreadDesc("SGIPClient插件中，对网关超时未返回应答的短信自动返回应答");
		}
		
		/**
		 * Every 5 seconds, scans the sequence map, answers each entry older than the timeout with
		 * a Fail MA, and logs how many expired. It loops until m_exit_flag is set, with
		 * m_is_exited false while it runs.
		 */
		public void run() {
			m_is_exited = false;
			while(!m_exit_flag) {
				// 设置为空闲状态，等待
				idle();
				try {
					// An interrupt from exitBlocking ends the sleep early; the exception is
					// swallowed and the scan runs at once.
					Thread.sleep(5000);
				} catch (Exception ex) {}
				// 设置为忙状态，运行
				busy();
				// 超时时间间隔
				int submit_resp_timeout = 1000 * 60 * 2;
				// The configured value is taken as seconds: 120 gives 120,000 ms. Zero or less
				// gives 1 second, values above 900000 give the 15-minute cap, and the 2-minute
				// default is kept only if reading the config throws.
				try{
					// 最大超时时间间隔15分钟
					if(m_sgip_client_config.getSubmitRespTimeout() > 1000 * 60 * 15) {
						submit_resp_timeout = 1000 * 60 * 15;
					} else if(m_sgip_client_config.getSubmitRespTimeout() <= 0) {
						// 最小超时时间间隔1秒
						submit_resp_timeout = 1000 * 1;
					} else {
						submit_resp_timeout = 1000 * m_sgip_client_config.getSubmitRespTimeout();
					}
				}catch(Exception ex){
					LogUtils.warn(ex);
				}
				
				int reply_timeout_count = 0;
				Date now = new Date();
				// Expired replies are collected under the map lock and delivered after it is
				// released, so handler calls do not hold the lock that senders take to put and
				// remove entries.
				List<Map<String, Object>> timeout_replies = new ArrayList<Map<String, Object>>();
				// 开始遍历sequence2MsgIdMap，循环体内不能做耗时操作
				synchronized(m_sequence_2_msg_id_map) {
					Enumeration en = m_sequence_2_msg_id_map.keys();
					while(en.hasMoreElements()) {
						try {
							String sequence = (String)en.nextElement();
							String source_info = m_sequence_2_msg_id_map.get(sequence);
							// The value has the form
							// "sourceName;sourceMsgId;submitTime[;feeCount]"; the fee count is read
							// only when present. If a value has fewer fields, or a time that does
							// not parse, the loop logs a warning and leaves that entry in the map.
							String[] source_info_array = source_info.split(";");
							String source_name = source_info_array[0];
							String source_msg_id = source_info_array[1];
							String submit_time = source_info_array[2];
							// The pattern has to match the Misc.dateToString output stored at
							// submit time.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(submit_time);
							// An entry whose submit response has not arrived within the timeout is
							// dropped, counted for the log line, and answered with a "Fail" MA
							// event sent after the walk. Removing it through the
							// map while walking keys() is accepted by Hashtable's enumeration.
							if(now.getTime() - date.getTime() > submit_resp_timeout) {
								// Example: with a 120,000 ms timeout, an entry submitted 125 s ago
								// gives 125,000 > 120,000 and expires.
								m_sequence_2_msg_id_map.remove(sequence);
								reply_timeout_count++;
								Map<String, Object> message_reply = new HashMap<String, Object>();
								message_reply.put("accSvcId", source_name);
								message_reply.put("msgId", source_msg_id);
								message_reply.put("ansStat", "Fail");
								message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
								if(source_info_array.length > 3) {
									message_reply.put("feeCount", source_info_array[3]);
								}
								message_reply.put("dataType", "MA");
								message_reply.put("eventType", "rcvData");
								timeout_replies.add(message_reply);
							}
						} catch(Exception ex) {
							LogUtils.warn(ex);
						}
					}
				}
				for(Map<String, Object> timeout_reply : timeout_replies) {
					m_handler.onEvent(timeout_reply);
				}
				if(reply_timeout_count > 0) {
					LogUtils.info(m_sgip_client_config.getConfigFileName() + "," + reply_timeout_count + "条应答超时");
				}
			}
			// Marks that run() has left its loop.
			m_is_exited = true;
		}
		
		public void exitBlocking(){
			// Does not set m_exit_flag; on its own it only cuts the current sleep short.
			this.interrupt();
		}
	}
}
