/*
 * Serves CMPP 2.0 over TCP with one thread per link. Each packet is a 12-byte header followed by
 * its body; the server checks the login authenticator, answers submits and active tests, and mo()
 * pushes DELIVER packets to the first logged-in link.
 */
package com.briverex.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for a carrier's CMPP 2.0 ISMG, the server that CMPP20GatewayAgentService logs in to.
 * It accepts a login whose authenticator matches its password, answers each submit with a message
 * id it makes, sends a DELIVRD status report for each submit that asks for one, answers active
 * tests, and sends an MO for each line "&lt;mobile&gt; &lt;destId&gt; &lt;text&gt;" of its standard
 * input, in parts with a UDH when the text is longer than 70 characters.
 *
 * <pre>java -cp "target/test-classes:target/classes:target/lib/*" com.briverex.stubs.Cmpp20Ismg [port [password]]</pre>
 */
public class Cmpp20Ismg {

	static final int CONNECT = 0x1, CONNECT_RESP = 0x80000001, TERMINATE = 0x2, TERMINATE_RESP = 0x80000002,
			SUBMIT = 0x4, SUBMIT_RESP = 0x80000004, DELIVER = 0x5, DELIVER_RESP = 0x80000005, ACTIVE_TEST = 0x8,
			ACTIVE_TEST_RESP = 0x80000008;

	// the ISMG code inside the message ids it makes
	static final long ISMG_CODE = 0x2001;

	private static final Charset UCS2 = StandardCharsets.UTF_16BE;

	private final int m_port;

	private final String m_password;

	private ServerSocket m_server;

	private final List<Socket> m_links = new CopyOnWriteArrayList<Socket>();

	private final AtomicInteger m_sequence = new AtomicInteger();

	private final AtomicInteger m_logins = new AtomicInteger();

	// shared, so that a restarted stand-in makes no message id twice
	private static final AtomicInteger s_msg_id_sequence = new AtomicInteger();

	/** "<mobile> <text>" of each submit, for whoever watches. */
	private final List<String> m_submitted = new CopyOnWriteArrayList<String>();

	public Cmpp20Ismg(int port, String password) {
		m_port = port;
		m_password = password;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 17891;
		String password = args.length > 1 ? args[1] : "ismg123";
		Cmpp20Ismg ismg = new Cmpp20Ismg(port, password);
		ismg.start();
		System.out.println("CMPP 2.0 ISMG stand-in on port " + port + "; MO lines: <mobile> <destId> <text>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split(" ", 3);
			if (parts.length < 3) {
				System.out.println("? <mobile> <destId> <text>");
				continue;
			}
			ismg.mo(parts[0], parts[1], parts[2]);
		}
		ismg.stop();
	}

