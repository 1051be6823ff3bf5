package com.ws.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * ILog writing hourly files: leveled messages to <base>/RunLog/RunLog.<yyyy-MM-dd_HH>.0.log and
 * statistics to <base>/DataLog/DataLog.<yyyy-MM-dd_HH>.0.log. The file of the current hour is
 * written under the suffix ".part" and gets its final name once the hour is over, so that the
 * log uploaders only take finished files. <base> is the system property named by LogPathProperty.
 */
public class FileLog implements ILog {

	private static final String PARAM_LOG_PATH_PROPERTY = "LogPathProperty";

	private static final String PART = ".part";

	private int m_level = LogUtils.INFO;

	private HourFile m_run_log;

	private HourFile m_data_log;

	@Override
	public void init(Map properties) {
		String base = null;
		String property = properties == null ? null : (String) properties.get(PARAM_LOG_PATH_PROPERTY);
		if (property != null && !property.isEmpty()) {
			base = System.getProperty(property);
		}
		// A missing or empty property name, or a system property that is unset or empty, falls
		// back to ./.
		if (base == null || base.isEmpty()) {
			base = "./";
		}
		m_run_log = new HourFile(new File(base, "RunLog"), "RunLog");
		m_data_log = new HourFile(new File(base, "DataLog"), "DataLog");
	}

	@Override
	public void setLevel(int level) {
		m_level = level;
	}

	@Override
	public void log(int level, String logMsg) {
		log(level, logMsg, (Throwable) null);
	}

	@Override
	public void log(int level, String logMsg, Object... arguments) {
		log(level, LogUtils.format(logMsg, arguments), (Throwable) null);
	}

	@Override
	public void log(int level, String logMsg, Throwable throwable) {
		if (level >= m_level) {
			m_run_log.write(LogUtils.line(level, logMsg, throwable));
		}
	}

	@Override
	public void logStatData(String service, Object data) {
		m_data_log.write(service + "\t" + (data instanceof String ? data : JSON.toJSONString(data)));
	}

	/**
	 * Appends lines to the file of the current hour and finishes the file of a past hour.
	 */
	static class HourFile {

		private final File m_dir;

		private final String m_prefix;

		private String m_hour = null;

		private Writer m_writer = null;

		HourFile(File dir, String prefix) {
			m_dir = dir;
			m_prefix = prefix;
			m_dir.mkdirs();
			// parts left by an earlier run of the node are finished
			File[] parts = m_dir.listFiles();
			for (int i = 0; parts != null && i < parts.length; i++) {
				// The part of the current hour is left as it is, so that writes in this hour
				// append to it.
				if (parts[i].getName().endsWith(PART) && !parts[i].getName().contains(hour())) {
					finish(parts[i]);
				}
			}
		}

		/**
		 * Synchronized so that lines of several threads and the switch to a new hour don't
		 * interleave.
		 */
		synchronized void write(String line) {
			try {
				String hour = hour();
				// On the first write, and at each new hour, the writer of the old hour is closed
				// before its part is renamed.
				if (!hour.equals(m_hour)) {
					if (m_writer != null) {
						m_writer.close();
						finish(file(m_hour));
					}
					// Made again in case the folder was removed while the node runs.
					m_dir.mkdirs();
					// Opened for appending, so a restart within the same hour continues the same
					// part.
					m_writer = new OutputStreamWriter(new FileOutputStream(file(hour), true), StandardCharsets.UTF_8);
					m_hour = hour;
				}
				m_writer.write(line + System.lineSeparator());
				// Flushed per line, so the part holds every line written so far.
				m_writer.flush();
			} catch (Exception e) {
				System.out.println(line);
			}
		}

		private File file(String hour) {
			return new File(m_dir, m_prefix + "." + hour + ".0.log" + PART);
		}

		private static void finish(File part) {
			String name = part.getName();
			// Cuts the .part suffix: RunLog.x.0.log.part becomes RunLog.x.0.log.
			part.renameTo(new File(part.getParentFile(), name.substring(0, name.length() - PART.length())));
		}

		private static String hour() {
			return new SimpleDateFormat("yyyy-MM-dd_HH").format(new Date());
		}
	}
}
