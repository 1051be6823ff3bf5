package com.briverex.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.briverex.ump.messageplugin.sgip.sgip12.MsgBind;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgBindResp;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgCommand;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgDeliver;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgHead;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgPacket;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgReport;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgSubmit;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgSubmitResp;
import com.briverex.ump.messageplugin.sgip.sgip12.MsgUnbind;

/**
 * STAND-IN for a carrier's SGIP 1.2 SMG, which can't be had here. It accepts SP binds on its port
 * (login type 1, with the login name and password it is given), answers each SUBMIT with a
 * SUBMIT_RESP carrying the submit's sequence number, then, as an SMG does, connects back to the
 * platform's listener, binds (login type 2) and sends a REPORT for each submit that asks for one:
 * State 0 for an 11-digit number that starts with 1, else State 2 with ErrorCode 6. Each line
 * {@code <mobile> <spNumber> <text>} on its standard input becomes an MO (DELIVER, GBK).
 *
 * <pre>java ... com.briverex.stubs.Sgip12Smg [port [platformHost platformPort [loginName password]]]</pre>
 * Defaults: 18801 127.0.0.1 18802 sgipsp sgip123, as in conf/Gateway/SGIPGateway.xml.
 */
public class Sgip12Smg {

	// the SMG's own node number (3 + area + corp), the first part of the sequences it makes
	private static final String NODE_ID = "3000099999";

	private final int m_port;

	private final String m_platform_host;

	private final int m_platform_port;

	private final String m_login_name;

	private final String m_password;

	private final LinkedBlockingQueue<MsgHead> m_outbox = new LinkedBlockingQueue<MsgHead>();

	private final List<Socket> m_sockets = new CopyOnWriteArrayList<Socket>();

	private final List<String> m_submitted = new CopyOnWriteArrayList<String>();

	private volatile ServerSocket m_server;

	private volatile boolean m_running;

	private Thread m_deliverer;

	public Sgip12Smg(int port, String platform_host, int platform_port, String login_name, String password) {
		m_port = port;
		m_platform_host = platform_host;
		m_platform_port = platform_port;
		m_login_name = login_name;
		m_password = password;
	}

