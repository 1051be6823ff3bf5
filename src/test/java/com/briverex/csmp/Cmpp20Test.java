/*
 * Drives CMPP 2.0 traffic end to end against a stub ISMG and a node, both started once for the
 * class. One logged-in SP client is shared by every test; it submits messages, and its reader
 * thread takes submit answers and delivers off the socket. Tests check what the stub received, the
 * delivers that come back and the node's log lines. One test drives a long-MO merging directly.
 * Order matters at startup: the stub starts before the node, and the node before any SP login.
 */
package com.briverex.csmp;

import static com.briverex.csmp.NodeFixture.awaitLog;
import static com.briverex.csmp.NodeFixture.keeping;
import static com.briverex.csmp.NodeFixture.assertTwoSendersStayApart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briverex.stubs.Cmpp20Ismg;
import com.briverex.ump.cmpp20.MsgActiveTest;
import com.briverex.ump.cmpp20.MsgActiveTestResp;
import com.briverex.ump.cmpp20.MsgDeliver;
import com.briverex.ump.cmpp20.MsgDeliverResp;
import com.briverex.ump.cmpp20.MsgLogin;
import com.briverex.ump.cmpp20.MsgLoginResp;
import com.briverex.ump.cmpp20.MsgPacket;
import com.briverex.ump.cmpp20.MsgSubmit;
import com.briverex.ump.cmpp20.MsgSubmitResp;
import com.briverex.ump.molsm.MOLSMProcessor;

/**
 * CMPP 2.0 on a node started from the shipped conf: an SP logs in to the access port as user 1002
 * (with the project's own CMPP client messages), its submits to 1340… go out through the
 * CMPPGateway link to the stand-in ISMG, reports and MO come back to it as delivers.
 */
public class Cmpp20Test {

	private static final int ACCESS_PORT = 17890;

	private static final int ISMG_PORT = 17891;

	private static final String ISMG_PASSWORD = "ismg123";

	/**
	 * The link test replaces this with a fresh stub, and later tests then reach whichever stub is
	 * current.
	 */
	private static Cmpp20Ismg m_ismg;

	private static Sp m_sp;

	private static final Random m_random = new Random();

	@BeforeClass
	public static void startNode() throws Exception {
		// The stub listens before the node starts, so the gateway link can log in to it.
		m_ismg = new Cmpp20Ismg(ISMG_PORT, ISMG_PASSWORD);
		m_ismg.start();
		NodeFixture.start();
		// its login starts the units that send user 1002's reports and MO over CMPP
		m_sp = new Sp("1002", "poll123");
		// A refused login starts no reader thread, so every later submit would wait for answers
		// that never arrive.
		assertEquals(0, m_sp.m_status);
	}

	@AfterClass
	public static void stopNode() throws IOException {
		// The SP socket closes first, which ends its reader thread's read with an IOException,
		// before the node and the stub go down.
		m_sp.close();
		NodeFixture.stop();
		m_ismg.stop();
	}

	private static String mobile(String prefix) {
		// nextInt(8999999) gives 0..8999998, so the suffix is always seven digits,
		// 1000000..9999998; with a four-digit prefix that makes an 11-digit number.
		return prefix + (1000000 + m_random.nextInt(8999999));
	}

	/** An SP client: logs in, submits, answers the delivers it gets and keeps them. */
	static class Sp implements AutoCloseable {

		/**
		 * The socket connects in the field initialiser, so the access port must already be
		 * listening when an Sp is built.
		 */
		final Socket m_socket = new Socket("127.0.0.1", ACCESS_PORT);

		final byte m_status;

		final BlockingQueue<MsgSubmitResp> m_answers = new LinkedBlockingQueue<MsgSubmitResp>();

		final BlockingQueue<MsgDeliver> m_delivers = new LinkedBlockingQueue<MsgDeliver>();

