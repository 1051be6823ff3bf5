/*
 * Checks the node's message pipeline from outside. Messages enter through the HTTP access API or
 * are handed straight to a service obtained from ServiceUtils. Tests then look for pushed
 * callbacks, polled records, Redis entries and log lines. The send-count and request-limit tests
 * restore the Redis values they change in finally blocks, so later tests see the shipped values.
 */
package com.briverex.csmp;

import static com.briverex.csmp.NodeFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.IMapStorage;
import com.briverex.csmp.service.access.http.CheckURLProcess;
import com.ws.cedf.service.ServiceUtils;
import com.ws.commons.utils.HttpRequestUtils;

import redis.clients.jedis.Jedis;

/**
 * The whole pipeline on a node started from the shipped conf, with the shipped Redis data: user
 * 1001 gets its reports and MO pushed to a callback receiver, user 1002 polls them.
 */
public class PipelineTest {

	@BeforeClass
	public static void startNode() throws Exception {
		NodeFixture.start();
	}

	@AfterClass
	public static void stopNode() {
		NodeFixture.stop();
	}

	private static String poll(String version, String what, String user, String password, String mobile) throws InterruptedException {
		String all = "";
		// This posts up to 50 times, 200 ms apart, and appends each answer, so a record returned
		// by any one poll is still found.
		for (int i = 0; i < 50 && !all.contains(mobile); i++) {
			Thread.sleep(200);
			all += HttpRequestUtils.sendPost(ACCESS + "/" + version + "/" + what, "UserId=" + user + "&Password=" + password, false);
		}
		// The records are split on CRLF, and the first one that names the mobile is returned.
		for (String line : all.split("\r\n")) {
			if (line.contains(mobile)) {
				return line;
			}
		}
		throw new AssertionError("no " + what + " for " + mobile + ": " + all);
	}

	private static String redis(String... command) {
		try (Jedis jedis = jedis()) {
			// Any first word other than hset is treated as hget; each call takes a connection and
			// closes it.
			if ("hset".equals(command[0])) {
				jedis.hset(command[1], command[2], command[3]);
				return null;
			}
			return jedis.hget(command[1], command[2]);
		}
	}

	private static Map<String, Object> message(String mobile) {
		Map<String, Object> message = new HashMap<String, Object>();
		// msgId comes from nanoTime, which keeps ids apart within a run.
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
		// The greedy pattern drops everything up to the last GatewayId= on the line, leaving the
		// id that follows it.
		String gateway_id = submit("v1", "1002", "poll123", mobile1, "hello", null).replaceAll(".*GatewayId=", "");
		String report = poll("v1", "ReceiveReport", "1002", "poll123", mobile1);
		assertTrue(report, report.contains("GatewayId=" + gateway_id) && report.contains("Status=Succ"));
		submit("v2", "1002", "poll123", mobile2, "hello", null);
		assertTrue(poll("v2", "ReceiveReport", "1002", "poll123", mobile2).contains("Status=Succ"));
		// This request is posted directly, because submit asserts success.
		String refused = HttpRequestUtils.sendPost(ACCESS + "/v2/SendMt", "UserId=1002&Password=wrong&Mobiles=" + mobile1 + "&Content=x", false);
		assertTrue(refused, refused.contains("Status=Fail"));
	}

