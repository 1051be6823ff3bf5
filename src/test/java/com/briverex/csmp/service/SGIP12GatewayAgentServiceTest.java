package com.briverex.csmp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.stubs.Sgip12Smg;
import com.sun.net.httpserver.HttpServer;
import com.ws.cedf.Cedf;
import com.ws.commons.utils.HttpRequestUtils;

/**
 * The SGIPGateway group of the shipped conf against the stand-in SMG: numbers 1341… are routed to
 * it, its reports and MO come back through the gateway's listener.
 */
public class SGIP12GatewayAgentServiceTest {

	private static final String ACCESS = "http://127.0.0.1:18080";

	private static final List<String> m_pushed = new CopyOnWriteArrayList<String>();

	private static HttpServer m_receiver;

	private static Cedf m_node;

	private static Sgip12Smg m_smg;

	private static File m_log_path;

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
		m_log_path = Files.createTempDirectory("sgip").toFile();
		System.setProperty("csmp.log.path", m_log_path.getPath());
		m_node = Cedf.start("conf/cedf.xml");
	}

	@AfterClass
	public static void stopNode() throws Exception {
		m_node.stop();
		stopSmg();
		m_receiver.stop(0);
		// the gateway's listener is free again for the next node of this JVM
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
		return "1341" + (1000000 + new Random().nextInt(8999999));
	}

	/** Waits for a line that holds every part, of the data log or of what was pushed. */
	private static void await(int seconds, boolean data_log, String... parts) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			List<String> lines = new java.util.ArrayList<String>(m_pushed);
			if (data_log) {
				for (File file : new File(m_log_path, "DataLog").listFiles()) {
					lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
				}
			}
			for (String line : lines) {
				boolean all = true;
				for (String part : parts) {
					all &= line.contains(part);
				}
				if (all) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no line with " + String.join(", ", parts) + " in " + (data_log ? "the data log" : m_pushed));
	}

	@Test
	public void submitIsReportedThroughTheListenerOnceTheLinkComesBack() throws Exception {
		// the SMG is down at the first bind
		stopSmg();
		Thread.sleep(500);
		String mobile = mobile();
		String answer = HttpRequestUtils.sendPost(ACCESS + "/v2/SendMt", "UserId=1002&Password=poll123&Mobiles=" + mobile + "&Content=hello", false);
		assertTrue(answer, answer.contains("Status=Succ"));
		await(10, true, "MessageAnswer", "\"gwSvcId\":\"SGIPGateway\"", "\"ansStat\":\"Fail\"");
		startSmg();
		// within the 30 s after the failed bind nothing is sent; the message is resent 20 s after each send
		String reports = "";
		for (int i = 0; i < 75 && !reports.contains(mobile); i++) {
			Thread.sleep(1000);
			reports += HttpRequestUtils.sendPost(ACCESS + "/v2/ReceiveReport", "UserId=1002&Password=poll123", false);
		}
		assertTrue(reports, reports.contains("GatewayId=" + answer.replaceAll(".*GatewayId=", "") + "&Mobile=" + mobile + "&Status=Succ"));
	}

	@Test
	public void moFromTheSmgReachesTheUserOfItsTailNumber() throws Exception {
		startSmg();
		String mobile = mobile();
		// SP number = ServiceCode 10655 + tail number 1001 (user 1001) + ext-no 01
		m_smg.deliverMo(mobile, "10655100101", "hello sgip");
		await(10, false, "/mo", "Mobile=" + mobile, "Content=hello sgip", "ExtNo=01");
	}
}
