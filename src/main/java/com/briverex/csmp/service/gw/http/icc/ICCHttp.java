/*
 * Connects the platform's communication service to an HTTP SMS gateway. Outbound messages go
 * through sendMT, which signs, encodes and rate-limits them, calls SendApi, and reports an MA
 * answer back through onEvent. An embedded Jetty server hosts servlets that receive inbound
 * messages and status reports. Calls must run in the order regComunicationServiceHandler, init,
 * the publish methods, then start. A background thread probes the gateway every five seconds and
 * shares the isAvailable flag with sendMT, which clears it whenever a send fails.
 */
package com.briverex.csmp.service.gw.http.icc;

import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.gw.http.IHttpInterface;
import com.ws.commons.utils.Base64Util;
import com.ws.log.LogUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ICCHttp implements IHttpInterface {
	/**
	 * Must be registered before init, because init hands this field's current value to the MO and
	 * report servlets when it constructs them; a later registration reaches only sendMT.
	 */
	IComunicationService m_comunicationService = null;

	SendApi sendApi = null;
	MOHandleService moHandleService = null;
	ReportHandleService reportHandleService = null;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private RedisSpeedLimit m_redis_speed_limit = null;
	/**
	 * Gateway health flag read by isAvailable; the probe thread sets it from each probe result,
	 * and sendMT clears it whenever a send throws.
	 */
	AtomicBoolean isAvailable = new AtomicBoolean(true);

	ICCHttpConfig iccHttpConfig = null;

	/**
	 * Gateway return codes that mean failure, mapped to their reasons; getMessageAnswer uses this
	 * map to tell a returned message id apart from an error code.
	 */
	Map<String, String> errorCodeMap = new HashMap<String, String>();

	int m_port = 8080;
	Server m_server;
	ServletContextHandler m_context;

	String moContextPath = null;
	String rptContextPath = null;

	/**
	 * Stop signal for the probe thread, set by stop and by the thread's own interrupt override.
	 */
	AtomicBoolean is_exit = new AtomicBoolean(false);

	/**
	 * Created once together with this object, so start can launch it only one time; calling start
	 * again after stop would make Thread.start throw.
	 */
	HttpActiveTestThread httpActiveTestThread = new HttpActiveTestThread();

	@Override
	public void init(Map<String, Object> config) {

		// Throws RuntimeException when required gateway settings are absent, so init fails before
		// the sender, servlets or server are built.
		iccHttpConfig = new ICCHttpConfig(config);

		// 初始化SendApi
		sendApi = new SendApi();
		sendApi.init(iccHttpConfig);

		// 初始化上行短信服务和状态报告服务
		moHandleService = new MOHandleService(m_comunicationService);
		moHandleService.init(iccHttpConfig);

		reportHandleService = new ReportHandleService(m_comunicationService);
		reportHandleService.init(iccHttpConfig);

		// 初始化错误码
		this.initErrorCode();

		// 从配置文件中获取 用于绑定Http服务的端口
		try {
			// A missing Port becomes the string "null", which fails to parse and is reported as a
			// missing setting.
			m_port = Integer.valueOf(String.valueOf(config.get("Port")));
		} catch (Exception e) {
			throw new RuntimeException("HttpGatewayAgentService config <Port> is null");
		}

		// 从配置文件中获取 用于绑定MO上行短信服务的上下文路径
		moContextPath = String.valueOf(config.get("MOContextPath"));
		if (moContextPath == null || moContextPath.isEmpty()) {
			LogUtils.warn("HttpGatewayAgentService config <MOContextPath> is null");
		}

		// 从配置文件中获取 用于绑定状态报告服务的上下文路径
		rptContextPath = String.valueOf(config.get("RptContextPath"));
		if (rptContextPath == null || rptContextPath.isEmpty()) {
			LogUtils.warn("HttpGatewayAgentService config <RptContextPath> is null");
		}

		// 创建Http服务
		m_server = new Server(m_port);

		// 创建servletContext
		m_context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		// Root context; the publish methods later mount the MO and report servlets under their
		// configured paths inside it.
		m_context.setContextPath("/");
		m_server.setHandler(m_context);

		// 创建RedisSpeedLimit
		m_redis_speed_limit = new RedisSpeedLimit();
		// The limiter is configured from the LimitSpeed map, while the cycle and maximum count
		// passed on each sendMT call come from the gateway file.
		m_redis_speed_limit.init(iccHttpConfig.getLimitSpeedConfig());
	}

	@Override
	public boolean start() {
		try {
			m_server.start();
			// The probe starts only after the server is up, and its first check runs five seconds
			// later; until then isAvailable reports its initial value of true.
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
				// If Jetty's stop throws, the exit flag is not set, the probe thread keeps
				// running, and false is returned.
				m_server.stop();
				is_exit.set(true);
				httpActiveTestThread.interrupt();
				return true;
			} catch (Exception e) {
				LogUtils.warn(e);
				return false;
			}
		} else {// Http服务未创建
			return false;
		}
	}

	/**
	 *  发送下行短信
	 */
	 @Override
	public void sendMT(Map<String, Object> message) {
		String mobile = (String) message.get("mobile");
		String content = (String) message.get("msgContent");
		String extno = (String) message.get("extNo");
		String attime = null;
		String signature = (String) message.get("signature");
		String tailno = (String) message.get("serviceNoPostfix");
		if (tailno == null || tailno.trim().length() == 0) {
			tailno = "";
		} else {
			tailno = tailno.trim();
		}

		if (extno == null || extno.trim().length() == 0) {
			extno = "";
		} else {
			extno = extno.trim();
		}

		// The service number postfix comes first, then the extension, both trimmed; for example
		// postfix "01" and extension " 5 " give "015".
		String ext = tailno + extno;

		String httpAnswerId = null;

		String new_content = null;
		/**
		 * <pre>
		 *     根据签名格式和签名添加方式拼接签名
		 *     限流器RedisSpeedLimit在发送前阻塞等待
		 * </pre>
		 */
		try {
			new_content = this.sign(content, signature);
			// The signed text is turned into bytes in the gateway's Msgfmt charset and Base64
			// encoded, then URL-encoded, because Base64 output can contain '+', '/' and '='.
			new_content = Base64Util.getEncoder().encodeToString(new_content.getBytes(iccHttpConfig.getMsgfmt()));
			new_content = URLEncoder.encode(new_content, "UTF-8");
			try {
				// Blocks until the limiter allows one more send for this gateway's config file
				// name within the configured cycle; an interrupt drops the message without sending
				// any answer event.
				m_redis_speed_limit.blockSpeedLimit(iccHttpConfig.getConfigFileName(),
						iccHttpConfig.getLimitSpeedCycle(), iccHttpConfig.getLimitSpeedMaxCount());
			} catch (InterruptedException e) {
				return;
			}

			httpAnswerId = sendApi.sendData(iccHttpConfig.getAccount(), iccHttpConfig.getMd5password(), mobile,
					iccHttpConfig.getMsgfmt(), new_content, ext, attime, iccHttpConfig.getEncodeType());
			// The gateway's reply is either a message id or an error code, and getMessageAnswer
			// uses it to decide success or failure.
			Map<String, Object> message_reply = this.getMessageAnswer(message, httpAnswerId);
			m_comunicationService.onEvent(message_reply);
		} catch (Exception e) {
			// Any failure in signing, encoding, sending or event delivery marks the gateway
			// unavailable until the next successful probe, and still emits a Fail answer so the
			// message gets a reply.
			updateAvailableFlag(false);
			LogUtils.warnFormat("调用ICCHttp网关的sendData接口发生异常,{},{},{},{}。", mobile, new_content, ext, signature, e);
			try {
				m_comunicationService.onEvent(this.getMessageAnswer(message, null));
			} catch (Exception ex) {
				LogUtils.warn(ex);
			}
		}
	}

	@Override
	public boolean publishMOHandleService(Map<String, Object> config) {
		try {
			// Uses the Jetty context created in init, so init must run first; the mount path is
			// the MOContextPath setting.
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
		// 由HttpActiveTestThread定时更新
		return isAvailable.get();
	}

	private void updateAvailableFlag(boolean flag) {
		isAvailable.set(flag);
	}

	@Override
	public Integer getFeecount(Map<String, Object> message) {
		String msg_content = (String) message.get("msgContent");
		// 把参数中的签名,添加到短信内容中
		String signature = (String) message.get("signature");

		if (signature != null && !signature.isEmpty()) {
			msg_content += "[" + signature + "]";
		}

		// 长短信按每条67字符拆分
		int one_msg_max_len = iccHttpConfig.getMaxSmsLen();
		if (msg_content.length() > iccHttpConfig.getMaxSmsLen()) {
			one_msg_max_len = 67;
		}
		Integer total = msg_content.length() / one_msg_max_len;
		if (msg_content.length() % one_msg_max_len != 0) {
			total += 1;
		}
		return total;
	}

	/**
	 * Returns the text unchanged when there is no signature or when the channel adds signatures
	 * itself. Otherwise FrontSign puts the signature before or after the text, in 【】 when
	 * SignFormat is "0" and in [] for any other value; for example "hi" with signature "S", front
	 * placement and format "0" gives "【S】hi".
	 */
	protected String sign(String msg_content, String signature) {

		if (signature == null || signature.isEmpty()) {
			return msg_content;
		} else {
			if (iccHttpConfig.isSupportChannelSign()) {
				return msg_content;
			} else {
				if (iccHttpConfig.isFrontSign()) {
					if ("0".equals(iccHttpConfig.getSignFormat())) {
						//【签名】短信内容
						msg_content = "【" + signature +"】" + msg_content;
					} else {
						//[签名]短信内容
						msg_content = "[" + signature +"]" + msg_content;
					}
				} else {
					if ("0".equals(iccHttpConfig.getSignFormat())) {
						//短信内容【签名】
						msg_content = msg_content +"【" + signature +"】";
					} else {
						//短信内容[签名]
						msg_content = msg_content +"[" + signature +"]";
					}
				}
			}

			return msg_content;
		}
	}

	/**
	 * Builds the MA answer event for one outbound message. Success needs a non-empty reply that is
	 * not a known error code; for example "-4" gives Fail with its mapped reason, while null or an
	 * empty reply gives Fail with the generic gateway-exception reason.
	 */
	protected Map<String, Object> getMessageAnswer(Map<String, Object> message, String httpAnswer) {
		Map<String, Object> message_reply = new HashMap<String, Object>();
		message_reply.put("accSvcId", message.get("accSvcId"));
		message_reply.put("msgId", message.get("msgId"));
		// Recomputed from the original message, so the count reflects the plain text plus
		// signature, not the encoded payload.
		message_reply.put("feeCount", String.valueOf(this.getFeecount(message))); // 短信拆分计数

		// 当httpAnswer=null时，默认发送失败
		if (httpAnswer != null && !httpAnswer.isEmpty() && !errorCodeMap.containsKey(httpAnswer)) {
			message_reply.put("gwMsgId", httpAnswer);
			message_reply.put("ansStat", "Succ");
		} else {
			message_reply.put("ansStat", "Fail");
			if (errorCodeMap.containsKey(httpAnswer)) {
				message_reply.put("failReason", errorCodeMap.get(httpAnswer));
				LogUtils.infoFormat("网关{}返回失败应答，错误原因是:{}", iccHttpConfig.getConfigFileName(), errorCodeMap.get(httpAnswer));
			} else {
				message_reply.put("failReason", "Http网关发送异常");
				LogUtils.infoFormat("网关{},CSMP平台返回失败应答，错误原因是:{}", iccHttpConfig.getConfigFileName(), "Http网关发送异常");
			}
		}
		// 标识消息类型：短信回执(MA)、短信上行(MO)、状态报告(MR)。
		message_reply.put("dataType", "MA");
		// 固定 rcvData。
		message_reply.put("eventType", "rcvData");
		// 消息状态应答时间，1970 年 1 月 1 日起至今的毫秒数
		message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));

		return message_reply;
	}

	private void initErrorCode() {
		// 网关返回的错误码及其原因
		errorCodeMap.put("-2", "参数不能为空");
		errorCodeMap.put("-3", "账户信息验证不通过");
		errorCodeMap.put("-4", "余额不足");
		errorCodeMap.put("-5", "参数格式不正确(内容解析异常)");
		errorCodeMap.put("-6", "内容太长");
		errorCodeMap.put("-8", "扩展长度不正确");
		errorCodeMap.put("-9", "ip验证不正确");
		errorCodeMap.put("-10", "时间不正确");
		errorCodeMap.put("-11", "消息id过长");
		errorCodeMap.put("-990", "未知异常");
	}

	// 网关是否可用 的主动检测
	class HttpActiveTestThread extends Thread {
		/**
		 * Each round sleeps five seconds and then probes, so a change in the gateway's state is
		 * noticed up to one interval plus the request time late.
		 */
		public void run() {
			while (!is_exit.get()) {

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// 退出
					break;
				}
				/**
				 * 以空参数调用sendData方法检测网关是否连接，网关可达时返回-2（参数不能为空）
				 */
				String result;
				try {
					// The probe sends all-null parameters, which a reachable gateway rejects with
					// "-2"; only that exact reply marks it available, and any other reply or an
					// exception marks it unavailable.
					result = sendApi.sendData(null, null, null, null, null, null, null, null);
					if (result != null && "-2".equals(result)) {
						updateAvailableFlag(true);
					} else {
						updateAvailableFlag(false);
						LogUtils.warnFormat("与网关{}断开连接...", iccHttpConfig.getConfigFileName());
					}

				} catch (Exception e) {
					updateAvailableFlag(false);
					LogUtils.warnFormat("与网关{}断开连接...", iccHttpConfig.getConfigFileName(), e);
				}
			}

			// Also set when an interrupt arrives during the sleep, so the flag agrees with the
			// thread having finished.
			is_exit.set(true);
		}

		@Override
		public void interrupt() {
			super.interrupt();
			is_exit.set(true);
		}
	}
}
