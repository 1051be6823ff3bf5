package com.briverex.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for a carrier's SMGP 3.0 ISMG, the server the SMGP gateway client logs in to. It
 * checks the login's authenticator against its shared secret (a wrong one is refused with status
 * 21), answers each submit with a 10-byte message id it makes, sends a status report for each
 * submit that asks for one (DELIVRD for an 11-digit number, else UNDELIV), answers active tests,
 * and delivers MO messages: one UCS-2 part, or parts with a UDH and the TP_udhi TLV for a text
 * longer than 70 characters.
 *
 * <pre>
 * java -cp "target/test-classes:target/classes:target/lib/*" com.briverex.stubs.Smgp30Ismg [port [clientId [secret]]]
 * </pre>
 * Each line on standard input, {@code <mobile> <destId> <text>}, is delivered as an MO message.
 */
public class Smgp30Ismg {

	private static final int CONNECT = 0x00000001;
	private static final int SUBMIT = 0x00000002;
	private static final int DELIVER = 0x00000003;
	private static final int ACTIVE_TEST = 0x00000004;
	private static final int TERMINATE = 0x00000006;
	private static final int RESP = 0x80000000;

	private static final int STATUS_AUTH_ERROR = 21;

	private static final short TAG_TP_UDHI = 0x0002;

	private final int m_port;

	private final String m_client_id;

	private final String m_secret;

	private ServerSocket m_server;

	private Thread m_acceptor;

	private final List<Peer> m_peers = new CopyOnWriteArrayList<Peer>();

	/** The destination numbers of every submit, in order. */
	private final List<String> m_submitted = new CopyOnWriteArrayList<String>();

	private final AtomicInteger m_msg_seq = new AtomicInteger();

	private final AtomicInteger m_packet_seq = new AtomicInteger();

	private final AtomicInteger m_udh_ref = new AtomicInteger((int) (System.nanoTime() & 0xff));

	public Smgp30Ismg(int port, String client_id, String secret) {
		m_port = port;
		m_client_id = client_id;
		m_secret = secret;
	}

