package com.briverex.stubs;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.service.gw.http.ssl.CSMPKeyStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.ws.commons.utils.HttpRequestUtils;
import com.ws.commons.utils.MD5Util;

/**
 * Stand-in for the IShow HTTP send API (a carrier's HTTPS SMS interface that can't be had here),
 * with only what IShowHttp calls. A send is a JSON POST over HTTPS to /sms_api/v1/sms_msg: appkey,
 * timestamp, signature (the last 16 of the upper-case MD5 of timestamp + secret), sendtype, dst,
 * content. The reply is JSON: code 00000000 and the taskid made here, or the error code of the
 * fault (20000002 no or unknown appkey, as for the client's empty liveness probe; 20000001 bad
 * signature; 30001002 bad dst; 30001004 no content). Half a second later the status report of
 * the taskid is pushed to the platform over HTTPS as URL-encoded JSON: appkey, taskid, statuscode
 * 00000000, description. The server uses the key of CSMPKeyStore. IShow has no MO.
 *
 * java com.briverex.stubs.IShowHttpApi [port appkey secret reportUrl]
 */
public class IShowHttpApi {

	private final int m_port;
	private final String m_appkey;
	private final String m_secret;
	private final String m_report_url;
	private final AtomicLong m_next_id = new AtomicLong(System.currentTimeMillis() * 1000);
	private final List<String> m_sent = new CopyOnWriteArrayList<String>();
	private HttpsServer m_server;
	private ScheduledExecutorService m_pusher;

	public IShowHttpApi(int port, String appkey, String secret, String report_url) {
		m_port = port;
		m_appkey = appkey;
		m_secret = secret;
		m_report_url = report_url;
	}

	public static void main(String[] args) throws Exception {
		String[] a = args.length == 4 ? args : new String[] { "18103", "ishow1002", "ishowsecret1", "https://127.0.0.1:18104/report" };
		new IShowHttpApi(Integer.parseInt(a[0]), a[1], a[2], a[3]).start();
		System.out.println("IShow HTTP API stand-in on port " + a[0] + " (HTTPS)");
	}

	public void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("jks");
		ks.load(new ByteArrayInputStream(CSMPKeyStore.KEYSTORE), "KEYSTORE_PASSWORD".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "KEY_MANAGER_PASSWORD".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		m_pusher = Executors.newSingleThreadScheduledExecutor();
		m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", m_port), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		m_server.createContext("/sms_api/v1/sms_msg", this::smsMsg);
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
		m_pusher.shutdownNow();
	}

	/** "taskid dst content" of each message sent. */
	public List<String> sent() {
		return m_sent;
	}

	@SuppressWarnings("unchecked")
	private void smsMsg(HttpExchange exchange) throws java.io.IOException {
		String body = IccHttpApi.read(exchange.getRequestBody());
		Map<String, Object> request = body.isEmpty() ? new HashMap<String, Object>() : JSON.parseObject(body, Map.class);
		Map<String, Object> answer = new HashMap<String, Object>();
		final String dst = (String) request.get("dst");
		String content = (String) request.get("content");
		if (!m_appkey.equals(request.get("appkey"))) {
			answer.put("code", "20000002");
			answer.put("description", "no appkey");
		} else if (!MD5Util.MD5(request.get("timestamp") + m_secret, true).substring(16).equals(request.get("signature"))) {
			answer.put("code", "20000001");
			answer.put("description", "signature error");
		} else if (dst == null || !dst.matches("1\\d{10}")) {
			answer.put("code", "30001002");
			answer.put("description", "Argument Error: invalid dst");
		} else if (content == null || content.isEmpty()) {
			answer.put("code", "30001004");
			answer.put("description", "Argument Error: invalid argv");
		} else {
			final String taskid = String.valueOf(m_next_id.incrementAndGet());
			m_sent.add(taskid + " " + dst + " " + content);
			System.out.println("sent " + taskid + " to " + dst + ": " + content);
			m_pusher.schedule(() -> report(taskid), 500, TimeUnit.MILLISECONDS);
			answer.put("code", "00000000");
			answer.put("description", "Success");
			answer.put("taskid", taskid);
		}
		byte[] reply = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private void report(String taskid) {
		Map<String, Object> report = new HashMap<String, Object>();
		report.put("appkey", m_appkey);
		report.put("taskid", taskid);
		report.put("statuscode", "00000000");
		report.put("description", "DELIVRD");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json;charset=UTF-8");
		try {
			String json = JSON.toJSONString(report);
			String answer = HttpRequestUtils.sendPostByHttps(m_report_url, URLEncoder.encode(json, "UTF-8"), headers, false);
			System.out.println("report " + json + ": " + answer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
