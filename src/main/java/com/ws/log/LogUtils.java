/*
 * Routes levelled messages and statistics records to one ILog installed by init, and while none is
 * installed prints them to standard output as lines built by line(). Calls below m_level are
 * dropped before any formatting or output. Both m_log and m_level are volatile statics that each
 * call reads once, and every output path catches Throwable and prints its stack trace instead of
 * letting it reach the caller.
 */
package com.ws.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Static logging facade over one ILog; prints to the console until an ILog is set. It never
 * throws.
 */
public class LogUtils {

	public static final int TRACE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;

	public static final String CONTENT_SUCCESSFUL = "successful";

	private static final String[] LEVEL_NAMES = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };

	private static volatile ILog m_log = null;

	private static volatile int m_level = INFO;

	/**
	 * Uses the given ILog from now on, initialised with properties; its "Level" entry (TRACE to
	 * ERROR) sets the level.
	 */
	public static void init(ILog log, Map<String, Object> properties) {
		// The level is read before log.init; a "Level" value that is not a String throws
		// ClassCastException here, before the ILog is touched.
		String level = properties == null ? null : (String) properties.get("Level");
		log.init(properties);
		if (level != null && !level.isEmpty()) {
			// Names match after trimming and ignoring case, so " warn " gives 3; an unknown name
			// keeps the previous m_level, which is INFO at first.
			for (int i = 0; i < LEVEL_NAMES.length; i++) {
				if (LEVEL_NAMES[i].equalsIgnoreCase(level.trim())) {
					m_level = i;
				}
			}
		}
		// The ILog gets its level before it is published in m_log, so calls only reach an ILog
		// that is already initialised and levelled.
		log.setLevel(m_level);
		m_log = log;
	}

	public static void trace(String msg) { log(TRACE, msg, null); }

	public static void debug(String msg) { log(DEBUG, msg, null); }

	public static void info(String msg) { log(INFO, msg, null); }

	public static void warn(String msg) { log(WARN, msg, null); }

	public static void warn(Throwable t) { log(WARN, String.valueOf(t), t); }

	public static void warn(String msg, Throwable t) { log(WARN, msg, t); }

	public static void error(String msg) { log(ERROR, msg, null); }

	public static void error(Throwable t) { log(ERROR, String.valueOf(t), t); }

	public static void error(String msg, Throwable t) { log(ERROR, msg, t); }

	public static void traceFormat(String format, Object... args) { logFormat(TRACE, format, args); }

	public static void debugFormat(String format, Object... args) { logFormat(DEBUG, format, args); }

	public static void infoFormat(String format, Object... args) { logFormat(INFO, format, args); }

	public static void warnFormat(String format, Object... args) { logFormat(WARN, format, args); }

	public static void errorFormat(String format, Object... args) { logFormat(ERROR, format, args); }

	/**
	 * Writes a statistics record of the service to the data log.
	 */
	public static void logStatData(String service, Object data) {
		try {
			// Read once so a concurrent init cannot swap the ILog between the null check and the
			// call.
			ILog log = m_log;
			if (log != null) {
				log.logStatData(service, data);
			} else {
				System.out.println(now() + " DATA " + service + "\t" + data);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void logFormat(int level, String format, Object[] args) {
		// Checked here as well as in log so a dropped call never pays for format.
		if (level < m_level) {
			return;
		}
		Throwable t = null;
		// A trailing Throwable becomes the attached stack trace but stays in args, so
		// format("failed {}", e) also puts e.toString() into the message.
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			t = (Throwable) args[args.length - 1];
		}
		log(level, format(format, args), t);
	}

	/**
	 * Replaces each "{}" by the next argument; a placeholder with no argument left stays as it is.
	 */
	public static String format(String format, Object... args) {
		// With no arguments the text comes back as is, "{}" included; a null format returns null.
		if (format == null || args == null || args.length == 0) {
			return format;
		}
		StringBuilder sb = new StringBuilder();
		int arg_index = 0, from = 0, pos;
		// Stops at the first missing placeholder or argument: format("a{}b{}c", 1) gives "a1b{}c",
		// and format("x{}", 1, 2) drops the 2.
		while ((pos = format.indexOf("{}", from)) >= 0 && arg_index < args.length) {
			sb.append(format, from, pos).append(args[arg_index++]);
			from = pos + 2;
		}
		return sb.append(format.substring(from)).toString();
	}

	private static void log(int level, String msg, Throwable t) {
		if (level < m_level) {
			return;
		}
		try {
			ILog log = m_log;
			if (log != null) {
				if (t != null) {
					log.log(level, msg, t);
				} else {
					log.log(level, msg);
				}
				return;
			}
			System.out.println(line(level, msg, t));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * One log line: time, level, thread and message, then the stack trace of t if any.
	 */
	public static String line(int level, String msg, Throwable t) {
		// level must be 0 to 4 or LEVEL_NAMES throws; when called from log, that exception is
		// caught and printed.
		String line = now() + " " + LEVEL_NAMES[level] + " [" + Thread.currentThread().getName() + "] " + msg;
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line += System.lineSeparator() + sw;
		}
		return line;
	}

	private static String now() {
		// A new SimpleDateFormat on each call, since SimpleDateFormat instances must not be shared
		// between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
