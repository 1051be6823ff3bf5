/*
 * Runs a data log uploader and a run log uploader on separate daemon threads. init works out the
 * base log path, stores it in the config map and passes that same map to both uploaders. start
 * wraps each uploader in a new named thread and starts the two only when enabled. stop interrupts
 * both threads and clears their references.
 */
package com.briverex.csmp.service;

import com.briverex.csmp.service.logtransfer.DataLogUploader;
import com.briverex.csmp.service.logtransfer.RunLogUploader;
import com.briverex.csmp.service.logtransfer.Uploader;
import com.ws.cedf.service.IService;

import java.util.Map;
import java.util.Timer;

/**
 * 日志采集上传服务
 */
public class LogTransferService implements IService {
	private static final String PARAM_LOGPATH_PROPERTY = "LogPathProperty";//日志路径设置属性
	private static final String PARAM_ENABLED = "Enabled";

	/**
	 * Placeholders only: start replaces both with threads that run the uploaders.
	 */
	Thread m_data_log_uploader_thread = new Thread("LogTransferService-DataLogUploader");
	Thread m_run_log_uploader_thread = new Thread("LogTransferService-RunLogUploader");

	private String m_local_log_path;

	private boolean m_enabled = true;//是否开启

	Uploader m_data_uploader = new DataLogUploader();
	Uploader m_run_uploader = new RunLogUploader();

	private Timer timer = new Timer(LogTransferService.class.getSimpleName(), true);

	@Override
	public void init(Map<String, Object> config) {
		String log_path_property = (String) config.get(PARAM_LOGPATH_PROPERTY);
		if (log_path_property != null && !log_path_property.isEmpty()) {
			// The config names a system property, and its value is the path; for example,
			// LogPathProperty set to app.log.dir reads System.getProperty("app.log.dir").
			m_local_log_path = System.getProperty(log_path_property);
		}
		// A missing key or an unset property both fall back to the working directory.
		if (m_local_log_path == null || m_local_log_path.isEmpty()) {
			m_local_log_path = "./";
		}

		String enabled = (String) config.get(PARAM_ENABLED);
		if (enabled != null && !enabled.isEmpty()) {
			// Only a case-insensitive "false" disables the uploaders; any other value, or no
			// value, keeps them enabled.
			if (enabled.equalsIgnoreCase("false")) {
				m_enabled = false;
			}
		}

		// The caller's map is changed, and the write must come before the uploaders' init so they
		// can read BaseLogPath from it.
		config.put("BaseLogPath", m_local_log_path);
		m_data_uploader.init(config);
		m_run_uploader.init(config);
	}

	@Override
	public void start() {
		// The cast needs the uploader to implement Runnable; otherwise start throws
		// ClassCastException.
		m_data_log_uploader_thread = new Thread((Runnable) m_data_uploader);
		m_data_log_uploader_thread.setName("LogTransferService-DataLogUploader");
		m_data_log_uploader_thread.setDaemon(true);

		m_run_log_uploader_thread = new Thread((Runnable) m_run_uploader);
		m_run_log_uploader_thread.setName("LogTransferService-RunLogUploader");
		m_run_log_uploader_thread.setDaemon(true);

		// The threads are built even when disabled; interrupting a thread that never started has
		// no effect, so stop works in both cases.
		if (m_enabled) {
			m_data_log_uploader_thread.start();
			m_run_log_uploader_thread.start();
		}
	}

	@Override
	public void stop() {
		if (m_run_log_uploader_thread != null) {
			// interrupt only asks the thread to stop; it ends only if the uploader responds, and
			// the field is cleared so a second stop does nothing.
			m_run_log_uploader_thread.interrupt();
			m_run_log_uploader_thread = null;
		}

		if (m_data_log_uploader_thread != null) {
			m_data_log_uploader_thread.interrupt();
			m_data_log_uploader_thread = null;
		}
	}


}
