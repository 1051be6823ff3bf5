/*
 * Writes a running record of received and removed parts to an image file, one logger per plugin
 * name. getLogger builds the logger on first use, with a folder named after the plugin and a file
 * name stamped with the time, and opens the stream. receive adds one record and raises a pending
 * count; remove adds one record per part and lowers it.
 */
package com.briverex.ump.molsm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MOLSMOperationLogger {

	private String m_file_name;

	private String m_base_dir;

	private Date m_record_begin;

	private ObjectOutputStream m_objstream;

	private boolean m_output_open = false;

	/**
	 * Receive records minus remove records written. Zero means every received part has been
	 * removed.
	 */
	private int m_wait_num;
	
	private static Map<String,MOLSMOperationLogger> loggerMap = new HashMap<String, MOLSMOperationLogger>();

	/**
	 * 构造LSM操作记录器
	 */
	private MOLSMOperationLogger() {
		
	}

	public static MOLSMOperationLogger getLogger(String pluginName){
		MOLSMOperationLogger logger = loggerMap.get(pluginName);
		if(logger==null){
			logger = new MOLSMOperationLogger();
			logger.m_base_dir = System.getProperty("user.dir") + File.separator + "memory" + File.separator + pluginName;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String postFix = sdf.format(new Date()) + ".img";
			logger.m_file_name = "lsm." + postFix;
			logger.open();
			loggerMap.put(pluginName, logger);
		}
		return logger;
	}
	public void receive(MOLSMItem item) {

		// Runs before the write, so a stale file with nothing pending is replaced before this
		// record goes in.
		deleteFileIfNeed();

		if (!m_output_open)
			open();
		ImageObject imgObject = null;
		imgObject = new ImageObject(ImageObject.OBJ_RECEIVE, item);
		try {
			synchronized (m_objstream) {
				this.m_objstream.writeObject(imgObject);
				m_wait_num++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void remove(MOLSM lsm) {
		if (!m_output_open)
			open();
		Iterator<MOLSMItem> it = lsm.getItemList().iterator();

		MOLSMItem item = null;
		synchronized (m_objstream) {
			while (it.hasNext()) {
				item = it.next();

				ImageObject imgObject = new ImageObject(ImageObject.OBJ_REMOVE, item);
				try {
					this.m_objstream.writeObject(imgObject);
					this.m_wait_num--;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void open() {
		File baseDirectory = new File(m_base_dir);
		if (!baseDirectory.exists())
			baseDirectory.mkdirs();

		try {
			// Opens without append mode, so reopening the same name truncates the file, and a new
			// stream header is written.
			m_objstream = new ObjectOutputStream(new FileOutputStream(m_base_dir + File.separator + m_file_name));
			this.m_record_begin = new Date();
			m_output_open = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (m_objstream != null) {
			try {
				m_objstream.close();
				m_objstream = null;
				m_output_open = false;
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
	}

	private synchronized void deleteFileIfNeed() {
		if (m_objstream == null) {
			open();
			return;
		}
		Date now = new Date();

		// Rotation needs both conditions: nothing pending, and the file opened more than 600000 ms
		// ago. For example, a file opened at 12:00 is replaced by the first receive after 12:10.
		if (m_wait_num == 0 && m_record_begin.getTime() + 10 * 60 * 1000 < now.getTime()) {
			close();
			File f = new File(m_base_dir + File.separator + m_file_name);
			f.delete();
			open();
		}
	}
	/**
	 * Closes the stream and deletes the file without reopening; a later receive or remove reopens
	 * it under the same name.
	 */
	public void deleteLogFile(){
		close();
		File f = new File(m_base_dir + File.separator + m_file_name);
		f.delete();
	}

	public String getFileName() {
		return m_file_name;
	}
}
