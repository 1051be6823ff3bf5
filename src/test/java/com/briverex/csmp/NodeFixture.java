package com.briverex.csmp;

import static org.junit.Assert.assertEquals;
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
import java.util.function.Consumer;

import com.briverex.csmp.service.IComunicationService;
import com.sun.net.httpserver.HttpServer;
import com.ws.cedf.Cedf;
import com.ws.commons.utils.HttpRequestUtils;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;

import redis.clients.jedis.Jedis;

/**
 * A node started from the shipped conf with the shipped Redis data, and user 1001's callback
 * receiver on 18090, which answers "Succ" and keeps what it got.
 */
public class NodeFixture {

	public static final String ACCESS = "http://127.0.0.1:18080";

	public static final List<String> m_pushed = new CopyOnWriteArrayList<String>();

	private static HttpServer m_receiver;

	private static Cedf m_node;

	public static File m_log_path;

	private static final Random m_random = new Random();

	public static void start() throws Exception {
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
		m_log_path = Files.createTempDirectory("node").toFile();
		System.setProperty("csmp.log.path", m_log_path.getPath());
		m_node = Cedf.start("conf/cedf.xml");
	}

	/**
	 * Puts the UCS-2 parts "<mobile> one" and " two" of a long MO from each of two mobiles, all with
	 * UDH reference 7, into a long-MO merging as a gateway client does: the first parts, then the
	 * second ones. The merging must hand on each sender's message whole.
	 */
	public static void assertTwoSendersStayApart(List<Map<String, Object>> merged, Consumer<Map<String, Object>> put, Runnable start, Runnable stop) throws InterruptedException {
		for (int index = 1; index <= 2; index++) {
			for (String mobile : new String[] { "13500000001", "13500000002" }) {
				byte[] text = (index == 1 ? mobile + " one" : " two").getBytes(StandardCharsets.UTF_16BE);
				byte[] content = new byte[6 + text.length];
				content[0] = 5;
				content[2] = 3;
				content[3] = 7;
				content[4] = 2;
				content[5] = (byte) index;
				System.arraycopy(text, 0, content, 6, text.length);
				Map<String, Object> part = new HashMap<String, Object>();
				part.put("msgId", mobile + "-" + index);
				part.put("mobile", mobile);
				part.put("tailNo", "100101");
				part.put("svcType", "");
				part.put("msgCoding", "8");
				part.put("msgContent", new String(content, StandardCharsets.UTF_16BE));
				put.accept(part);
			}
		}
		start.run();
		for (int i = 0; i < 50 && merged.size() < 2; i++) {
			Thread.sleep(100);
		}
		stop.run();
		assertEquals(2, merged.size());
		for (Map<String, Object> message : merged) {
			assertEquals(message.get("mobile") + " one two", message.get("msgContent"));
		}
	}

	/** A service that keeps the events it is handed, as a gateway's long-MO merging hands them on. */
	public static IComunicationService keeping(List<Map<String, Object>> events) {
		return new IComunicationService() {
			public boolean send(Map<String, Object> entry) {
				return false;
			}

			public void onEvent(Map<String, Object> entry) {
				events.add(entry);
			}

			public <T> T getSomeAttribute(Map<String, Object> entry, String... others) {
				return null;
			}
		};
	}

	public static void stop() {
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

	/** A number that the general route sends to the built-in gateway. */
	public static String mobile() {
		return "139" + (10000000 + m_random.nextInt(89999999));
	}

	public static String submit(String version, String user, String password, String mobile, String content, String ext_no) {
		String answer = HttpRequestUtils.sendPost(ACCESS + "/" + version + "/SendMt", "UserId=" + user + "&Password=" + password
				+ "&Mobiles=" + mobile + "&Content=" + content + (ext_no == null ? "" : ("v1".equals(version) ? "&SenderAddr=" : "&ExtNo=") + ext_no), false);
		assertTrue(answer, answer.contains("Status=Succ"));
		return answer;
	}

	private static boolean containsAll(String text, String... parts) {
		for (String part : parts) {
			if (!text.contains(part)) {
				return false;
			}
		}
		return true;
	}

	/** Waits for a pushed request that holds every part; returns it. */
	public static String awaitPushed(int seconds, String... parts) throws InterruptedException {
		return await(m_pushed, seconds, parts);
	}

	/** Waits until one of the lines holds every part; returns it. */
	public static String await(List<String> lines, int seconds, String... parts) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			for (String line : lines) {
				if (containsAll(line, parts)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no line with " + String.join(", ", parts) + " in " + lines);
	}

	public static boolean isPushed(String... parts) {
		for (String pushed : m_pushed) {
			if (containsAll(pushed, parts)) {
				return true;
			}
		}
		return false;
	}

	/** Waits for a line of the log folder (RunLog or DataLog) that holds every part. */
	public static void awaitLog(String folder, String... parts) throws Exception {
		for (int i = 0; i < 50; i++) {
			for (File file : new File(m_log_path, folder).listFiles()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (containsAll(line, parts)) {
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + folder + " line with " + String.join(", ", parts));
	}

	/** A connection of the shipped storage; close it after use. */
	public static Jedis jedis() {
		JedisUtil jedis_util = JedisUtilManager.getJedisUtilInstance("redis");
		return (Jedis) jedis_util.getJedis();
	}
}
