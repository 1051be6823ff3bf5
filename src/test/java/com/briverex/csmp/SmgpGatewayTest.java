/*
 * Runs the SMGP gateway end to end against the Smgp30Ismg from the stubs package, which is started
 * on port 18890 before the node and shared by every test of the class. Tests send over HTTP and
 * wait for pushed or polled reports and MO messages, check that a wrong password gives no
 * connection, and check long-MO merging.
 */
package com.briverex.csmp;

import static com.briverex.csmp.NodeFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.stubs.Smgp30Ismg;
import com.briverex.ump.messageplugin.smgp30client.SMGP30Client;
import com.briverex.ump.messageplugin.smgp30client.SMGP30ClientConfig;
import com.briverex.ump.messageplugin.smgp30client.molsm.MOLSMProcessor;
import com.ws.cedf.service.ServiceUtils;
import com.ws.commons.utils.HttpRequestUtils;

/**
 * The SMGPGateway of the shipped conf against the SMGP 3.0 ISMG stand-in: numbers that start with
 * 1342 are routed to it; its reports and MO messages come back to the users.
 */
public class SmgpGatewayTest {

	private static Smgp30Ismg m_ismg;

	private static final Random m_random = new Random();

	@BeforeClass
	public static void startNode() throws Exception {
		// The ISMG is listening before the node starts, so the gateway can log in from its start.
		m_ismg = new Smgp30Ismg(18890, "smgp01", "smgp123");
		m_ismg.start();
		NodeFixture.start();
	}

	@AfterClass
	public static void stopNode() throws Exception {
		NodeFixture.stop();
		m_ismg.stop();
	}

	private static String smgpMobile() {
		// 1000000 + nextInt(8999999) lies in 1000000..9999998, so every number is 1342 plus seven
		// digits.
		return "1342" + (1000000 + m_random.nextInt(8999999));
	}

	@Test
	public void submitsReachTheIsmgAndTheirReportsComeBack() throws Exception {
		String pushed = smgpMobile(), polled = smgpMobile();
		// User 1001 has its reports pushed to /report, while user 1002 below has to poll
		// ReceiveReport for them.
		submit("v2", "1001", "demo123", pushed, "hello", "01");
		awaitPushed(10, "/report", "Mobile=" + pushed, "Status=Succ");
		String answer = submit("v1", "1002", "poll123", polled, "hello", null);
		String task_id = answer.replaceAll(".*GatewayId=", "").trim();
		String reports = "";
		// Polls up to 50 times, 200 ms apart (about 10 s), and appends each answer so that a
		// report from an earlier poll is kept.
		for (int i = 0; i < 50 && !reports.contains(polled); i++) {
			Thread.sleep(200);
			reports += HttpRequestUtils.sendPost(ACCESS + "/v1/ReceiveReport", "UserId=1002&Password=poll123", false);
		}
		assertTrue(reports, reports.contains("GatewayId=" + task_id + "&Mobile=" + polled + "&Status=Succ"));
		assertTrue(m_ismg.submitted().contains(pushed) && m_ismg.submitted().contains(polled));
	}

	@Test
	public void loginWithAWrongPasswordIsRefused() throws Exception {
		Map<String, Object> limit_speed = new HashMap<String, Object>();
		limit_speed.put("Storage", "redis");
		limit_speed.put("BaseKey", "GatewaySpeed");
		Map<String, Object> service = new HashMap<String, Object>();
		service.put("ConfigFileName", "SMGPGateway");
		service.put("LimitSpeed", limit_speed);
		// Only the password differs from the gateway's own settings; the map gives just the conf
		// name and the redis speed limit the constructor reads.
		SMGP30ClientConfig config = new SMGP30ClientConfig(service);
		config.setSPPassword("wrong");
		SMGP30Client client = new SMGP30Client((IComunicationService) ServiceUtils.getService("SMGPGateway"), config, true, false);
		client.start();
		try {
			assertFalse(client.isConnected());
		} finally {
			client.stop();
		}
	}

	@Test
	public void longMoInPartsIsMergedAndReachesTheUser() throws Exception {
		String mobile = smgpMobile();
		StringBuilder text = new StringBuilder();
		// the first part of 67 characters ends with a space
		for (int i = 0; text.length() < 150; i++) {
			text.append("part").append(i).append(' ');
		}
		text.append("end");
		// The text is 151 + 3 = 154 characters; parts of 67 give 67 + 67 + 20, hence 3 parts, the
		// first ending on the space after "part10".
		assertEquals(3, m_ismg.deliverMo(mobile, "106901001", text.toString()));
		// "&ExtNo=" right after the text shows that nothing was lost or added where the parts were
		// joined.
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=" + text + "&ExtNo=");
		assertEquals(1, m_ismg.deliverMo(mobile, "106901001", "short"));
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=short");
		// the merging's live operation log stays on disk
		assertTrue(new File("memory/SMGPGateway").list((dir, name) -> name.startsWith("lsm")).length > 0);
	}

	@Test
	public void longMoPartsOfTwoSendersWithOneReferenceStayApart() throws Exception {
		List<Map<String, Object>> merged = new CopyOnWriteArrayList<Map<String, Object>>();
		// Results are collected in merged through keeping(merged), and the shared helper drives
		// the processor through its put, start and stop.
		MOLSMProcessor processor = new MOLSMProcessor(keeping(merged), "SmgpTwoSenders");
		assertTwoSendersStayApart(merged, processor::put, processor::start, processor::stop);
	}
}
