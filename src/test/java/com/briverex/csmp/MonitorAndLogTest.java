/*
 * Starts its own node from conf/cedf.xml after loading conf/data.redis, clearing the alert list
 * and user 1002's status hash, removing any earlier upload from the SFTP server, and seeding a
 * past-hour file in a new temporary log folder. One test sends a message over HTTP and waits for
 * MONITOR counters, status, an alert and a data log line; the other waits for the seeded file to
 * be zipped, uploaded and deleted. Every SFTP access opens its own session with the
 * LogTransferService settings from conf/sm.xml.
 */
package com.briverex.csmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.ws.cedf.Cedf;
import com.ws.commons.utils.HttpRequestUtils;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.commons.utils.XmlUtils;

import redis.clients.jedis.Jedis;

/**
 * Monitoring and logs of a node started from the shipped conf: the services' monitor data reach
 * Redis, data log lines land under csmp.log.path, and a finished log file there goes to the SFTP
 * server that .ci/run (or the README) sets up.
 */
public class MonitorAndLogTest {

	private static final String PAST_LOG = "DataLog.2020-01-01_00.0.log";

	/**
	 * A data log line of record type, tab and JSON, compared byte for byte with the zip content
	 * later.
	 */
	private static final String PAST_LINE = "Report\t{\"mobile\":\"13900000000\"}";

	/**
	 * The path the upload must produce for PAST_LOG: day, cluster, node and log folders, then a
	 * zip named after the hour.
	 */
	private static final String REMOTE_ZIP = "20200101/Cluster1/Node1/DataLog/DataLog.2020-01-01_00.zip";

	private static Cedf m_node;

	private static File m_log_path;

	interface SftpCall<T> {
		T call(ChannelSftp c) throws Exception;
	}

