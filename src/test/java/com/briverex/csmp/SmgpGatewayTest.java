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
import com.briverex.stubs.Smgp30Ismg;
import com.briverex.ump.messageplugin.smgp30client.SMGP30Client;
import com.briverex.ump.messageplugin.smgp30client.SMGP30ClientConfig;
import com.sun.net.httpserver.HttpServer;
import com.ws.cedf.Cedf;
import com.ws.cedf.service.ServiceUtils;
import com.ws.commons.utils.HttpRequestUtils;

/**
 * The SMGPGateway of the shipped conf against the SMGP 3.0 ISMG stand-in: numbers that start with
 * 1342 are routed to it; its reports and MO messages come back to the users.
 */
public class SmgpGatewayTest {

	private static final String ACCESS = "http://127.0.0.1:18080";

	private static final List<String> m_pushed = new CopyOnWriteArrayList<String>();

	private static HttpServer m_receiver;

	private static Smgp30Ismg m_ismg;

	private static Cedf m_node;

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
		m_ismg = new Smgp30Ismg(18890, "smgp01", "smgp123");
		m_ismg.start();
		System.setProperty("csmp.log.path", Files.createTempDirectory("smgp").toString());
		m_node = Cedf.start("conf/cedf.xml");
	}

	@AfterClass
	public static void stopNode() throws Exception {
		m_node.stop();
		m_ismg.stop();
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
		return "1342" + (1000000 + m_random.nextInt(8999999));
	}

	private static String awaitPushed(String... parts) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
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

	@Test
	public void submitsReachTheIsmgAndTheirReportsComeBack() throws Exception {
		String pushed = mobile(), polled = mobile();
		String answer = HttpRequestUtils.sendPost(ACCESS + "/v2/SendMt", "UserId=1001&Password=demo123&Mobiles=" + pushed + "&Content=hello&ExtNo=01", false);
		assertTrue(answer, answer.contains("Status=Succ"));
		awaitPushed("/report", "Mobile=" + pushed, "Status=Succ");
		answer = HttpRequestUtils.sendPost(ACCESS + "/v1/SendMt", "UserId=1002&Password=poll123&Mobiles=" + polled + "&Content=hello", false);
		String task_id = answer.replaceAll(".*GatewayId=", "").trim();
		String reports = "";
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
		String mobile = mobile();
		StringBuilder text = new StringBuilder();
		// the first part of 67 characters ends with a space
		for (int i = 0; text.length() < 150; i++) {
			text.append("part").append(i).append(' ');
		}
		text.append("end");
		assertEquals(3, m_ismg.deliverMo(mobile, "106901001", text.toString()));
		awaitPushed("/mo", "Mobile=" + mobile, "Content=" + text + "&ExtNo=");
		assertEquals(1, m_ismg.deliverMo(mobile, "106901001", "short"));
		awaitPushed("/mo", "Mobile=" + mobile, "Content=short");
	}
}
