package com.briverex.csmp;

import static com.briverex.csmp.NodeFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.stubs.Sgip12Smg;
import com.ws.commons.utils.HttpRequestUtils;

/**
 * SGIPGateway of the shipped conf (numbers 1341…) against the stand-in SMG, whose reports and MO
 * come back through the gateway's listener on 18802.
 */
public class SgipGatewayTest {

	private static final Random m_random = new Random();

	private static Sgip12Smg m_smg;

	@BeforeClass
	public static void startNode() throws Exception {
		NodeFixture.start();
	}

	@AfterClass
	public static void stopNode() throws Exception {
		NodeFixture.stop();
		stopSmg();
		// the listener is free for the next node of this JVM
		new ServerSocket(18802).close();
	}

	private static void startSmg() throws Exception {
		if (m_smg == null) {
			m_smg = new Sgip12Smg(18801, "127.0.0.1", 18802, "sgipsp", "sgip123");
			m_smg.start();
		}
	}

	private static void stopSmg() {
		if (m_smg != null) {
			m_smg.stop();
			m_smg = null;
		}
	}

	private static String mobile() {
		return "1341" + (1000000 + m_random.nextInt(8999999));
	}

	@Test
	public void submitIsReportedThroughTheListenerOnceTheSmgDownAtTheFirstBindIsBack() throws Exception {
		stopSmg();
		Thread.sleep(500);
		String mobile = mobile();
		String gateway_id = submit("v2", "1002", "poll123", mobile, "hello", null).replaceAll(".*GatewayId=", "");
		awaitLog("DataLog", "MessageAnswer", "\"gwSvcId\":\"SGIPGateway\"", "\"ansStat\":\"Fail\"");
		startSmg();
		// sends are held back for 30 s after the failed bind; the message is resent 20 s after each send
		String reports = "";
		for (int i = 0; i < 90 && !reports.contains(mobile); i++) {
			Thread.sleep(1000);
			reports += HttpRequestUtils.sendPost(ACCESS + "/v2/ReceiveReport", "UserId=1002&Password=poll123", false);
		}
		assertTrue(reports, reports.contains("GatewayId=" + gateway_id + "&Mobile=" + mobile + "&Status=Succ"));
	}

	@Test
	public void chineseTextReachesTheSmgAsSentAndALongOneInWholeCharacters() throws Exception {
		startSmg();
		String mobile = mobile(), long_mobile = mobile();
		String long_text = String.join("", Collections.nCopies(10, "中文长短信测试一二三"));
		submit("v2", "1002", "poll123", mobile, URLEncoder.encode("你好世界", "UTF-8"), null);
		submit("v2", "1002", "poll123", long_mobile, URLEncoder.encode(long_text, "UTF-8"), null);
		await(m_smg.submitted(), 90, mobile + " 你好世界");
		String parts = "";
		for (int i = 0; i < 300 && !parts.equals(long_text); i++) {
			Thread.sleep(100);
			parts = m_smg.submitted().stream().filter(line -> line.startsWith(long_mobile + " "))
					.map(line -> line.substring(long_mobile.length() + 1)).collect(Collectors.joining());
		}
		assertEquals(long_text, parts);
	}

	@Test
	public void moFromTheSmgReachesTheUserOfItsTailNumber() throws Exception {
		startSmg();
		String mobile = mobile(), forged_mobile = mobile();
		// an SMG that binds back with a wrong password is refused, and its MO goes nowhere
		Sgip12Smg forged = new Sgip12Smg(18811, "127.0.0.1", 18802, "sgipsp", "wrong");
		forged.start();
		forged.deliverMo(forged_mobile, "10655100101", "forged");
		// SP number = ServiceCode 10655 + tail number 1001 (user 1001) + ext-no 01
		m_smg.deliverMo(mobile, "10655100101", "hello sgip");
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=hello sgip", "ExtNo=01");
		Thread.sleep(2000);
		forged.stop();
		assertFalse(isPushed("Mobile=" + forged_mobile));
	}
}