	public synchronized void start() throws IOException {
		m_server = new ServerSocket(m_port);
		m_running = true;
		Thread acceptor = new Thread(this::accept, "Sgip12Smg-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		m_deliverer = new Thread(this::deliver, "Sgip12Smg-deliver");
		m_deliverer.setDaemon(true);
		m_deliverer.start();
		log("listening on " + m_port + ", delivering to " + m_platform_host + ":" + m_platform_port);
	}

	/** Closes the port and every link; what was not delivered yet is dropped. */
	public synchronized void stop() {
		m_running = false;
		close(m_server);
		for (Socket socket : m_sockets) {
			close(socket);
		}
		if (m_deliverer != null) {
			m_deliverer.interrupt();
			try {
				m_deliverer.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		m_outbox.clear();
	}

	/** "<mobile> <text>" of each submit (each part of a long one) so far. */
	public List<String> submitted() {
		return m_submitted;
	}

	/** Queues an MO from the mobile to the SP number for the platform's listener. */
	public void deliverMo(String mobile, String sp_number, String text) {
		MsgDeliver deliver = new MsgDeliver();
		deliver.setSequence(NODE_ID);
		deliver.setUserNumber(mobile);
		deliver.setSPNumber(sp_number);
		deliver.setMessageCoding((byte) 15);
		deliver.setMessageContent(text);
		m_outbox.add(deliver);
	}

	private void accept() {
		while (m_running) {
			try {
				Socket socket = m_server.accept();
				m_sockets.add(socket);
				Thread link = new Thread(() -> serve(socket), "Sgip12Smg-link");
				link.setDaemon(true);
				link.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One SP link: a bind first, then submits, until the SP leaves. */
	private void serve(Socket socket) {
		try {
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			boolean bound = false;
			MsgPacket packet;
			while ((packet = MsgPacket.buildFrom(is)) != null) {
				if (packet instanceof MsgBind) {
					MsgBind bind = (MsgBind) packet;
					bound = bind.getLoginType() == 1 && m_login_name.equals(bind.getLoginName()) && m_password.equals(bind.getLoginPassword());
					MsgBindResp resp = new MsgBindResp();
					copySequence(bind, resp);
					resp.setResult((byte) (bound ? 0 : 1));
					resp.writeTo(os, resp);
					log("bind of " + bind.getLoginName() + (bound ? " accepted" : " refused"));
					if (!bound) {
						break;
					}
				} else if (packet instanceof MsgSubmit && bound) {
					submit((MsgSubmit) packet, os);
				} else if (((MsgHead) packet).getCommandID() == MsgCommand.SGIP_UNBIND || !bound) {
					break;
				}
			}
		} catch (IOException e) {
			log("link closed: " + e.getMessage());
		} finally {
			close(socket);
			m_sockets.remove(socket);
		}
	}

	private void submit(MsgSubmit submit, OutputStream os) throws IOException {
		MsgSubmitResp resp = new MsgSubmitResp();
		copySequence(submit, resp);
		// Every submit gets Result 0 in this stub. An SMG following SGIP 1.2 answers a submit it
		// refuses with a nonzero Result.
		resp.setResult((byte) 0);
		resp.writeTo(os, resp);
		String sequence = submit.getSequence1() + "|" + submit.getSequence2() + "|" + submit.getSequence3();
		for (Object number : submit.getUserNumber()) {
			String mobile = (String) number;
			boolean delivered = mobile.replaceFirst("^(\\+?86)", "").matches("1\\d{10}");
			m_submitted.add(mobile + " " + text(submit));
			log("submit " + sequence + " from " + submit.getSPNumber() + " to " + mobile + ": " + text(submit)
					+ (delivered ? "" : " (undeliverable)"));
			// ReportFlag 0: only on failure, 1 and 3: always, 2: never
			byte flag = submit.getReportFlag();
			if (flag == 1 || flag == 3 || (flag == 0 && !delivered)) {
				MsgReport report = new MsgReport();
				report.setSequence(NODE_ID);
				report.setSubmitSequence1(submit.getSequence1());
				report.setSubmitSequence2(submit.getSequence2());
				report.setSubmitSequence3(submit.getSequence3());
				report.setReportType((byte) 0);
				report.setUserNumber(mobile);
				// The State depends only on the number's form, not on any real delivery. State 2
				// with ErrorCode 6 is a fixed answer of this stub for every other number.
				report.setState((byte) (delivered ? 0 : 2));
				report.setErrorCode((byte) (delivered ? 0 : 6));
				m_outbox.add(report);
			}
		}
	}

	/** Sends what is queued over a link of its own to the platform's listener, as an SMG does. */
	private void deliver() {
		while (m_running) {
			MsgHead first;
			try {
				first = m_outbox.take();
			} catch (InterruptedException e) {
				return;
			}
			Socket socket = null;
			try {
				socket = new Socket(m_platform_host, m_platform_port);
				m_sockets.add(socket);
				InputStream is = socket.getInputStream();
				OutputStream os = socket.getOutputStream();
				MsgBind bind = new MsgBind();
				bind.setSequence(NODE_ID);
				bind.setLoginName(m_login_name);
				bind.setLoginPassword(m_password);
				bind.writeTo(os, bind);
				MsgPacket resp = MsgPacket.buildFrom(is);
				if (!(resp instanceof MsgBindResp) || ((MsgBindResp) resp).getResult() != 0) {
					throw new IOException("bind to the platform refused");
				}
				MsgHead packet = first;
				while (packet != null) {
					packet.writeTo(os, packet);
					if (MsgPacket.buildFrom(is) == null) {
						throw new IOException("no answer from the platform");
					}
					log(describe(packet) + " delivered");
					// the link is left after 1 s with nothing to send
					packet = m_outbox.poll(1, TimeUnit.SECONDS);
					first = packet;
				}
				MsgUnbind unbind = new MsgUnbind();
				unbind.setSequence(NODE_ID);
				unbind.writeTo(os, unbind);
			} catch (IOException e) {
				log("platform " + m_platform_host + ":" + m_platform_port + " not reached (" + e.getMessage() + "), retrying in 1 s");
				if (first != null && m_running) {
					m_outbox.add(first);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			} catch (InterruptedException e) {
				return;
			} finally {
				close(socket);
				m_sockets.remove(socket);
			}
		}
	}

	private static String describe(MsgHead packet) {
		if (packet instanceof MsgReport) {
			MsgReport report = (MsgReport) packet;
			return "report of " + report.getSubmitSequence1() + "|" + report.getSubmitSequence2() + "|" + report.getSubmitSequence3()
					+ " State=" + report.getState();
		}
		return "MO from " + ((MsgDeliver) packet).getUserNumber() + " to " + ((MsgDeliver) packet).getSPNumber();
	}

	private static void copySequence(MsgHead from, MsgHead to) {
		to.setSequence1(from.getSequence1());
		to.setSequence2(from.getSequence2());
		to.setSequence3(from.getSequence3());
	}

	/** The submit's text as its coding says, past the UDH of a long message part. */
	private static String text(MsgSubmit submit) {
		byte[] bytes = submit.getMessageContentBytes();
		int offset = submit.getTP_udhi() == 1 && bytes.length > 0 ? (bytes[0] & 0xff) + 1 : 0;
		int coding = submit.getMessageCoding();
		Charset charset = coding == 8 ? StandardCharsets.UTF_16BE : coding == 15 ? Charset.forName("GBK")
				: coding == 0 ? StandardCharsets.US_ASCII : StandardCharsets.ISO_8859_1;
		return new String(Arrays.copyOfRange(bytes, Math.min(offset, bytes.length), bytes.length), charset);
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private static void log(String line) {
		System.out.println("[Sgip12Smg] " + line);
	}

	public static void main(String[] args) throws Exception {
		Sgip12Smg smg = new Sgip12Smg(args.length > 0 ? Integer.parseInt(args[0]) : 18801, args.length > 1 ? args[1] : "127.0.0.1",
				args.length > 2 ? Integer.parseInt(args[2]) : 18802, args.length > 3 ? args[3] : "sgipsp", args.length > 4 ? args[4] : "sgip123");
		smg.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3) {
				smg.deliverMo(parts[0], parts[1], parts[2]);
			} else if (!line.trim().isEmpty()) {
				log("an MO line is: <mobile> <spNumber> <text>");
			}
		}
		// standard input closed: keep serving until stopped
		Thread.currentThread().join();
	}
}
