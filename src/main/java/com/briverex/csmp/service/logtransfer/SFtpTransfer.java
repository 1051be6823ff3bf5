/*
 * Uploads one local file over SFTP using the host, port, user and password given to init. Each
 * transfer call opens its own session and channel and closes them when done. The file is written
 * to dst plus a temporary suffix and then renamed on the server, so dst appears only after the
 * upload finishes. If dst already exists, the call returns true without sending anything.
 */
package com.briverex.csmp.service.logtransfer;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;
import com.briverex.csmp.service.ITransfer;
import com.ws.log.LogUtils;

import java.io.File;
import java.util.Map;
import java.util.Vector;

/**
 * 基于SFTP协议数据传输.
 */
public class SFtpTransfer implements ITransfer {
	public static final String PARAM_HOST = "Host"; //服务器地址
	public static final String PARAM_PORT = "Port"; //服务器端口
	public static final String PARAM_USER = "User"; //账号
	public static final String PARAM_PASSWORD = "Password";//密码

	private static final String SFTP_TRANSFER_TEMP = ".SFtpTransferTemp"; //缓存临时文件

	private String m_host;
	private String m_port;
	private String m_user;
	private String m_password;

	/**
	 * Answers every interactive prompt with no or null, so the session authenticates only with the
	 * password set on it and never accepts a host key through a prompt.
	 */
	private UserInfo m_ui = new UserInfo() {

		@Override
		public void showMessage(String arg0) {
		}

		@Override
		public boolean promptYesNo(String arg0) {
			return false;//不接受未知或已变更的主机密钥
		}

		@Override
		public boolean promptPassword(String arg0) {
			return false;// 不通过交互提示输入密码
		}

		@Override
		public boolean promptPassphrase(String arg0) {
			return false;
		}

		@Override
		public String getPassword() {
			return null;// 不通过交互提示输入密码
		}

		@Override
		public String getPassphrase() {
			return null;
		}
	};

	@Override
	public void init(Map<String, Object> config) {
		m_host = (String) config.get(PARAM_HOST);
		m_port = (String) config.get(PARAM_PORT);
		m_user = (String) config.get(PARAM_USER);
		m_password = (String) config.get(PARAM_PASSWORD);
	}

	@Override
	public synchronized boolean transfer(String src, String dst) {
		JSch jsch = new JSch();
		Session session = null;
		Channel channel = null;
		ChannelSftp c = null;
		try {			
			// temp is used only for local path handling. Its parent gives the folder to create,
			// and its path, with backslashes turned into slashes, gives the upload target.
			File temp = new File(dst + SFTP_TRANSFER_TEMP);//缓存临时文件
			//加载已知主机密钥
			File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			// When the known_hosts file is absent, no keys are loaded and host key checking
			// depends on the answers from m_ui.
			if (knownHosts.isFile()) {
				jsch.setKnownHosts(knownHosts.getPath());
			}
			//初始化sftp连接
			session = jsch.getSession(m_user, m_host,Integer.valueOf(m_port));
			session.setPassword(m_password);
			session.setUserInfo(m_ui);
			session.connect();
			
			//打开sftp连接通道
			channel = session.openChannel("sftp");
			channel.connect();
			c = (ChannelSftp) channel;
			
			//清除以前的临时文件
			if (exist(c, dst + SFTP_TRANSFER_TEMP)) {
				c.rm(dst + SFTP_TRANSFER_TEMP);
			}
			if (exist(c, dst)) {
				return true;
			}
			//检查路径
			creatPath(c, getPath(temp));
			
			//上传文件到服务器
			LogUtils.infoFormat("[upload:]{}==>{}", src, toFtpUri(temp.getPath()));
			// The upload goes to the temporary name first. The rename below makes it visible under
			// dst only after every byte has been sent.
			c.put(src, toFtpUri(temp.getPath()));		
		
			//对临时文件开始改名(服务器上的改名)			
			c.rename(dst + SFTP_TRANSFER_TEMP, dst);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (c != null && c.isConnected()) {
				c.quit();
				c.disconnect();
			}
			if (session != null && session.isConnected()) {
				session.disconnect();
			}
		}
		return true;
	}

	/**
	 * <p>Title:<B>exist</B></p>
	 * <p>Description:<B>查看sftp云目录是否存在指定文件</B></p>
	 * @param c
	 * @param patch
	 * @return
	 */
	private boolean exist(ChannelSftp c, String patch) {
		// Lists the parent folder of patch and compares entry names with its last part. Any error,
		// such as a missing folder, counts as not present.
		try {
			@SuppressWarnings("unchecked")
			Vector<ChannelSftp.LsEntry> fls = c.ls(toFtpUri(getPath(patch)));
			String name = getFileName(patch);
			for (ChannelSftp.LsEntry lse : fls) {
				if (lse.getFilename().equals(name)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private String getPath(File file) {
		return file.getParent();
	}

	private String getPath(String temp) {
		File file = new File(temp);
		return file.getParent();
	}

	private String getFileName(String temp) {
		File file = new File(temp);
		return file.getName();
	}

	/**
	 * <p>Title:<B>toFtpUri</B></p>
	 * <p>Description:<B>地址格式化</B></p>
	 * @param path
	 * @return
	 */
	
	private String toFtpUri(String path) {
		// Backslashes become slashes, so a Windows-style local path can be used as a server path,
		// e.g. "a\b\c" becomes "a/b/c".
		return path.replaceAll("\\\\", "/");
	}

	/**
	 * <p>Title:<B>检查服务器目录是否存在</B></p>
	 * <p>Description:<B>如果不存在则逐级创建</B></p>
	 * @param c
	 * @param path
	 */
	private void creatPath(ChannelSftp c, String path) {
		// Splits on backslash, slash or '|', then builds the path one level at a time, from the
		// login folder when it is relative. Empty segments from a leading slash are skipped.
		String[] dirs = path.split("[\\\\|/]");
		// A relative path starts from ".", so "x/y" creates "./x" and then "./x/y", while "/x/y"
		// creates "/x" and then "/x/y".
		String temp_path = toFtpUri(path).startsWith("/") ? "" : ".";
		for (String dir : dirs) {
			if (dir != null && !dir.isEmpty()) {
				try {
					temp_path += dir.startsWith("/") ? dir : "/" + dir;
					if (!exist(c, temp_path)) {
						c.mkdir(temp_path);
					}
				} catch (SftpException e) {
				}
			}
		}
	}


}
