/*
 * Reassembles long messages that arrive in parts by grouping them, by sender and by the long
 * message id in each part's header, in a MOLSMBuffer that is shared with a processing thread.
 * put() encodes each message's content by its coding, strips a 6-byte header, files the part under
 * its group and records it with the operation logger. start() first restores leftover parts and
 * groups from disk into the buffer, then launches the thread. stop() asks that thread to exit, so
 * it needs start() to have run first.
 */
package com.briverex.ump.molsm;

import com.briverex.csmp.service.IComunicationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Reassembles long messages received in parts, grouping parts by their sender and the long message
 * id found in each part's header.
 */
public class MOLSMProcessor {
	/**
	 * Created only in start(); stop() dereferences it, so calling stop() before start() fails.
	 */
	private MOLSMProcThread m_lsm_proc_thread;
	private IComunicationService m_handler = null;
	private MOLSMBuffer m_lsm_buffer;
	private String m_plugin_name;
	private MOLSMOperationLogger m_operation_logger;

	public MOLSMProcessor(IComunicationService handler, String plugin_name) {
		// The plugin name also names the memory and temp folders and the operation logger, so it
		// must be non-empty.
		if (plugin_name == null || plugin_name.isEmpty()) {
			throw new RuntimeException("SMGP30Client 上行长短信处理时的备份日志名称参数为空");
		}

		m_handler = handler;
		m_plugin_name = plugin_name;
		m_lsm_buffer = new MOLSMBuffer();
		m_operation_logger = MOLSMOperationLogger.getLogger(m_plugin_name);
	}

	public void start() {
		// Recovery runs before the thread exists, so restored parts are already in the buffer when
		// processing begins.
		recovery();
		m_lsm_proc_thread = new MOLSMProcThread(m_handler, m_lsm_buffer, this.m_plugin_name);
		m_lsm_proc_thread.start();
	}

	public void stop() {
		m_lsm_proc_thread.exit();
	}