	@BeforeClass
	public static void startNode() throws Exception {
		// redis-cli reads the commands of conf/data.redis from its standard input and must exit
		// with 0.
		Process load = new ProcessBuilder("redis-cli").redirectInput(new File("conf/data.redis")).start();
		assertEquals(0, load.waitFor());
		// Cleared so the status and USER_OFFLINE alert checked later come from this node's start.
		assertEquals(0, new ProcessBuilder("redis-cli", "del", "MONITOR:ALERT_LOG", "MONITOR:USER_STATUS_HttpAccessAgentService_1002").start().waitFor());
		// Done before the node starts so that a zip found later can only come from this run.
		removeRemote();
		// a finished file of a past hour, there before the uploader's first pass at the node's start
		m_log_path = Files.createTempDirectory("monitor").toFile();
		new File(m_log_path, "DataLog").mkdirs();
		Files.write(new File(m_log_path, "DataLog/" + PAST_LOG).toPath(), (PAST_LINE + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("csmp.log.path", m_log_path.getPath());
		m_node = Cedf.start("conf/cedf.xml");
	}

	@AfterClass
	public static void stopNode() throws Exception {
		m_node.stop();
		removeRemote();
	}

	/** Removes the uploaded file and its folders, which the upload has to make. */
	private static void removeRemote() throws Exception {
		sftp(c -> {
			// Walks from the zip up through its folders by dropping the last segment each time, so
			// children go before parents: the zip, then DataLog, Node1, Cluster1 and the day
			// folder, ending at the empty string.
			for (String path = REMOTE_ZIP; !path.isEmpty(); path = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "") {
				// Each failure, whether a missing path or a folder still holding other entries, is
				// ignored and the walk goes on.
				try {
					if (path.endsWith(".zip")) {
						c.rm(path);
					} else {
						c.rmdir(path);
					}
				} catch (SftpException e) {
					// not there
				}
			}
			return null;
		});
	}

	/** Runs the call on an SFTP channel opened with the LogTransferService's settings in conf/sm.xml. */
	@SuppressWarnings("unchecked")
	private static <T> T sftp(SftpCall<T> call) throws Exception {
		// The last Service entry with id LogTransferService wins; without one, config stays null
		// and getSession's line throws NullPointerException.
		Map<String, Object> units = (Map<String, Object>) XmlUtils.XML2MAP("conf/sm.xml").get("ProcessUnitConfig");
		Map<String, Object> config = null;
		for (Object service : (List<Object>) ((Map<String, Object>) units.get("ServiceConfig")).get("Service")) {
			if ("LogTransferService".equals(((Map<String, Object>) service).get("id"))) {
				config = (Map<String, Object>) service;
			}
		}
		Session session = new JSch().getSession((String) config.get("User"), (String) config.get("Host"), Integer.parseInt((String) config.get("Port")));
		session.setPassword((String) config.get("Password"));
		// Accepts the server's host key without a known-hosts entry.
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(5000);
		try {
			ChannelSftp c = (ChannelSftp) session.openChannel("sftp");
			c.connect(5000);
			return call.call(c);
		} finally {
			// Disconnecting the session also closes the channel, whether the call returned or
			// threw.
			session.disconnect();
		}
	}

	private static Jedis jedis() {
		return (Jedis) JedisUtilManager.getJedisUtilInstance("redis").getJedis();
	}

	/** Sum of the counters of all time buckets of a counter name. */
	private static long sum(Jedis jedis, String counter) {
		long sum = 0;
		// Each MONITOR:<counter>_<bucket> key holds one count: buckets holding 3 and 2 sum to 5.
		for (String key : jedis.keys("MONITOR:" + counter + "_*")) {
			sum += Long.parseLong(jedis.get(key));
		}
		return sum;
	}

	private static void await(int seconds, String what, Callable<Boolean> condition) throws Exception {
		// Checks every 200 ms, seconds * 5 times: 15 s gives 75 checks before the AssertionError.
		for (int i = 0; i < seconds * 5; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("not within " + seconds + " s: " + what);
	}

	@Test
	public void httpSubmitMovesCountersUserStatusAlertsAndDataLog() throws Exception {
		String mobile = "139" + (10000000 + new Random().nextInt(89999999));
		Jedis jedis = jedis();
		try {
			// Baselines are read first; the waits expect exactly one more submit and report, so
			// other traffic through EfficientGateway in the meantime would fail them.
			long submits = sum(jedis, "MESSAGE_SUBMIT_MS_EfficientGateway"), reports = sum(jedis, "MESSAGE_REPORT_MS_EfficientGateway");
			long before = System.currentTimeMillis();
			String answer = HttpRequestUtils.sendPost("http://127.0.0.1:18080/v1/SendMt", "UserId=1002&Password=poll123&Mobiles=" + mobile + "&Content=hello", false);
			assertTrue(answer, answer.contains("Status=Succ"));
			// A missing USER_REQUEST key reads as "null", which is turned into 0 so the wait goes
			// on instead of throwing.
			await(15, "submit and report counters, user request time", () -> sum(jedis, "MESSAGE_SUBMIT_MS_EfficientGateway") == submits + 1
					&& sum(jedis, "MESSAGE_REPORT_MS_EfficientGateway") == reports + 1
					&& Long.parseLong(String.valueOf(jedis.get("MONITOR:USER_REQUEST_HttpAccessAgentService_1002")).replace("null", "0")) >= before);
			// the URL check at the node's start: user 1002 has no callback URL, its MO and RPT links are off
			Map<String, String> status = jedis.hgetAll("MONITOR:USER_STATUS_HttpAccessAgentService_1002");
			assertEquals(status.toString(), "1", status.get("MT"));
			assertEquals(status.toString(), "0", status.get("RPT"));
			// The list in the message is read once, when the wait starts, not when it fails.
			await(15, "a USER_OFFLINE alert of 1002 in " + jedis.lrange("MONITOR:ALERT_LOG", 0, -1), () -> {
				for (String alert : jedis.lrange("MONITOR:ALERT_LOG", 0, -1)) {
					if (alert.contains("\"AlertType\":\"USER_OFFLINE\"") && alert.contains("\"UserId\":\"1002\"")) {
						return true;
					}
				}
				return false;
			});
		} finally {
			// Returns the connection to the pool even when an assert fails.
			JedisUtilManager.getJedisUtilInstance("redis").returnResource(jedis);
		}
		// RecordDataLogsJob of the report flow writes to the DataLog folder that LogTransferService uploads
		await(10, "a Report data log line of " + mobile, () -> {
			for (File file : new File(m_log_path, "DataLog").listFiles()) {
				// Skipping the seeded file also avoids reading it after the upload has deleted it.
				if (file.isFile() && !file.getName().equals(PAST_LOG)) {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						if (line.startsWith("Report\t") && line.contains("\"mobile\":\"" + mobile + "\"")) {
							return true;
						}
					}
				}
			}
			return false;
		});
	}

	@Test
	public void finishedLogFileIsZippedUploadedAndRemovedLocally() throws Exception {
		File local = new File(m_log_path, "DataLog/" + PAST_LOG);
		// A one-element array so the lambda can hand the bytes out.
		byte[][] zip = new byte[1][];
		await(15, REMOTE_ZIP + " on the SFTP server and " + local + " removed", () -> {
			// Each attempt opens a new session; an SftpException on get counts as not uploaded
			// yet.
			zip[0] = sftp(c -> {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					c.get(REMOTE_ZIP, out);
				} catch (SftpException e) {
					return null;
				}
				return out.toByteArray();
			});
			// Both the upload and the local deletion must be seen in the same check.
			return zip[0] != null && !local.exists();
		});
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip[0]))) {
			ZipEntry entry = in.getNextEntry();
			// The entry keeps the local file name, not the name of the zip.
			assertEquals(PAST_LOG, entry.getName());
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int length; (length = in.read(buf)) > 0;) {
				content.write(buf, 0, length);
			}
			assertEquals(PAST_LINE + "\n", new String(content.toByteArray(), StandardCharsets.UTF_8));
		}
		assertFalse(local.exists());
	}
}