	@Test
	public void pushedReportIsAnsweredWhenTheCallbackAnswersSucc() throws Exception {
		String mobile = mobile();
		submit("v2", "1001", "demo123", mobile, "hello", "01");
		awaitPushed(10, "/report", "Mobile=" + mobile, "Status=Succ");
		awaitLog("DataLog", "ReportAnswer", "\"rptAnsStat\":\"Succ\"", "\"mobile\":\"" + mobile + "\"");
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
		// This number is expected to match no route.
		submit("v1", "1001", "demo123", "20000000000", "no route", null);
		awaitPushed(10, "/report", "Mobile=" + listed, "Status=Fail", "Description=BlckLst");
		awaitPushed(10, "/report", "Mobile=" + other_listed, "Status=Fail", "Description=Keyword");
		awaitPushed(10, "/report", "Mobile=" + keyword, "Status=Fail", "Description=Keyword");
		awaitPushed(10, "/report", "Mobile=20000000000", "Status=Fail", "Description=NoRoute");

		// a keyword published on KeywordChannel applies at once
		try (Jedis jedis = jedis()) {
			jedis.sadd("CSMP_KEYWORD", "brandnew");
			jedis.publish("KeywordChannel", "");
		}
		// This gives the node time to act on the published keyword before the next submit.
		Thread.sleep(500);
		submit("v1", "1001", "demo123", new_keyword, "brandnew", null);
		awaitPushed(10, "/report", "Mobile=" + new_keyword, "Description=Keyword");
	}

	@Test
	public void sendCountLimitBlocks() throws Exception {
		String mobile = mobile();
		// The flag is reset in finally, so a failure here does not leave user 1001 blocked for
		// later tests.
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
		// The message is due 3 s from now. After 1.5 s nothing may have been pushed for the
		// mobile, and the report must come within the following 10 s.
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
		// With msgSndTimes 1, this message must be resent and reported Succ.
		message.put("msgSndTimes", "1");
		waiting_answer.put((String) message.get("msgId"), message);
		// This is a copy, so changing msgId, mobile and msgSndTimes leaves the map already put for
		// the first message unchanged.
		message = new HashMap<String, Object>(message);
		message.put("msgId", "t" + System.nanoTime());
		message.put("mobile", failed);
		// With msgSndTimes 3, this message must end as Fail with RSndTms instead of being resent.
		message.put("msgSndTimes", "3");
		waiting_answer.put((String) message.get("msgId"), message);
		awaitPushed(40, "/report", "Mobile=" + resent, "Status=Succ");
		awaitPushed(10, "/report", "Mobile=" + failed, "Status=Fail", "Description=RSndTms");
	}

	private static void mo(String mobile, String tail_no, String content) {
		Map<String, Object> mo = new HashMap<String, Object>();
		mo.put("eventType", "rcvData");
		mo.put("dataType", "MO");
		mo.put("msgId", "mo" + System.nanoTime());
		// gwMsgId carries the content, so a log check can find the answer to a given MO, for
		// example by gw-hello.
		mo.put("gwMsgId", "gw-" + content);
		mo.put("mobile", mobile);
		mo.put("tailNo", tail_no);
		mo.put("msgContent", content);
		((IComunicationService) ServiceUtils.getService("EfficientGateway")).onEvent(mo);
	}

	private static void awaitBlacklist(String mobile, String value) throws InterruptedException {
		// This polls up to 100 times, 100 ms apart, for user 1001's field of the number's
		// blacklist hash.
		for (int i = 0; i < 100 && !value.equals(redis("hget", "BLACKLIST:" + mobile, "1001")); i++) {
			Thread.sleep(100);
		}
		assertEquals(value, redis("hget", "BLACKLIST:" + mobile, "1001"));
	}

	/** Submits for user 1001 with the ext-no and asserts how its pushed report ends. */
	private static void assertReport(String mobile, String ext_no, String status) throws InterruptedException {
		String gateway_id = submit("v2", "1001", "demo123", mobile, "hello", ext_no).replaceAll(".*GatewayId=", "");
		// The three fields form one part in this order, so they must appear as one run of the
		// pushed text.
		awaitPushed(10, "/report", "GatewayId=" + gateway_id + "&Mobile=" + mobile + "&Status=" + status);
	}