		Sp(String user, String password) throws IOException {
			// A 30 s read timeout makes a silent server throw SocketTimeoutException instead of
			// hanging. It is cleared to 0 before the reader starts, so idle waits between delivers
			// never time out.
			m_socket.setSoTimeout(30000);
			MsgLogin login = new MsgLogin();
			login.setSequence_Id(1);
			login.setSource_Addr(user);
			login.setPassword(password);
			login.setVersion((byte) 0x20);
			login.writeTo(m_socket.getOutputStream());
			// The first packet back is cast to the login answer; any other packet type fails the
			// cast.
			m_status = ((MsgLoginResp) MsgPacket.buildFrom(m_socket.getInputStream())).getStatus();
			m_socket.setSoTimeout(0);
			// Only an accepted login gets a reader thread; a refused client's socket is left for
			// the caller to read directly.
			if (m_status == 0) {
				Thread reader = new Thread(this::read);
				// The thread is a daemon, so a reader still blocked on the socket does not keep
				// the JVM alive.
				reader.setDaemon(true);
				reader.start();
			}
		}

		private void read() {
			try {
				MsgPacket packet;
				// The loop runs until buildFrom returns null or the read fails. Submit answers are
				// queued for submit, delivers are answered before they are queued, and active
				// tests are answered with the same sequence id.
				while ((packet = MsgPacket.buildFrom(m_socket.getInputStream())) != null) {
					if (packet instanceof MsgSubmitResp) {
						m_answers.add((MsgSubmitResp) packet);
					} else if (packet instanceof MsgDeliver) {
						MsgDeliver deliver = (MsgDeliver) packet;
						MsgDeliverResp answer = new MsgDeliverResp();
						answer.setSequence_Id(deliver.getSequence_Id());
						// The answer echoes both the deliver's sequence id and its Msg_Id.
						answer.setMsg_Id(deliver.getMsg_Id());
						write(answer);
						m_delivers.add(deliver);
					} else if (packet instanceof MsgActiveTest) {
						MsgActiveTestResp answer = new MsgActiveTestResp();
						answer.setSequence_Id(((MsgActiveTest) packet).getSequence_Id());
						write(answer);
					}
				}
			} catch (IOException e) {
				// closed
			}
		}

		private void write(MsgPacket packet) throws IOException {
			// Both the reader thread and the test thread write; the lock keeps their packets from
			// interleaving on the stream.
			synchronized (m_socket) {
				packet.writeTo(m_socket.getOutputStream(), packet);
			}
		}

		/** Submits from the access service code and returns the Msg_Id of the answer. */
		long submit(int sequence, String mobile, String text, String at_time) throws Exception {
			// Format 8 with UTF-16BE bytes is what decode reads back for that format.
			return submit(sequence, mobile, (byte) 8, (byte) 0, text.getBytes(StandardCharsets.UTF_16BE), at_time);
		}

		long submit(int sequence, String mobile, byte fmt, byte udhi, byte[] content, String at_time, String... more_mobiles) throws Exception {
			MsgSubmit submit = new MsgSubmit();
			submit.setSequence_Id(sequence);
			submit.setRegistered_Delivery((byte) 1);
			submit.setService_Id("TEST");
			submit.setMsg_src("1002");
			submit.setSrc_Id("10691");
			submit.setDest_terminal_Id(mobile);
			submit.setAt_Time(at_time);
			submit.setTP_udhi(udhi);
			submit.setMsg_Fmt(fmt);
			submit.setMsgContentBytes(content);
			// more numbers go in after the first one, and DestUsr_tl and the length count them
			byte[] bytes = submit.getPacket();
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(bytes, 0, 150);
			for (String more : more_mobiles) {
				// Arrays.copyOf pads each ASCII number with zero bytes to its 21-byte field, or
				// cuts off a longer one.
				packet.write(Arrays.copyOf(more.getBytes(StandardCharsets.US_ASCII), 21));
			}
			packet.write(bytes, 150, bytes.length - 150);
			bytes = packet.toByteArray();
			// ByteBuffer is big-endian by default, as the header's Total_Length at offset 0 is.
			// With one extra number the total grows by 21, and DestUsr_tl at 128 becomes 2.
			ByteBuffer.wrap(bytes).putInt(0, bytes.length).put(128, (byte) (1 + more_mobiles.length));
			synchronized (m_socket) {
				m_socket.getOutputStream().write(bytes);
			}
			// This waits up to 10 s for the reader thread to queue the answer; answers are taken
			// in queue order, one per submit.
			MsgSubmitResp answer = m_answers.poll(10, TimeUnit.SECONDS);
			assertEquals(sequence, answer.getSequence_Id());
			assertEquals(0, answer.getResult());
			return answer.getMsg_Id();
		}

