/*
 * Runs one HTTP gateway channel. init builds the config, send API, MO and report servlets, an
 * error-code table, an HTTPS Jetty server on the configured port and a Redis rate limiter.
 * regComunicationServiceHandler must come before init, since the servlets take the communication
 * service when they are built. The publish methods then mount the servlets, and start launches
 * Jetty and a probe thread. sendMT throttles, signs and posts each message, then turns the JSON
 * reply into an answer event. The probe thread and sendMT failures both update the shared
 * availability flag.
 */
package com.briverex.csmp.service.gw.http.ishow;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.gw.http.IHttpInterface;
import com.briverex.csmp.service.gw.http.ssl.CSMPKeyStore;
import com.ws.log.LogUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class IShowHttp implements IHttpInterface {

	IComunicationService m_comunicationService = null;
	SendApi sendApi = null;
	MOHandleService moHandleService = null;
	ReportHandleService reportHandleService = null;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private RedisSpeedLimit m_redis_speed_limit = null;
	/**
	 * Cleared by sendMT on any send failure and set by the probe thread when the gateway replies
	 * with a recognised code. isAvailable reports it.
	 */
	AtomicBoolean isAvailable = new AtomicBoolean(true);	// 是否可用标志
	IShowHttpConfig ishowHttpConfig = null;	//网关配置参数
	Map<String,String> errorCodeMap = new HashMap<String,String>();	
	int m_port = 8080;
	Server m_server;
	ServletContextHandler m_context;
	String moContextPath = null;
	String rptContextPath = null;
	/**
	 * Stop signal for the probe thread, set by stop, by the thread's interrupt override and when
	 * its loop ends.
	 */
	AtomicBoolean is_exit = new AtomicBoolean(false);
	/**
	 * Created with the instance, so start works only once per instance, since Thread.start throws
	 * on a second call.
	 */
	HttpActiveTestThread httpActiveTestThread = new HttpActiveTestThread();
	
	@Override
	public void init(Map<String, Object> config) {
		ishowHttpConfig = new IShowHttpConfig(config);
		sendApi = new SendApi();
		sendApi.init(ishowHttpConfig);
		// The servlets receive m_comunicationService here, so it must already be registered.
		moHandleService = new MOHandleService(m_comunicationService);
		moHandleService.init(ishowHttpConfig);
		reportHandleService = new ReportHandleService(m_comunicationService);
		reportHandleService.init(ishowHttpConfig);
		initErrorCode();
		
		try {
			// A missing or non-numeric Port throws and aborts init.
			m_port = Integer.valueOf( String.valueOf(config.get("Port")));
		}catch(Exception e) {
			throw new RuntimeException("HttpGatewayAgentService config <Port> is null");
		}
		
		moContextPath = String.valueOf(config.get("MOContextPath"));
		if (moContextPath == null || moContextPath.isEmpty()) {
			LogUtils.warn("HttpGatewayAgentService config <MOContextPath> is null");
		}
		
		rptContextPath = String.valueOf(config.get("RptContextPath"));
		if (rptContextPath == null || rptContextPath.isEmpty()) {
			LogUtils.warn("HttpGatewayAgentService config <RptContextPath> is null");
		}
		m_server = new Server();// 创建服务器对象
		
		SslSocketConnector sslSocketConnector = new SslSocketConnector();
		SslContextFactory sslContextFactory = sslSocketConnector.getSslContextFactory();
		// Any keystore or connector setup failure aborts init, with the cause's message appended.
		try {
			KeyStore ks = KeyStore.getInstance("jks"); 
			ks.load(new ByteArrayInputStream(CSMPKeyStore.KEYSTORE), "KEYSTORE_PASSWORD".toCharArray());  // keystore bundled in CSMPKeyStore
			sslContextFactory.setKeyStore(ks);
			sslContextFactory.setKeyStorePassword("KEYSTORE_PASSWORD");
			sslContextFactory.setKeyManagerPassword("KEY_MANAGER_PASSWORD");
			sslSocketConnector.setPort(m_port);
	        // 创建ServletContextHandler对象，用于映射Servlet到context 
			m_context = new ServletContextHandler(0); 
			// 将Connector和context与服务器关联
			m_server.addConnector(sslSocketConnector); //监听端口
			// Root context; the publish methods later mount the servlets at the MO and report
			// paths.
			m_context.setContextPath("/");
			// 将context与服务器关联
			m_server.setHandler(m_context);
		} catch (Exception e) {
			throw new RuntimeException("HttpGatewayAgentService SSL KeyStore init error! "+e.getMessage());
		} 
		
		m_redis_speed_limit = new RedisSpeedLimit();
		// The limiter must exist before sendMT runs, since every send blocks on it.
		m_redis_speed_limit.init(ishowHttpConfig.getLimitSpeedConfig());
	}

	@Override
	public boolean start() {
		try {
			m_server.start();
			httpActiveTestThread.start();
			return true;
		} catch (Exception e) {
			LogUtils.error(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean stop() {
		if (m_server != null) {
			try {
				m_server.stop();
				// The probe thread is signalled only after Jetty stops without an exception.
				is_exit.set(true);
				httpActiveTestThread.interrupt();
				return true;
			} catch (Exception e) {
				LogUtils.warn(e);
				return false;
			}
		}
		return false;
	}

	@Override
	public void sendMT(Map<String, Object> message) {
		String mobile = (String)message.get("mobile");
		String content  = (String)message.get("msgContent");
		String extno = (String)message.get("extNo");
		String signature = (String)message.get("signature");
		String tailno = (String)message.get("serviceNoPostfix");
		if (tailno == null || tailno.trim().length() == 0) {
			tailno = "";
		}else {
			tailno = tailno.trim();
		}
		if (extno == null || extno.trim().length() == 0) {
			extno = "";
		}else {
			extno = extno.trim();
		}
		// Blank parts count as empty; for example, tail " 01 " with a null extension gives ext
		// "01".
		String ext = tailno+extno;
		
		String httpAnswer = null;
		String new_content = null;
		try {
			new_content = sign(content, signature);
			try {
				// Blocks until this config name's send count fits the cycle and maximum. An
				// interrupt drops the message without any answer event.
				m_redis_speed_limit.blockSpeedLimit(ishowHttpConfig.getConfigFileName(),ishowHttpConfig.getLimitSpeedCycle()
						,ishowHttpConfig.getLimitSpeedMaxCount());
			}catch(InterruptedException e) {
				return;
			}
			httpAnswer = sendApi.smsSend(ishowHttpConfig.getAppkey(), ishowHttpConfig.getSecret1(), "1", mobile, 
					new_content);
			LogUtils.debugFormat("收到来自http网关{}的应答：{}",ishowHttpConfig.getConfigFileName(), httpAnswer);
			Map<String,Object> message_reply = getMessageAnswer(message,httpAnswer);
			m_comunicationService.onEvent(message_reply);
		} catch (Exception e) {
			// Any failure marks the gateway unavailable until the probe sees a recognised code. A
			// Fail answer is still raised so the message gets one.
			updateAvailableFlag(false);
			LogUtils.warnFormat("调用IShowHttp网关的sendData接口发生异常,{},{},{},{}。",mobile,new_content,ext,signature,e);
			try {
				m_comunicationService.onEvent(getMessageAnswer(message,null));
			} catch (Exception ex) {
				LogUtils.warn(ex);
			}
		}
	}

	@Override
	public boolean publishMOHandleService(Map<String, Object> config) {
		try {
			// Mounts the MO servlet at the configured path; the config argument is not read.
			m_context.addServlet(new ServletHolder(moHandleService), moContextPath); 
			return true;
		} catch (Exception e) {
			LogUtils.error(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean publishReportHandleService(Map<String, Object> config) {
		try {
			m_context.addServlet(new ServletHolder(reportHandleService), rptContextPath); 
			return true;
		} catch (Exception e) {
			LogUtils.error(e);
			throw new RuntimeException(e);
		}
	}
	
	

	@Override
	public void regComunicationServiceHandler(IComunicationService comunicationService) {
		m_comunicationService = comunicationService;
	}

	@Override
	public boolean isAvailable(Map<String, Object> message) {
		return isAvailable.get();
	}

	/**
	 * 更新网关是否可用状态
	 * @param flag
	 */
	private void updateAvailableFlag(boolean flag) {
		isAvailable.set(flag);
	}
	
	@Override
	public Integer getFeecount(Map<String, Object> message) {
		String msg_content = (String)message.get("msgContent");
		String signature = (String)message.get("signature");
		if (signature != null && !signature.isEmpty()) {
			// The signature counts as "[sig]" whatever bracket style sign uses.
			msg_content = msg_content + "["+signature+"]";
		}
		int one_msg_max_len = ishowHttpConfig.getMaxSmsLen();
		// Text up to maxSmsLen is one part; longer text is split into 67-character parts. With
		// maxSmsLen 70, 140 characters give 140/67 = 2 with remainder 6, so 3 parts. Empty text
		// gives 0, and null content throws.
		if (msg_content.length() > ishowHttpConfig.getMaxSmsLen()) {
			one_msg_max_len = 67;
		}
		Integer total = msg_content.length()/one_msg_max_len;
		if (msg_content.length()%one_msg_max_len != 0) {
			total = total + 1;
		}
		return total;
	}

	/**
	 * 签名处理
	 * @param msg_content
	 * @param signature
	 * @return
	 */
	protected String sign(String msg_content, String signature) {
		// With channel signing configured, the content goes out unchanged. Otherwise the signature
		// goes before or after it, in 【】 when signFormat is "0" and in [] for any other value.
		if (signature != null && !signature.isEmpty()) {
			if (ishowHttpConfig.isSupportChannelSign()) {
				return msg_content;
			}else {
				if (ishowHttpConfig.isFrontSign()) {
					if ("0".equals(ishowHttpConfig.getSignFormat())) {
						msg_content = "【"+signature+"】"+msg_content;
					}else {
						msg_content = "["+signature+"]"+msg_content;
					}
				}else {
					if ("0".equals(ishowHttpConfig.getSignFormat())) {
						msg_content = msg_content + "【"+signature+"】";
					}else {
						msg_content = msg_content + "["+signature+"]";
					}
				}
				return msg_content;
			}
		}else {
			return msg_content;
		}
	}
	
	/**
	 * 获得发送的应答消息
	 * @param message 原始消息
	 * @param httpAnswer 网关的应答内容
	 * @return
	 */
	protected Map<String,Object> getMessageAnswer(Map<String,Object> message,String httpAnswer) {
		// Success needs a JSON reply whose code is "00000000"; its taskid then becomes gwMsgId.
		// Anything else ends as Fail. Reply text that is not JSON throws to the caller.
		Map<String,Object> message_reply = new  HashMap<String,Object>();
		message_reply.put("accSvcId", message.get("accSvcId"));
		message_reply.put("msgId", message.get("msgId"));
		message_reply.put("feeCount", String.valueOf(getFeecount(message)));
		
		String code = null;
		String description = null;
		if (httpAnswer != null && !httpAnswer.isEmpty()) {
			Map<String,Object> answer = JSON.parseObject(httpAnswer, Map.class);
			if (answer != null && !answer.isEmpty()) {
				code = answer.get("code") == null?null:String.valueOf(answer.get("code"));
				if ("00000000".equals(code)) {
					message_reply.put("gwMsgId", String.valueOf(answer.get("taskid")));
					message_reply.put("ansStat", "Succ");
					message_reply.put("dataType", "MA");
					message_reply.put("eventType", "rcvData");
					message_reply.put("ansRcvTime",String.valueOf(System.currentTimeMillis()));
					return message_reply;
				}
			}
		}
		
		message_reply.put("ansStat", "Fail");
		// With no reply code, code is null, which is not a key of the table, so the else branch
		// runs.
		if (errorCodeMap.containsKey(code)) {
			message_reply.put("failReason", errorCodeMap.get(code));
			LogUtils.infoFormat("网关{}返回失败应答，错误原因是:{}", ishowHttpConfig.getConfigFileName(), errorCodeMap.get(code));
		}else {
			message_reply.put("failReason", description);
			LogUtils.infoFormat("网关{},返回失败应答，错误原因是:{}", ishowHttpConfig.getConfigFileName(), description);
		}
		message_reply.put("dataType", "MA");
		message_reply.put("eventType", "rcvData");
		message_reply.put("ansRcvTime",String.valueOf(System.currentTimeMillis()));
		return message_reply;
	}
	
	/**
	 * Serves both as fail-reason text and as the probe's test of a recognised reply.
	 */
	private void initErrorCode() {
		errorCodeMap.put("10000001", "系统错误 ");
		errorCodeMap.put("20000001", "错误 ");
		errorCodeMap.put("20000002", "无 APPKEY");
		errorCodeMap.put("20000003", "APP 无权调用此 API");
		errorCodeMap.put("20000004", "API 资源不足 ");
		errorCodeMap.put("20000005", "APINAME 为空 ");
		errorCodeMap.put("30001001", "src 参数不合法 ");
		errorCodeMap.put("30001002", "dst 参数不合法 ");
		errorCodeMap.put("30001003", "template 参数不合法");
		errorCodeMap.put("30001004", "argv 参数不合法 ");
		errorCodeMap.put("30001005", "存在敏感词 ");
		errorCodeMap.put("30001006", "batchmsg 参数不合法");
		errorCodeMap.put("30001007", "batchmsg 消息个数超过限制");
	}
	
	/**
	 * Every five seconds it sends an empty message request. A reply whose code is a key of
	 * errorCodeMap sets the flag. No reply, an empty JSON object, a missing or empty code, or an
	 * exception clears it. A code not in the table leaves the flag unchanged.
	 */
	class HttpActiveTestThread extends Thread{
		public void run() {
			while(!is_exit.get()) {
				try {
					Thread.sleep(5*1000);
				}catch(InterruptedException e) {
					// An interrupt during sleep, as from stop, ends the loop.
					break;
				}
				
				try {
					String result = sendApi.smsSend(null, null, null, null, null);
					if (result != null) {
						Map<String,Object> httpAnswer = JSON.parseObject(result, Map.class);
						if (httpAnswer == null || httpAnswer.isEmpty()) {
							updateAvailableFlag(false);
							continue;
						}
						String code = (String) httpAnswer.get("code");
						//只要返回一个code能被识别的响应就认为网关是通的且可用
						if (code != null && !code.isEmpty()) {
							if (errorCodeMap.containsKey(code)) {
								updateAvailableFlag(true);
								continue;
							}
						}else {
							updateAvailableFlag(false);
							continue;
						}
					}else {
						updateAvailableFlag(false);
						LogUtils.warnFormat("与网关{}断开连接...", ishowHttpConfig.getConfigFileName());
					}
				}catch (Exception e) {
					updateAvailableFlag(false);
					LogUtils.warnFormat("与网关{}断开连接...", ishowHttpConfig.getConfigFileName(),e);
				}
			}
			is_exit.set(true);
		}
		
		public void interrupt() {
			super.interrupt();
			// Setting is_exit as well ends the loop when the interrupt arrives outside sleep, such
			// as during the HTTP call.
			is_exit.set(true);
		}
	}
}
