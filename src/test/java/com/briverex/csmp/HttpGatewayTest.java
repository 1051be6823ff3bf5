/*
 * Starts the ICC and IShow HTTP API servers on 18101 and 18103 before the node, runs one send
 * through each gateway, and stops the node before the servers. The ICC case checks the pushed
 * report and an MO sent back from the ICC side; the IShow case polls for the report and checks
 * that a report naming another appkey is answered with 30001004.
 */
package com.briverex.csmp;

import static com.briverex.csmp.NodeFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.stubs.IShowHttpApi;
import com.briverex.stubs.IccHttpApi;
import com.ws.commons.utils.HttpRequestUtils;

/**
 * The HTTP gateways of the shipped conf, ICCGateway (numbers 1343…) and IShowGateway (1344…),
 * against their stand-ins: user 1001 gets its reports and MO pushed, user 1002 polls.
 */
public class HttpGatewayTest {

	private static final Random m_random = new Random();

	private static IccHttpApi m_icc;

	private static IShowHttpApi m_ishow;

	@BeforeClass
	public static void startNode() throws Exception {
		m_icc = new IccHttpApi(18101, "icc1001", "icc123", "10690001", "http://127.0.0.1:18102/report", "http://127.0.0.1:18102/mo");
		m_icc.start();
		m_ishow = new IShowHttpApi(18103, "ishow1002", "ishowsecret1", "https://127.0.0.1:18104/report");
		m_ishow.start();
		NodeFixture.start();
	}

	@AfterClass
	public static void stopNode() {
		NodeFixture.stop();
		m_icc.stop();
		m_ishow.stop();
	}

	@Test
	public void iccSendReachesItsStandInAndTheReportAndMoArePushed() throws Exception {
		// An 11-digit 1343 number, random so that pushes left in the shared NodeFixture.m_pushed
		// by earlier tests cannot match.
		String mobile = "1343" + (1000000 + m_random.nextInt(8999999));
		submit("v2", "1001", "demo123", mobile, "hello", "01");
		// the platform signs, base64-encodes and sends with the user's tail number and ext-no
		await(m_icc.sent(), 10, " " + mobile + " hello【DemoShop】");
		awaitPushed(10, "/report", "Mobile=" + mobile, "Status=Succ");
		// 100101 is tail number 1001 of user 1001 followed by ext-no 01, which the pushed MO must
		// carry as ExtNo=01.
		assertEquals("0", m_icc.mo(mobile, "100101", "hi, icc"));
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=hi, icc", "ExtNo=01");
	}

	@Test
	public void ishowSendReachesItsStandInAndTheReportIsPolledAReportOfAnotherAppkeyIsRefused() throws Exception {
		String mobile = "1344" + (1000000 + m_random.nextInt(8999999));
		submit("v2", "1002", "poll123", mobile, "hello", null);
		// The first space-separated token of the line the IShow server recorded is used as the
		// task id below.
		String taskid = await(m_ishow.sent(), 10, " " + mobile + " hello").split(" ")[0];
		String reports = "";
		// Up to 50 polls 200 ms apart; the answers are concatenated so a report returned by any
		// one poll counts.
		for (int i = 0; i < 50 && !reports.contains(mobile); i++) {
			Thread.sleep(200);
			reports += HttpRequestUtils.sendPost(ACCESS + "/v2/ReceiveReport", "UserId=1002&Password=poll123", false);
		}
		// (?s) lets . cross the line breaks of the concatenated answers.
		assertTrue(reports, reports.matches("(?s).*Mobile=" + mobile + "&Status=Succ.*"));
		String refused = HttpRequestUtils.sendPostByHttps("https://127.0.0.1:18104/report",
				"{\"appkey\":\"other\",\"taskid\":\"" + taskid + "\",\"statuscode\":\"00000000\"}", null, false);
		assertTrue(refused, refused.contains("30001004"));
	}
}