	public void put(Map<String, Object> message) {
		// msgCoding must be a numeric string; a missing or non-numeric value throws before
		// anything is buffered.
		int format = Integer.valueOf((String) message.get("msgCoding")).intValue();
		String msgContent = (String) message.get("msgContent");

		byte[] bytes = new byte[0];
		byte[] contentByte = null;
		String encoding = null;
		try {
			// Coding 0 and 15 use GBK, 4 uses platform-default bytes, 8 uses UTF-16 big-endian
			// without a byte order mark; any other coding leaves bytes empty, so the part is
			// dropped below.
			switch (format) {
			case 0:
			case 15:
				bytes = msgContent.getBytes("GBK");
				encoding = "GBK";
				break;
			case 4:
				bytes = msgContent.getBytes();
				break;
			case 8:
				bytes = msgContent.getBytes("UnicodeBigUnmarked");
				encoding = "UnicodeBigUnmarked";
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first 6 bytes are the header: byte 3 is the long message id, byte 4 the part count, byte 5 the part index
		if (bytes.length < 6) {
			return;
		}
		// For example, 10 encoded bytes give a 4-byte content copied from offsets 6 to 9.
		contentByte = new byte[bytes.length - 6];
		System.arraycopy(bytes, 6, contentByte, 0, contentByte.length);

		MOLSMItem item = new MOLSMItem();
		try {
			// Decodes with the same charset used to encode, so the header-free text round-trips in
			// that coding.
			if (encoding != null) {
				item.setContent(new String(contentByte, encoding));
			} else {
				item.setContent(new String(contentByte));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Header bytes are signed Java bytes, so header values above 127 are stored as negative
		// numbers.
		item.setLsm_id(bytes[3]);
		item.setIndex(bytes[5]);
		item.setMsg_id((String) message.get("msgId"));
		item.setItemCount(bytes[4]);
		item.setReceiverAddress((String) message.get("tailNo"));
		item.setService_id((String) message.get("svcType"));
		item.setSrcTerminalId((String) message.get("mobile"));
		item.setMessageCoding(format);

		// Parts of one long message are matched by the pair of sender number and long message id.
		MOLSM lsm = this.m_lsm_buffer.getLsmById(item.getSrcTerminalId(), item.getLsm_id());
		// The first part seen creates the group and fixes its part count from that part's header.
		if (lsm == null) {
			lsm = new MOLSM();
			lsm.setItemCount(item.getItemCount());
			lsm.setLsm_id(item.getLsm_id());
			lsm.addItem(item);
			lsm.setSrcTerminalId((String) message.get("mobile"));
			lsm.setService_id((String) message.get("svcType"));
			lsm.setReceiverAddress((String) message.get("tailNo"));

			this.m_lsm_buffer.put(lsm);
		} else if (!lsm.getItemList().contains(item)) {
			lsm.addItem(item);
		}

		this.m_operation_logger.receive(item);
	}

	private void recovery() {
		ObjectInputStream ois;
		String log_parent = System.getProperty("user.dir") + File.separator + "memory" + File.separator
				+ this.m_plugin_name;
		String cache_parent = System.getProperty("user.dir") + File.separator + "temp" + File.separator
				+ this.m_plugin_name;
		String logFileName = getLogFile();
		String cacheFileName = "lsm.dat";

		File operationLog = new File(log_parent + File.separator + logFileName);
		if (operationLog.exists()) {
			ois = null;
			Set objSet = new HashSet();
			try {
				ois = new ObjectInputStream(new FileInputStream(operationLog));
				Object obj = null;
				// Receive records add a part and other records remove it, so the set ends with
				// parts received but not later removed; the loop normally ends with an exception
				// at end of stream, which the empty catch absorbs, keeping what was read.
				while ((obj = ois.readObject()) != null) {
					ImageObject imagObj = (ImageObject) obj;
					if (imagObj.getOperation() == ImageObject.OBJ_RECEIVE) {
						objSet.add(imagObj.getObject());
					} else {
						objSet.remove(imagObj.getObject());
					}
				}
			} catch (Exception e) {
			} finally {
				if (ois != null) {
					try {
						ois.close();
						// The old log is deleted only if it was opened, after its contents are
						// replayed.
						operationLog.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Iterator it = objSet.iterator();
			while (it.hasNext()) {
				MOLSMItem item = (MOLSMItem) it.next();
				this.m_lsm_buffer.put(item);
			}
		}

		// Whole groups cached earlier are kept in temp/<plugin>/lsm.dat.
		File cacheFile = new File(cache_parent + File.separator + cacheFileName);
		if (!cacheFile.exists()) {
			return;
		}

		Set objSet = new HashSet();
		ois = null;
		try {
			try {
				ois = new ObjectInputStream(new FileInputStream(cacheFile));
				Object obj = null;
				while ((obj = ois.readObject()) != null) {
					MOLSM item = (MOLSM) obj;
					objSet.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				// The cache file is deleted even when reading it failed.
				cacheFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Iterator it = objSet.iterator();
		while (it.hasNext())
			this.m_lsm_buffer.put((MOLSM) it.next());
	}

	/**
	 * Returns the name that sorts first among files in memory/<plugin> starting with lsm,
	 * excluding the current logger's file; returns null when the folder is missing or nothing
	 * matches.
	 */
	private String getLogFile() {
		String parent = System.getProperty("user.dir") + File.separator + "memory" + File.separator + this.m_plugin_name;

		String namePreFix = "lsm";

		File pdir = new File(parent);
		if (!pdir.exists()) {
			return null;
		}

		String[] logFiles = pdir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// the live log of this run is not a leftover
				if (name.startsWith("lsm") && !name.equals(m_operation_logger.getFileName())) {
					return true;
				}

				return false;
			}

		});
		if ((logFiles == null) || (logFiles.length <= 0)) {
			return null;
		}

		// Plain string order, so lsm10 sorts before lsm9.
		Arrays.sort(logFiles);

		String result = logFiles[0];
		return result;
	}
}