	@Test
	public void moTdBlacklistsTheNumberPerExtNoHfLiftsItAndOrdinaryMoReachesTheUser() throws Exception {
		// a second ext-no, 02, for user 1001
		String signatures = "[{\"extNo\":\"01\",\"extSign\":\"DemoShop\"},{\"extNo\":\"02\",\"extSign\":\"Shop2\"}]";
		// The signatures are stored and also published on ExtNoSignatureChannel, as user@#json
		// after the update word.
		redis("hset", "CSMP_EXTNO_SIGNATURE", "1001", signatures);
		try (Jedis jedis = jedis()) {
			jedis.publish("ExtNoSignatureChannel", "update@#1001@#" + signatures);
		}
		String mobile = mobile();
		// Tail 100101 carries ext-no 01 and 100102 carries 02, as the expected ExtNo and blacklist
		// values show.
		mo(mobile, "100101", "TD");
		mo(mobile, "100101", "hello");
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=hello", "ExtNo=01");
		// a line break would end the record
		mo(mobile, "100101", "two\nlines");
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=two lines&ExtNo=01");
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=TD");
		// TD blacklists the number for ext-no 01 only, under user 1001's field.
		awaitBlacklist(mobile, "|E:01|");
		// the MO answers are matched with the gateway's message id
		awaitLog("DataLog", "MOAnswer", "\"gwMsgId\":\"gw-hello\"", "\"mobile\":\"" + mobile + "\"");
		mo(mobile, "100102", "TD");
		awaitBlacklist(mobile, "|E:01|E:02|");
		assertReport(mobile, "01", "Fail&Description=BlckLst");
		assertReport(mobile, "02", "Fail&Description=BlckLst");
		// With no ext-no, the entries for 01 and 02 do not apply.
		assertReport(mobile, null, "Succ");
		// HF on ext-no 01 removes only E:01.
		mo(mobile, "100101", "HF");
		awaitBlacklist(mobile, "|E:02|");
		assertReport(mobile, "01", "Succ");
		assertReport(mobile, "02", "Fail&Description=BlckLst");
	}

	@Test
	public void requestsOverTheUsersMaximumInASecondAreRefused() throws Exception {
		String user = redis("hget", "CSMP_USER", "1002");
		try (Jedis jedis = jedis()) {
			// This is a plain text replacement; it changes the limit only if the stored JSON holds
			// that exact substring.
			String limited = user.replace("\"maxRequestTimes\":\"100\"", "\"maxRequestTimes\":\"2\"");
			jedis.hset("CSMP_USER", "1002", limited);
			jedis.publish("UserChannel", "update@#" + limited);
			// the user is published, and a window that began before has passed
			Thread.sleep(1100);
			String mobile = mobile(), request = "UserId=1002&Password=poll123&Mobiles=" + mobile + "&Content=hello";
			submit("v2", "1002", "poll123", mobile, "hello", null);
			submit("v2", "1002", "poll123", mobile, "hello", null);
			String refused = HttpRequestUtils.sendPost(ACCESS + "/v2/SendMt", request, false);
			// The third request within the same second is refused.
			assertTrue(refused, refused.contains("Status=Fail&Description=More than the maximum number of requests."));
			// After a new one-second window, requests are accepted again.
			Thread.sleep(1100);
			submit("v2", "1002", "poll123", mobile, "hello", null);
		} finally {
			// The user is restored and republished even if an assertion failed, so later tests get
			// the limit of 100 back.
			redis("hset", "CSMP_USER", "1002", user);
			try (Jedis jedis = jedis()) {
				jedis.publish("UserChannel", "update@#" + user);
			}
		}
	}

	@Test
	public void urlCheckReleasesItsLock() throws Exception {
		// This gives the node's own check time to finish and drop its lock.
		Thread.sleep(500);
		try (Jedis jedis = jedis()) {
			assertFalse(jedis.exists("com.briverex.csmp.service.access.http.CheckURLProcess:HttpAccessAgentService.lock"));
		}
		// without ChackURLCycle the check still starts
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ComunicationService", keeping(new ArrayList<Map<String, Object>>()));
		params.put("Storage", "redis");
		params.put("id", "NoCycle");
		// The check is built from only these three entries; start and stop must not fail without a
		// cycle.
		CheckURLProcess check = new CheckURLProcess(params);
		check.start();
		check.stop();
	}
}