		/** Waits for a deliver from or about the mobile; the parts of a long MO come joined. */
		MsgDeliver await(String mobile, int seconds) throws InterruptedException {
			// There is one deadline for the whole wait. Once it passes, poll gets a zero or
			// negative timeout and returns null if nothing is queued, which ends the loop.
			long end = System.currentTimeMillis() + seconds * 1000L;
			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			MsgDeliver deliver;
			while ((deliver = m_delivers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				// Delivers for other mobiles are taken off the queue here and are not kept.
				if (!mobile.equals(deliver.getSrc_terminal_Id())) {
					continue;
				}
				byte[] content = deliver.getMsgContentBytes();
				if (deliver.getTP_udhi() == 0) {
					return deliver;
				}
				// This skips the 6-byte header (05 00 03, reference, total, index) and keeps the
				// text; parts are joined in the order they arrive.
				parts.write(content, 6, content.length - 6);
				// Byte 4 is the part count and byte 5 is this part's number, so the last part ends
				// the wait. With two parts, the second has 2 and 2 and returns the joined text of
				// both.
				if (content[4] == content[5]) {
					// The returned deliver carries the joined text without headers, although its
					// TP_udhi stays 1.
					deliver.setMsgContentBytes(parts.toByteArray());
					return deliver;
				}
			}
			throw new AssertionError("no deliver for " + mobile);
		}

		@Override
		public void close() throws IOException {
			m_socket.close();
		}
	}

	/**
	 * A refused client has no reader thread, so the stream is read here. The node must close the
	 * link, giving -1 within 5 s; a timeout throws instead.
	 */
	private static void assertRefused(String user, String password, int status) throws IOException {
		try (Sp sp = new Sp(user, password)) {
			assertEquals(status, sp.m_status);
			sp.m_socket.setSoTimeout(5000);
			InputStream in = sp.m_socket.getInputStream();
			assertEquals("the link is closed", -1, in.read());
		}
	}

	@Test
	public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
		// Status 3 is for a known user with a wrong password, 2 for an unknown user.
		assertRefused("1002", "wrong", 3);
		assertRefused("9999", "poll123", 2);
	}

	@Test
	public void submitGoesThroughTheIsmgAndItsReportComesBackAsADeliver() throws Exception {
		String mobile = mobile("1340");
		String second = mobile("1340");
		// submit splices in the extra number; the report awaited here is for the first number.
		long msg_id = m_sp.submit(7, mobile, (byte) 8, (byte) 0, "hello cmpp".getBytes(StandardCharsets.UTF_16BE), "", second);
		MsgDeliver report = m_sp.await(mobile, 20);
		assertEquals(1, report.getRegistered_Delivery());
		assertEquals(msg_id, report.getMsg_Id_report());
		assertEquals("DELIVRD", report.getStat());
		assertEquals(mobile, report.getDest_terminal_Id());
		assertTrue(m_ismg.submitted().toString(), m_ismg.submitted().contains(mobile + " hello cmpp"));
		// the second number of the submit is sent too
		NodeFixture.await(m_ismg.submitted(), 20, second + " hello cmpp");
		// the SP's answer to the report is matched
		awaitLog("DataLog", "ReportAnswer", "\"rptAnsStat\":\"Succ\"", "\"mobile\":\"" + mobile + "\"");
	}

	@Test
	public void submitWithAtTimeIsAnsweredAtOnceAndSentAtThatTime() throws Exception {
		String mobile = mobile("1340");
		// The time is rounded down to a whole second and set 6 s ahead, so the second-resolution
		// At_Time equals at exactly and the check for early sending compares like with like.
		long at = (System.currentTimeMillis() / 1000 + 6) * 1000;
		// YYMMDDhhmmss in local time, then tenths, quarter hours and p
		long msg_id = m_sp.submit(9, mobile, "at six", new SimpleDateFormat("yyMMddHHmmss").format(new Date(at)) + "032+");
		// This polls the stub every 100 ms and gives up 30 s after the At_Time.
		while (!m_ismg.submitted().contains(mobile + " at six")) {
			assertTrue("not sent", System.currentTimeMillis() < at + 30000);
			Thread.sleep(100);
		}
		assertTrue("sent before its At_Time", System.currentTimeMillis() >= at);
		assertEquals(msg_id, m_sp.await(mobile, 20).getMsg_Id_report());
	}

