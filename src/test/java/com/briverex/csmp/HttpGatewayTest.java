package com.briverex.csmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.stubs.IShowHttpApi;
import com.briverex.stubs.IccHttpApi;
import com.sun.net.httpserver.HttpServer;
import com.ws.cedf.Cedf;
import com.ws.commons.utils.HttpRequestUtils;

/**
 * The HTTP gateways of the shipped conf, ICCGateway (numbers 1343…) and IShowGateway (1344…),
 * against their stand-ins: user 1001 gets its reports and MO pushed, user 1002 polls.
 */
public class HttpGatewayTest {

	private static final String ACCESS = "http://127.0.0.1:18080";

	private static final List<String> m_pushed = new CopyOnWriteArrayList<String>();

	private static final Random m_random = new Random();

	private static HttpServer m_receiver;

	private static IccHttpApi m_icc;

	private static IShowHttpApi m_ishow;

	private static Cedf m_node;

	@BeforeClass
	public static void startNode() throws Exception {
		Process load = new ProcessBuilder("redis-cli").redirectInput(new File("conf/data.redis")).start();
		assertEquals(0, load.waitFor());
		m_receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
		m_receiver.createContext("/", exchange -> {
			m_pushed.add(exchange.getRequestURI().getPath() + " " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("Succ".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		m_receiver.start();
		m_icc = new IccHttpApi(18101, "icc1001", "icc123", "10690001", "http://127.0.0.1:18102/report", "http://127.0.0.1:18102/mo");
		m_icc.start();
		m_ishow = new IShowHttpApi(18103, "ishow1002", "ishowsecret1", "https://127.0.0.1:18104/report");
		m_ishow.start();
		System.setProperty("csmp.log.path", Files.createTempDirectory("httpgw").toString());
		m_node = Cedf.start("conf/cedf.xml");
	}

	@AfterClass
	public static void stopNode() {
		m_node.stop();
		m_icc.stop();
		m_ishow.stop();
		m_receiver.stop(0);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int length;
		while ((length = is.read(buf)) > 0) {
			bytes.write(buf, 0, length);
		}
		return bytes.toByteArray();
	}

	/** Waits until one of the lines holds every part; returns it. */
	private static String await(List<String> lines, String... parts) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String line : lines) {
				boolean all = true;
				for (String part : parts) {
					all &= line.contains(part);
				}
				if (all) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no line with " + String.join(", ", parts) + " in " + lines);
	}

	private static void submit(String user, String password, String mobile, String ext_no) {
		String answer = HttpRequestUtils.sendPost(ACCESS + "/v2/SendMt", "UserId=" + user + "&Password=" + password + "&Mobiles=" + mobile
				+ "&Content=hello" + (ext_no == null ? "" : "&ExtNo=" + ext_no), false);
		assertTrue(answer, answer.contains("Status=Succ"));
	}

	@Test
	public void iccSendReachesItsStandInAndTheReportAndMoArePushed() throws Exception {
		String mobile = "1343" + (1000000 + m_random.nextInt(8999999));
		submit("1001", "demo123", mobile, "01");
		// the platform signs, base64-encodes and sends with the user's tail number and ext-no
		await(m_icc.sent(), " " + mobile + " hello【DemoShop】");
		await(m_pushed, "/report", "Mobile=" + mobile, "Status=Succ");
		assertEquals("0", m_icc.mo(mobile, "100101", "hi, icc"));
		await(m_pushed, "/mo", "Mobile=" + mobile, "Content=hi, icc", "ExtNo=01");
	}

	@Test
	public void ishowSendReachesItsStandInAndTheReportIsPolledAReportOfAnotherAppkeyIsRefused() throws Exception {
		String mobile = "1344" + (1000000 + m_random.nextInt(8999999));
		submit("1002", "poll123", mobile, null);
		String taskid = await(m_ishow.sent(), " " + mobile + " hello").split(" ")[0];
		String reports = "";
		for (int i = 0; i < 50 && !reports.contains(mobile); i++) {
			Thread.sleep(200);
			reports += HttpRequestUtils.sendPost(ACCESS + "/v2/ReceiveReport", "UserId=1002&Password=poll123", false);
		}
		assertTrue(reports, reports.matches("(?s).*Mobile=" + mobile + "&Status=Succ.*"));
		String refused = HttpRequestUtils.sendPostByHttps("https://127.0.0.1:18104/report",
				"{\"appkey\":\"other\",\"taskid\":\"" + taskid + "\",\"statuscode\":\"00000000\"}", null, false);
		assertTrue(refused, refused.contains("30001004"));
	}
}
