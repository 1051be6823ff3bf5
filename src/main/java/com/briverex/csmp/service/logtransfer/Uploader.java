/*
 * Shared base for the log uploaders. init loads the transfer class named in the config and passes
 * the same map on to it, and upLoad sends each file through that transfer. The base log path
 * defaults to "./" when it is missing or empty.
 */
package com.briverex.csmp.service.logtransfer;

import com.briverex.csmp.service.ITransfer;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志上传处理
 */
public class Uploader {
	public static final String PARAM_BASE_LOG_PATH = "BaseLogPath";//运行日志路径
	public static final String PARAM_TRANSFER_CLASS = "TransferClass";//上传文件的传输方式

	protected String m_base_log_path;//运行日志主目录
	ITransfer transfer;//运行日志传输方式

	public void init(Map<String, Object> config) {
		try {
			// The class needs a public no-argument constructor. A missing, mistyped or
			// non-ITransfer class makes init throw a RuntimeException before any state is set.
			transfer = (ITransfer) Class.forName((String) config.get(PARAM_TRANSFER_CLASS)).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		transfer.init(config);
		m_base_log_path = (String) config.get(PARAM_BASE_LOG_PATH);
		if(m_base_log_path == null || m_base_log_path.isEmpty()){
			m_base_log_path = "./";
		}
	}

	public String getBaselogPath() {
		return m_base_log_path;
	}

	protected boolean upLoad(String src, String dst) {
		// The transfer result is returned as is. Calling this before init fails, since transfer is
		// still null.
		return transfer.transfer(src, dst);
	}

	/**
	 * 
	 * <p>
	 * Title:<B>测试操作</B>
	 * </p>
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Test entry point: it runs init with SFTP settings and uploads one local file directly to
		// a fixed remote path, without any zipping.
		Uploader up = new Uploader();
		Map<String, Object> config = new HashMap<String, Object>() {
			{
				put(Uploader.PARAM_TRANSFER_CLASS, SFtpTransfer.class.getName());//设置运行日志传输方式
				put(SFtpTransfer.PARAM_HOST, "127.0.0.1");//设置服务器地址
				put(SFtpTransfer.PARAM_PORT, "22");//设置服务器端口
				put(SFtpTransfer.PARAM_USER, "root");//设置帐号
				put(SFtpTransfer.PARAM_PASSWORD, "<password>");//设置密码
			}
		};
		up.init(config);
		up.upLoad("f:\\java.txt", "/1/1/1/1/1/1/runlog.2016-08-29_14.0.log");//测试上传
	}
}