	@Test
	public void longAsciiSubmitInPartsIsJoinedWithoutItsHeaders() throws Exception {
		String mobile = mobile("1340");
		String[] parts = { "hello ", "ascii" };
		for (int i = 0; i < parts.length; i++) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// the header: reference 7, two parts, this part's number
			content.write(new byte[] { 5, 0, 3, 7, 2, (byte) (i + 1) });
			content.write(parts[i].getBytes(StandardCharsets.US_ASCII));
			// Each part is its own submit with format 0 and TP_udhi 1; the stub must receive the
			// two texts joined, without their headers.
			m_sp.submit(20 + i, mobile, (byte) 0, (byte) 1, content.toByteArray(), "");
		}
		assertEquals("DELIVRD", m_sp.await(mobile, 20).getStat());
		assertTrue(m_ismg.submitted().toString(), m_ismg.submitted().contains(mobile + " hello ascii"));
	}

	@Test
	public void moAndLongMoInPartsReachTheSpAndAreAnswered() throws Exception {
		String mobile = mobile("1350"), long_mobile = mobile("1350");
		StringBuilder long_text = new StringBuilder();
		// The pieces "part0 " to "part9 " are 6 characters each and later ones 7, so the loop
		// stops after part15 at 102 characters, trailing space included.
		for (int i = 0; long_text.length() < 100; i++) {
			long_text.append("part").append(i).append(' ');
		}
		// the gateway's ServiceCode 10690, then user 1002's tail number and ext-no 5
		m_ismg.mo(mobile, "1069010025", "hi there");
		MsgDeliver mo = m_sp.await(mobile, 20);
		assertEquals(0, mo.getRegistered_Delivery());
		assertEquals("hi there", mo.getMsg_Content());
		assertEquals("106915", mo.getDest_Id());
		awaitLog("DataLog", "MOAnswer", "\"mobile\":\"" + mobile + "\"");

		// This time the destination carries no ext-no digit after the tail number.
		m_ismg.mo(long_mobile, "106901002", long_text.toString());
		// await joins the parts, so the whole text must match, trailing space included.
		assertEquals(long_text.toString(), m_sp.await(long_mobile, 20).getMsg_Content());
		awaitLog("DataLog", "MOAnswer", "\"mobile\":\"" + long_mobile + "\"");
		// the merging's live operation log stays on disk
		assertTrue(new File("memory/CMPPGateway").list((dir, name) -> name.startsWith("lsm")).length > 0);
	}

	@Test
	public void longMoPartsOfTwoSendersWithOneReferenceStayApart() throws Exception {
		List<Map<String, Object>> merged = new CopyOnWriteArrayList<Map<String, Object>>();
		// The test runs a merging of its own, not the node's, so the shared helper can start and
		// stop it around its puts.
		MOLSMProcessor processor = new MOLSMProcessor(keeping(merged), "CmppTwoSenders");
		assertTwoSendersStayApart(merged, processor::put, processor::start, processor::stop);
	}

	/** Takes about 30 s: the gateway client tries again every 30 s. */
	@Test
	public void gatewayLinkDropsAndComesBack() throws Exception {
		// Stopping the stub drops the gateway link; the RunLog line shows that the gateway's
		// sending unit has stopped.
		m_ismg.stop();
		awaitLog("RunLog", "Unit MessageWaitingSendUnit MessageWaitingSendUnit_CMPPGateway stopped");
		// waits while the link is down
		String mobile = mobile("1340");
		// submit still asserts result 0 while the link is down.
		long msg_id = m_sp.submit(8, mobile, "after the drop", "");
		// A new stub on the same port, assigned to the shared field so later tests use it.
		m_ismg = new Cmpp20Ismg(ISMG_PORT, ISMG_PASSWORD);
		m_ismg.start();
		// This waits up to 40 s, 400 tries of 100 ms, for the gateway client to log in again.
		for (int i = 0; i < 400 && m_ismg.logins() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, m_ismg.logins());
		// The message held while the link was down must be sent after the new login and then
		// reported.
		assertEquals(msg_id, m_sp.await(mobile, 20).getMsg_Id_report());
		assertTrue(m_ismg.submitted().contains(mobile + " after the drop"));
	}
}
