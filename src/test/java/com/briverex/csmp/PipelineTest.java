package com.briverex.csmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.IMapStorage;
import com.sun.net.httpserver.HttpServer;
import com.ws.cedf.Cedf;
import com.ws.cedf.service.ServiceUtils;
import com.ws.commons.utils.HttpRequestUtils;
import com.ws.commons.utils.JedisUtilManager;

import redis.clients.jedis.JedisCommands;

/**
 * The whole pipeline on a node started from the shipped conf, with the shipped Redis data: user
 * 1001 gets its reports and MO pushed to a callback receiver, user 1002 polls them.
 */
public class PipelineTest {

	private static final String ACCESS = "http://127.0.0.1:18080";

	private static final List<String> m_pushed = new CopyOnWriteArrayList<String>();

	private static HttpServer m_receiver;

	private static Cedf m_node;

	private static File m_log_path;

	private static final Random m_random = new Random();

	@BeforeClass
	public static void startNode() throws Exception {
		Process load = new ProcessBuilder("redis-cli").redirectInput(new File("conf/data.redis")).start();
		assertEquals(0, load.waitFor());
		m_receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
		m_receiver.createContext("/", exchange -> {
			m_pushed.add(exchange.getRequestURI().getPath() + " " + read(exchange.getRequestBody()));
			byte[] answer = "Succ".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		m_receiver.start();
		m_log_path = Files.createTempDirectory("pipeline").toFile();
		System.setProperty("csmp.log.path", m_log_path.getPath());
		m_node = Cedf.start("conf/cedf.xml");
	}

	@AfterClass
	public static void stopNode() {
		m_node.stop();
		m_receiver.stop(0);
	}

	private static String read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int length;
		while ((length = is.read(buf)) > 0) {
			bytes.write(buf, 0, length);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String mobile() {
		return "139" + (10000000 + m_random.nextInt(89999999));
	}

	private static String submit(String version, String user, String password, String mobile, String content, String ext_no) {
		String answer = HttpRequestUtils.sendPost(ACCESS + "/" + version + "/SendMt", "UserId=" + user + "&Password=" + password
				+ "&Mobiles=" + mobile + "&Content=" + content + (ext_no == null ? "" : ("v1".equals(version) ? "&SenderAddr=" : "&ExtNo=") + ext_no), false);
		assertTrue(answer, answer.contains("Status=Succ"));
		return answer;
	}

	/** Waits for a pushed request that holds every part; returns it. */
	private static String awaitPushed(int seconds, String... parts) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			for (String pushed : m_pushed) {
				boolean all = true;
				for (String part : parts) {
					all &= pushed.contains(part);
				}
				if (all) {
					return pushed;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing pushed with " + String.join(", ", parts) + " in " + m_pushed);
	}

	/** Waits for a line of the data log that holds every part. */
	private static void awaitDataLog(String... parts) throws Exception {
		for (int i = 0; i < 50; i++) {
			for (File file : new File(m_log_path, "DataLog").listFiles()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					boolean all = true;
					for (String part : parts) {
						all &= line.contains(part);
					}
					if (all) {
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no data log line with " + String.join(", ", parts));
	}

	private static String poll(String version, String what, String user, String password, String mobile) throws InterruptedException {
		String all = "";
		for (int i = 0; i < 50 && !all.contains(mobile); i++) {
			Thread.sleep(200);
			all += HttpRequestUtils.sendPost(ACCESS + "/" + version + "/" + what, "UserId=" + user + "&Password=" + password, false);
		}
		for (String line : all.split("\r\n")) {
			if (line.contains(mobile)) {
				return line;
			}
		}
		throw new AssertionError("no " + what + " for " + mobile + ": " + all);
	}

	private static String redis(String... command) {
		JedisCommands jedis = JedisUtilManager.getJedisUtilInstance("redis").getJedis();
		try {
			if ("hset".equals(command[0])) {
				jedis.hset(command[1], command[2], command[3]);
				return null;
			}
			return jedis.hget(command[1], command[2]);
		} finally {
			JedisUtilManager.getJedisUtilInstance("redis").returnResource(jedis);
		}
	}

	private static Map<String, Object> message(String mobile) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("msgId", "t" + System.nanoTime());
		message.put("userId", "1001");
		message.put("mobile", mobile);
		message.put("msgContent", "hello");
		message.put("msgRcvTime", String.valueOf(System.currentTimeMillis()));
		message.put("needRpt", "1");
		message.put("eventType", "rcvData");
		message.put("dataType", "MT");
		return message;
	}

	@Test
	public void httpSubmitsReachAPolledStatusReport() throws Exception {
		String mobile1 = mobile(), mobile2 = mobile();
		String gateway_id = submit("v1", "1002", "poll123", mobile1, "hello", null).replaceAll(".*GatewayId=", "");
		String report = poll("v1", "ReceiveReport", "1002", "poll123", mobile1);
		assertTrue(report, report.contains("GatewayId=" + gateway_id) && report.contains("Status=Succ"));
		submit("v2", "1002", "poll123", mobile2, "hello", null);
		assertTrue(poll("v2", "ReceiveReport", "1002", "poll123", mobile2).contains("Status=Succ"));
		String refused = HttpRequestUtils.sendPost(ACCESS + "/v2/SendMt", "UserId=1002&Password=wrong&Mobiles=" + mobile1 + "&Content=x", false);
		assertTrue(refused, refused.contains("Status=Fail"));
	}

	@Test
	public void pushedReportIsAnsweredWhenTheCallbackAnswersSucc() throws Exception {
		String mobile = mobile();
		submit("v2", "1001", "demo123", mobile, "hello", "01");
		awaitPushed(10, "/report", "Mobile=" + mobile, "Status=Succ");
		awaitDataLog("ReportAnswer", "\"rptAnsStat\":\"Succ\"", "\"mobile\":\"" + mobile + "\"");
	}

	@Test
	public void blacklistKeywordAndNoRouteFailIntoReports() throws Exception {
		String listed = mobile(), other_listed = mobile(), keyword = mobile(), new_keyword = mobile();
		redis("hset", "BLACKLIST:" + listed, "ALL", "ALL:ALL");
		// an ALL entry that does not block must not skip the keyword check
		redis("hset", "BLACKLIST:" + other_listed, "ALL", "|S:other|");
		submit("v1", "1001", "demo123", listed, "hello", null);
		submit("v1", "1001", "demo123", other_listed, "a forbidden word", null);
		submit("v1", "1001", "demo123", keyword, "a forbidden word", null);
		submit("v1", "1001", "demo123", "20000000000", "no route", null);
		awaitPushed(10, "/report", "Mobile=" + listed, "Status=Fail", "Description=BlckLst");
		awaitPushed(10, "/report", "Mobile=" + other_listed, "Status=Fail", "Description=Keyword");
		awaitPushed(10, "/report", "Mobile=" + keyword, "Status=Fail", "Description=Keyword");
		awaitPushed(10, "/report", "Mobile=20000000000", "Status=Fail", "Description=NoRoute");

		// a keyword published on KeywordChannel applies at once
		JedisCommands jedis = JedisUtilManager.getJedisUtilInstance("redis").getJedis();
		try {
			jedis.sadd("CSMP_KEYWORD", "brandnew");
			((redis.clients.jedis.Jedis) jedis).publish("KeywordChannel", "");
		} finally {
			JedisUtilManager.getJedisUtilInstance("redis").returnResource(jedis);
		}
		Thread.sleep(500);
		submit("v1", "1001", "demo123", new_keyword, "brandnew", null);
		awaitPushed(10, "/report", "Mobile=" + new_keyword, "Description=Keyword");
	}

	@Test
	public void sendCountLimitBlocks() throws Exception {
		String mobile = mobile();
		redis("hset", "SendCount_MaxLimit_1001", "BlockSendFlag", "Yes");
		try {
			submit("v2", "1001", "demo123", mobile, "hello", null);
			awaitPushed(10, "/report", "Mobile=" + mobile, "Status=Fail", "Description=RLmtCnt");
		} finally {
			redis("hset", "SendCount_MaxLimit_1001", "BlockSendFlag", "No");
		}
	}

	@Test
	public void scheduledMessageWaitsForItsTime() throws Exception {
		String mobile = mobile();
		Map<String, Object> message = message(mobile);
		message.put("scheduleTime", String.valueOf(System.currentTimeMillis() + 3000));
		IComunicationService access = ServiceUtils.getService("HttpAccessAgentService");
		access.onEvent(message);
		Thread.sleep(1500);
		for (String pushed : m_pushed) {
			assertFalse(pushed, pushed.contains(mobile));
		}
		awaitPushed(10, "/report", "Mobile=" + mobile, "Status=Succ");
	}

	@Test
	public void unansweredMessageIsResentThenFailsAfterMaxSendtimes() throws Exception {
		IMapStorage<String, Map<String, Object>> waiting_answer = ServiceUtils.getService("MessageWaitingAnswerStorageService");
		String resent = mobile(), failed = mobile();
		Map<String, Object> message = message(resent);
		message.put("accSvcId", "HttpAccessAgentService");
		message.put("gwGrpId", "EfficientGateway");
		message.put("feeCount", "1");
		message.put("msgSndTimes", "1");
		waiting_answer.put((String) message.get("msgId"), message);
		message = new HashMap<String, Object>(message);
		message.put("msgId", "t" + System.nanoTime());
		message.put("mobile", failed);
		message.put("msgSndTimes", "3");
		waiting_answer.put((String) message.get("msgId"), message);
		awaitPushed(40, "/report", "Mobile=" + resent, "Status=Succ");
		awaitPushed(10, "/report", "Mobile=" + failed, "Status=Fail", "Description=RSndTms");
	}

	@Test
	public void moTdBlacklistsTheNumberAndOrdinaryMoReachesTheUser() throws Exception {
		IComunicationService gateway = ServiceUtils.getService("EfficientGateway");
		String mobile = mobile();
		for (String content : new String[] { "TD", "hello" }) {
			Map<String, Object> mo = new HashMap<String, Object>();
			mo.put("eventType", "rcvData");
			mo.put("dataType", "MO");
			mo.put("msgId", "mo" + System.nanoTime());
			mo.put("gwMsgId", "gw-" + content);
			mo.put("mobile", mobile);
			mo.put("tailNo", "100101");
			mo.put("msgContent", content);
			gateway.onEvent(mo);
		}
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=hello", "ExtNo=01");
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=TD");
		assertEquals("|E:01|", redis("hget", "BLACKLIST:" + mobile, "1001"));
		// the MO answers are matched with the gateway's message id
		awaitDataLog("MOAnswer", "\"gwMsgId\":\"gw-hello\"", "\"mobile\":\"" + mobile + "\"");
		submit("v1", "1001", "demo123", mobile, "hello", "01");
		awaitPushed(10, "/report", "Mobile=" + mobile, "Status=Fail", "Description=BlckLst");
	}

	@Test
	public void urlCheckReleasesItsLock() throws Exception {
		Thread.sleep(500);
		JedisCommands jedis = JedisUtilManager.getJedisUtilInstance("redis").getJedis();
		try {
			assertFalse(jedis.exists("com.briverex.csmp.service.access.http.CheckURLProcess:HttpAccessAgentService.lock"));
		} finally {
			JedisUtilManager.getJedisUtilInstance("redis").returnResource(jedis);
		}
	}
}