	public static void main(String[] args) throws Exception {
		Smgp30Ismg ismg = new Smgp30Ismg(args.length > 0 ? Integer.parseInt(args[0]) : 18890, args.length > 1 ? args[1] : "smgp01",
				args.length > 2 ? args[2] : "smgp123");
		ismg.start();
		System.out.println("SMGP 3.0 ISMG stand-in on 127.0.0.1:" + ismg.m_port + "; MO lines: <mobile> <destId> <text>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length < 3) {
				System.out.println("usage: <mobile> <destId> <text>");
				continue;
			}
			try {
				System.out.println("MO from " + parts[0] + " to " + parts[1] + " delivered in " + ismg.deliverMo(parts[0], parts[1], parts[2]) + " part(s)");
			} catch (IOException e) {
				System.out.println("MO not delivered: " + e.getMessage());
			}
		}
		// without standard input it serves until it is killed
		ismg.m_acceptor.join();
	}

	public void start() throws IOException {
		m_server = new ServerSocket(m_port, 50, InetAddress.getByName("127.0.0.1"));
		m_acceptor = new Thread("Smgp30Ismg-accept") {
			@Override
			public void run() {
				while (!m_server.isClosed()) {
					try {
						Peer peer = new Peer(m_server.accept());
						m_peers.add(peer);
						peer.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		m_acceptor.setDaemon(true);
		m_acceptor.start();
	}

	public void stop() throws InterruptedException {
		try {
			m_server.close();
		} catch (IOException e) {
		}
		m_acceptor.join(2000);
		for (Peer peer : m_peers) {
			peer.close();
			peer.join(2000);
		}
	}

	public List<String> submitted() {
		return m_submitted;
	}

	/**
	 * Delivers an MO message over the first logged-in link; returns the number of parts sent.
	 */
	public int deliverMo(String mobile, String dest_id, String text) throws IOException {
		Peer peer = null;
		for (Peer p : m_peers) {
			if (p.m_logged_in) {
				peer = p;
				break;
			}
		}
		if (peer == null) {
			throw new IOException("no SMGP client is logged in");
		}
		byte[] ucs2 = text.getBytes(StandardCharsets.UTF_16BE);
		if (ucs2.length <= 140) {
			peer.write(DELIVER, m_packet_seq.incrementAndGet(), deliverBody(false, 8, mobile, dest_id, ucs2, false));
			return 1;
		}
		int ref = m_udh_ref.incrementAndGet() & 0xff;
		int total = (ucs2.length + 133) / 134;
		for (int i = 0; i < total; i++) {
			byte[] part = Arrays.copyOfRange(ucs2, i * 134, Math.min(ucs2.length, (i + 1) * 134));
			byte[] content = new byte[6 + part.length];
			content[0] = 0x05;
			content[1] = 0x00;
			content[2] = 0x03;
			content[3] = (byte) ref;
			content[4] = (byte) total;
			content[5] = (byte) (i + 1);
			System.arraycopy(part, 0, content, 6, part.length);
			peer.write(DELIVER, m_packet_seq.incrementAndGet(), deliverBody(false, 8, mobile, dest_id, content, true));
		}
		return total;
	}

	/** Message id: ISMG code 134200, MMddHHmm and a 6-digit sequence, in BCD. */
	private byte[] newMsgId() {
		String digits = "134200" + new SimpleDateFormat("MMddHHmm").format(new Date()) + String.format("%06d", m_msg_seq.incrementAndGet() % 1000000);
		byte[] id = new byte[10];
		for (int i = 0; i < 10; i++) {
			id[i] = (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
		}
		return id;
	}

	private byte[] deliverBody(boolean report, int format, String src, String dest, byte[] content, boolean udhi) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(newMsgId());
		out.writeByte(report ? 1 : 0);
		out.writeByte(format);
		writeString(out, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 14);
		writeString(out, src, 21);
		writeString(out, dest, 21);
		out.writeByte(content.length);
		out.write(content);
		out.writeLong(0);
		if (udhi) {
			out.writeShort(TAG_TP_UDHI);
			out.writeShort(1);
			out.writeByte(1);
		}
		return bytes.toByteArray();
	}

	private static void writeString(DataOutputStream out, String s, int length) throws IOException {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, Math.min(b.length, length));
		for (int i = b.length; i < length; i++) {
			out.writeByte(0);
		}
	}

	private static String readString(DataInputStream in, int length) throws IOException {
		byte[] b = new byte[length];
		in.readFully(b);
		int end = 0;
		while (end < length && b[end] != 0) {
			end++;
		}
		return new String(b, 0, end, StandardCharsets.US_ASCII).trim();
	}

	private static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (byte[] part : parts) {
				md5.update(part);
			}
			return md5.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One client link. */
	private class Peer extends Thread {

		private final Socket m_socket;

		private final DataOutputStream m_out;

		private volatile boolean m_logged_in = false;

		Peer(Socket socket) throws IOException {
			super("Smgp30Ismg-peer-" + socket.getPort());
			setDaemon(true);
			m_socket = socket;
			m_out = new DataOutputStream(socket.getOutputStream());
		}

		synchronized void write(int command, int sequence, byte[] body) throws IOException {
			m_out.writeInt(12 + body.length);
			m_out.writeInt(command);
			m_out.writeInt(sequence);
			m_out.write(body);
			m_out.flush();
		}

		void close() {
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(m_socket.getInputStream());
				while (true) {
					int length = in.readInt();
					int command = in.readInt();
					int sequence = in.readInt();
					if (length < 12 || length > 65536) {
						break;
					}
					byte[] body = new byte[length - 12];
					in.readFully(body);
					if (!handle(command, sequence, new DataInputStream(new java.io.ByteArrayInputStream(body)))) {
						break;
					}
				}
			} catch (IOException e) {
				// link closed
			} finally {
				m_logged_in = false;
				m_peers.remove(this);
				close();
			}
		}

		/** Returns false when the link is to be closed. */
		private boolean handle(int command, int sequence, DataInputStream body) throws IOException {
			if (command == CONNECT) {
				return login(sequence, body);
			}
			if (!m_logged_in) {
				return false;
			}
			switch (command) {
			case SUBMIT:
				submit(sequence, body);
				return true;
			// Only the client's active tests are answered; this stub never starts one of its own,
			// though either side of an SMGP link may send them.
			case ACTIVE_TEST:
				write(ACTIVE_TEST | RESP, sequence, new byte[0]);
				return true;
			case TERMINATE:
				write(TERMINATE | RESP, sequence, new byte[0]);
				return false;
			default:
				// DELIVER_RESP, ACTIVE_TEST_RESP: nothing to do
				return true;
			}
		}

		/** AuthenticatorClient = MD5(ClientID + 7 zero bytes + secret + Timestamp as 10 digits). */
		private boolean login(int sequence, DataInputStream body) throws IOException {
			String client_id = readString(body, 8);
			byte[] authenticator = new byte[16];
			body.readFully(authenticator);
			// The login mode byte is skipped, so every accepted link both takes submits and
			// receives MOs and reports, whereas an SMGP 3.0 ISMG uses this byte to make a link
			// send-only, receive-only or both.
			body.readByte();
			String timestamp = String.format("%010d", body.readInt());
			byte[] expected = md5(client_id.getBytes(StandardCharsets.US_ASCII), new byte[7], m_secret.getBytes(StandardCharsets.US_ASCII),
					timestamp.getBytes(StandardCharsets.US_ASCII));
			int status = client_id.equals(m_client_id) && Arrays.equals(expected, authenticator) ? 0 : STATUS_AUTH_ERROR;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(status);
			// AuthenticatorServer = MD5(Status + AuthenticatorClient + secret)
			out.write(status == 0 ? md5(new byte[] { 0, 0, 0, 0 }, authenticator, m_secret.getBytes(StandardCharsets.US_ASCII)) : new byte[16]);
			out.writeByte(0x30);
			write(CONNECT | RESP, sequence, bytes.toByteArray());
			System.out.println("login of " + client_id + (status == 0 ? " accepted" : " refused: wrong client id or authenticator"));
			m_logged_in = status == 0;
			return m_logged_in;
		}

		private void submit(int sequence, DataInputStream body) throws IOException {
			body.readByte(); // MsgType
			boolean need_report = body.readByte() == 1;
			body.skipBytes(1 + 10 + 2 + 6 + 6 + 1 + 17 + 17); // Priority .. AtTime
			String src = readString(body, 21);
			readString(body, 21); // ChargeTermID
			int count = body.readByte() & 0xff;
			List<String> dests = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				dests.add(readString(body, 21));
			}
			byte[] msg_id = newMsgId();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(msg_id);
			// The status is always 0 here because the message content, fee fields and TLVs are
			// never read or checked; an ISMG answers a faulty submit with a nonzero status.
			out.writeInt(0);
			write(SUBMIT | RESP, sequence, bytes.toByteArray());
			for (String dest : dests) {
				m_submitted.add(dest);
				System.out.println("submit from " + src + " to " + dest);
				if (need_report) {
					report(msg_id, src, dest);
				}
			}
		}

		private void report(byte[] msg_id, String src, String dest) throws IOException {
			boolean delivered = dest.matches("\\d{11}");
			String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			text.write("id:".getBytes(StandardCharsets.US_ASCII));
			text.write(msg_id);
			text.write((" sub:001 dlvrd:" + (delivered ? "001" : "000") + " submit date:" + now + " done date:" + now + " stat:"
					+ (delivered ? "DELIVRD" : "UNDELIV") + " err:" + (delivered ? "000" : "001") + " text:").getBytes(StandardCharsets.US_ASCII));
			text.write(new byte[20]);
			write(DELIVER, m_packet_seq.incrementAndGet(), deliverBody(true, 0, dest, src, text.toByteArray(), false));
		}
	}
}
