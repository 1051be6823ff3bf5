package com.briverex.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ws.commons.utils.HttpRequestUtils;
import com.ws.commons.utils.MD5Util;

/**
 * Stand-in for the ICC HTTP send API (a carrier's HTTP SMS interface that can't be had here), with
 * only what ICCHttp calls. A send is a form POST to /sms/sendData: userid, pwd (MD5 of the
 * password), mobile, msgfmt, content (the text in msgfmt, base64), ext. The reply is the message id
 * made here, or -2 when a parameter is missing (the client's liveness probe posts nothing) or -3
 * for a wrong account. Half a second later the status report of the id is pushed to the platform
 * as par=corporateId,userId,scode,mobile,msgid,status,time (status DELIVRD for an 11-digit number
 * beginning with 1, else UNDELIV). Each line "mobile ext content" of standard input is pushed as
 * an MO, par=corporateId,userId,scode,mobile,content,time with scode = the service code + ext.
 *
 * java com.briverex.stubs.IccHttpApi [port account password scode reportUrl moUrl]
 */
public class IccHttpApi {

	private static final String CORPORATE_ID = "icc";

	private final int m_port;
	private final String m_account;
	private final String m_password;
	private final String m_scode;
	private final String m_report_url;
	private final String m_mo_url;
	private final AtomicLong m_next_id = new AtomicLong(System.currentTimeMillis() * 1000);
	private final List<String> m_sent = new CopyOnWriteArrayList<String>();
	private HttpServer m_server;
	private ScheduledExecutorService m_pusher;

	public IccHttpApi(int port, String account, String password, String scode, String report_url, String mo_url) {
		m_port = port;
		m_account = account;
		m_password = password;
		m_scode = scode;
		m_report_url = report_url;
		m_mo_url = mo_url;
	}

	public static void main(String[] args) throws Exception {
		String[] a = args.length == 6 ? args : new String[] { "18101", "icc1001", "icc123", "10690001",
				"http://127.0.0.1:18102/report", "http://127.0.0.1:18102/mo" };
		IccHttpApi api = new IccHttpApi(Integer.parseInt(a[0]), a[1], a[2], a[3], a[4], a[5]);
		api.start();
		System.out.println("ICC HTTP API stand-in on port " + a[0] + "; type \"mobile ext content\" to send an MO");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split(" ", 3);
			if (parts.length == 3) {
				System.out.println("MO " + line + ": " + api.mo(parts[0], parts[1], parts[2]));
			}
		}
	}

	public void start() throws Exception {
		m_pusher = Executors.newSingleThreadScheduledExecutor();
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", m_port), 0);
		m_server.createContext("/sms/sendData", this::sendData);
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
		m_pusher.shutdownNow();
	}

	/** "id mobile text" of each message sent. */
	public List<String> sent() {
		return m_sent;
	}

	/** Pushes an MO to the platform; returns its answer. */
	public String mo(String mobile, String ext, String content) throws Exception {
		String mo = CORPORATE_ID + "," + m_account + "," + m_scode + ext + "," + mobile + ","
				+ URLEncoder.encode(content, "UTF-8") + "," + now();
		return HttpRequestUtils.sendPost(m_mo_url, "par=" + URLEncoder.encode(mo, "UTF-8"), false);
	}

	private void sendData(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : read(exchange.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String answer;
		final String mobile = form.get("mobile");
		String content = form.get("content");
		if (form.get("userid") == null || form.get("pwd") == null || mobile == null || content == null) {
			answer = "-2";
		} else if (!m_account.equals(form.get("userid")) || !MD5Util.MD5(m_password, false).equals(form.get("pwd"))) {
			answer = "-3";
		} else {
			String msgfmt = form.get("msgfmt") == null ? "UTF8" : form.get("msgfmt");
			String text = new String(Base64.getDecoder().decode(content), Charset.forName(msgfmt));
			final String id = String.valueOf(m_next_id.incrementAndGet());
			final String ext = form.get("ext") == null ? "" : form.get("ext");
			m_sent.add(id + " " + mobile + " " + text);
			System.out.println("sent " + id + " to " + mobile + ": " + text);
			m_pusher.schedule(() -> report(id, mobile, ext), 500, TimeUnit.MILLISECONDS);
			answer = id;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void report(String id, String mobile, String ext) {
		String status = mobile.matches("1\\d{10}") ? "DELIVRD" : "UNDELIV";
		String report = CORPORATE_ID + "," + m_account + "," + m_scode + ext + "," + mobile + "," + id + "," + status + "," + now();
		try {
			HttpRequestUtils.sendPost(m_report_url, "par=" + URLEncoder.encode(report, "UTF-8"), false);
			System.out.println("report " + report);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static String read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int length;
		while ((length = is.read(buf)) > 0) {
			bytes.write(buf, 0, length);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
