/*
 * Writes the whole data map as a statistics log entry of the configured LogType through
 * LogUtils.logStatData. init requires a non-empty config containing LogType.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * 
 * <p>用于记录短信的运营数据类日志</p>
 */

public class RecordDataLogsJob implements IJob {

	private static final String PARAM_LOG_TYPE = "LogType";

	String m_log_type; // 状态数据，上行数据 ,以及响应的报表

	@Override
	public void init(Map<String, Object> config) {

		if (config == null || config.isEmpty()) {
			throw new RuntimeException("ExecuteMoCommandJob config is null");
		}

		m_log_type = (String) config.get(PARAM_LOG_TYPE);

		if (m_log_type == null || m_log_type.isEmpty()) {
			throw new RuntimeException("RecordDataLogsJob config <LogType> is null");
		}

	}

	@Override
	public String exec(Map<String, Object> data) {

		LogUtils.logStatData(m_log_type, data);
		// Returns no outcome string, unlike the other jobs, which name their result.
		return null;
	}

}