	public void start() throws IOException {
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress(m_port));
		Thread acceptor = new Thread("Cmpp20Ismg-accept") {
			@Override
			public void run() {
				while (!m_server.isClosed()) {
					try {
						final Socket socket = m_server.accept();
						Thread link = new Thread("Cmpp20Ismg-link") {
							@Override
							public void run() {
								serve(socket);
							}
						};
						link.setDaemon(true);
						link.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Closes the port and every link. */
	public void stop() {
		try {
			m_server.close();
		} catch (IOException e) {
		}
		for (Socket socket : m_links) {
			close(socket);
		}
	}

	public int logins() {
		return m_logins.get();
	}

	public List<String> submitted() {
		return m_submitted;
	}

	/** Sends an MO from mobile to dest_id on the first logged-in link; a long text in parts. */
	public void mo(String mobile, String dest_id, String text) throws IOException {
		if (m_links.isEmpty()) {
			System.out.println("no client logged in");
			return;
		}
		Socket socket = m_links.get(0);
		byte[] content = text.getBytes(UCS2);
		if (content.length <= 140) {
			send(socket, DELIVER, m_sequence.incrementAndGet(), deliver(nextMsgId(), dest_id, mobile, 0, 8, 0, content));
		} else {
			int part_len = 134;
			int count = (content.length + part_len - 1) / part_len;
			byte reference = (byte) m_sequence.incrementAndGet();
			for (int i = 0; i < count; i++) {
				int length = Math.min(part_len, content.length - i * part_len);
				byte[] part = new byte[6 + length];
				part[0] = 5;
				part[2] = 3;
				part[3] = reference;
				part[4] = (byte) count;
				part[5] = (byte) (i + 1);
				System.arraycopy(content, i * part_len, part, 6, length);
				send(socket, DELIVER, m_sequence.incrementAndGet(), deliver(nextMsgId(), dest_id, mobile, 1, 8, 0, part));
			}
		}
		System.out.println("MO " + mobile + " -> " + dest_id + ": " + text);
	}

	private void serve(Socket socket) {
		boolean logged_in = false;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int length = in.readInt();
				int command = in.readInt();
				int sequence = in.readInt();
				if (length < 12 || length > 4096) {
					break;
				}
				byte[] body = new byte[length - 12];
				in.readFully(body);
				DataInputStream packet = new DataInputStream(new ByteArrayInputStream(body));
				if (command == CONNECT) {
					String source_addr = string(packet, 6);
					byte[] authenticator = new byte[16];
					packet.readFully(authenticator);
					packet.readByte();
					int timestamp = packet.readInt();
					ByteArrayOutputStream expected = new ByteArrayOutputStream();
					expected.write(Arrays.copyOf(source_addr.getBytes(StandardCharsets.US_ASCII), 6));
					expected.write(new byte[9]);
					expected.write(m_password.getBytes(StandardCharsets.US_ASCII));
					expected.write(String.format("%010d", timestamp).getBytes(StandardCharsets.US_ASCII));
					// Checks only the authenticator; unlike a real ISMG, it reads the version byte
					// and ignores it.
					byte status = Arrays.equals(authenticator, md5(expected.toByteArray())) ? (byte) 0 : (byte) 3;
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					answer.write(status);
					answer.write(md5(concat(new byte[] { status }, authenticator, m_password.getBytes(StandardCharsets.US_ASCII))));
					answer.write(0x20);
					send(socket, CONNECT_RESP, sequence, answer.toByteArray());
					System.out.println("login of " + source_addr + (status == 0 ? " accepted" : " refused: wrong authenticator"));
					if (status != 0) {
						break;
					}
					logged_in = true;
					m_logins.incrementAndGet();
					m_links.add(socket);
				} else if (command == SUBMIT && logged_in) {
					submit(socket, sequence, packet);
				} else if (command == ACTIVE_TEST) {
					send(socket, ACTIVE_TEST_RESP, sequence, new byte[1]);
				} else if (command == TERMINATE) {
					send(socket, TERMINATE_RESP, sequence, new byte[0]);
					break;
				} else if (command != DELIVER_RESP && command != ACTIVE_TEST_RESP) {
					System.out.println("unexpected command " + Integer.toHexString(command));
					break;
				}
			}
		} catch (IOException e) {
			// link gone
		} finally {
			m_links.remove(socket);
			close(socket);
		}
	}

	private void submit(Socket socket, int sequence, DataInputStream packet) throws IOException {
		packet.readLong();
		packet.readByte();
		packet.readByte();
		int registered_delivery = packet.readUnsignedByte();
		packet.readByte();
		String service_id = string(packet, 10);
		packet.skipBytes(1 + 21 + 1);
		int udhi = packet.readUnsignedByte();
		int fmt = packet.readUnsignedByte();
		packet.skipBytes(6 + 2 + 6 + 17 + 17);
		String src_id = string(packet, 21);
		String[] dests = new String[packet.readUnsignedByte()];
		for (int i = 0; i < dests.length; i++) {
			dests[i] = string(packet, 21);
		}
		byte[] content = new byte[packet.readUnsignedByte()];
		packet.readFully(content);
		int skip = udhi == 1 && content.length > 0 ? (content[0] & 0xff) + 1 : 0;
		String text = new String(content, skip, content.length - skip,
				fmt == 8 ? UCS2 : fmt == 15 ? Charset.forName("GBK") : StandardCharsets.ISO_8859_1);

		long msg_id = nextMsgId();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer);
		out.writeLong(msg_id);
		out.writeByte(0);
		// Submit_Resp always carries result 0 and no field is checked, unlike a real ISMG, which
		// returns error results for bad submits.
		send(socket, SUBMIT_RESP, sequence, answer.toByteArray());
		for (String dest : dests) {
			m_submitted.add(dest + " " + text);
			System.out.println("submit " + src_id + " -> " + dest + ": " + text + " (msg id " + msg_id + ")");
		}
		if (registered_delivery == 1) {
			String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
			for (String dest : dests) {
				ByteArrayOutputStream report = new ByteArrayOutputStream();
				DataOutputStream report_out = new DataOutputStream(report);
				report_out.writeLong(msg_id);
				// Every report says DELIVRD right away, whereas a real ISMG reports the actual
				// outcome when it is known.
				report_out.write(fixed("DELIVRD", 7));
				report_out.write(fixed(now, 10));
				report_out.write(fixed(now, 10));
				report_out.write(fixed(dest, 21));
				report_out.writeInt(sequence);
				send(socket, DELIVER, m_sequence.incrementAndGet(),
						deliver(nextMsgId(), src_id, dest, 0, 0, 1, report.toByteArray()));
			}
		}
	}

	/** Msg_Id 8, Dest_Id 21, Service_Id 10, TP_pid, TP_udhi, Msg_Fmt, Src_terminal_Id 21, Registered_Delivery, Msg_Length, content, Reserved 8. */
	private static byte[] deliver(long msg_id, String dest_id, String src_terminal_id, int udhi, int fmt,
			int registered_delivery, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(msg_id);
		out.write(fixed(dest_id, 21));
		out.write(fixed("", 10));
		out.writeByte(0);
		out.writeByte(udhi);
		out.writeByte(fmt);
		out.write(fixed(src_terminal_id, 21));
		out.writeByte(registered_delivery);
		out.writeByte(content.length);
		out.write(content);
		out.write(new byte[8]);
		return bytes.toByteArray();
	}

	/** Month 4 bits, day 5, hour 5, minute 6, second 6, ISMG code 22, sequence 16. */
	private long nextMsgId() {
		Calendar now = Calendar.getInstance();
		return ((long) (now.get(Calendar.MONTH) + 1) << 60) | ((long) now.get(Calendar.DAY_OF_MONTH) << 55)
				| ((long) now.get(Calendar.HOUR_OF_DAY) << 50) | ((long) now.get(Calendar.MINUTE) << 44)
				| ((long) now.get(Calendar.SECOND) << 38) | (ISMG_CODE << 16) | (s_msg_id_sequence.incrementAndGet() & 0xffff);
	}

	private static void send(Socket socket, int command, int sequence, byte[] body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(12 + body.length);
		out.writeInt(command);
		out.writeInt(sequence);
		out.write(body);
		synchronized (socket) {
			socket.getOutputStream().write(bytes.toByteArray());
		}
	}

	private static String string(DataInputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.US_ASCII);
	}

	private static byte[] fixed(String text, int length) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), length);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			bytes.write(part, 0, part.length);
		}
		return bytes.toByteArray();
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
