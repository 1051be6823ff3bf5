/*
 * Background thread that delivers reassembled long messages for one plugin. run polls the buffer
 * every 10 ms and passes each ready group to sendMsg. sendMsg sends the joined message or each
 * part on its own, then logs the removal and drops the group. exitBlocking saves any buffered
 * groups to a temp file and deletes the operation log.
 */
package com.briverex.ump.molsm;

import com.briverex.csmp.service.IComunicationService;
import com.ws.commons.utils.SpyedThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MOLSMProcThread extends SpyedThread {

	private MOLSMBuffer m_lsm_buffer;
	
	private MOLSMOperationLogger m_operation_logger;
	
	private String m_plugin_name;
	
	private IComunicationService m_handler = null;

	public MOLSMProcThread(IComunicationService handler,MOLSMBuffer buffer,String plugin_name) {
		this.m_handler = handler;
		this.m_plugin_name = plugin_name;
		this.setThreadName(m_plugin_name + "上行长短信合并线程");
		this.setThreadDesc("根据长短信协议将来自网关的长短信的各分条内容合并成一条长短信");
		m_lsm_buffer = buffer;
		m_operation_logger = MOLSMOperationLogger.getLogger(this.m_plugin_name);
	}

	public void run() {
		m_is_exited = false;
		while (!m_exit_flag) {
			List<MOLSM> list = null;
			// getReadyList builds a fresh list on each call. An interrupt during sleep leaves this
			// loop with the current list, which may be empty.
			while ((list = m_lsm_buffer.getReadyList()).size() == 0) {
				this.idle();
				try {
					sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
			this.busy();
			Iterator<MOLSM> it = list.iterator();
			MOLSM lsm = null;
			while (it.hasNext()) {
				lsm = it.next();
				sendMsg(lsm);
			}
		}
		m_is_exited = true;
	}

	/**
	 * With an empty buffer there is nothing to save, so the thread is marked exited and
	 * interrupted at once.
	 */
	protected void exitBlocking() {
		if(m_lsm_buffer.getSize()==0){
			this.m_is_exited = true;
			this.interrupt();
			return;
		}
		String parent_dir = System.getProperty("user.dir") + File.separator + "temp" + File.separator + this.m_plugin_name;
		String file_name = "lsm.dat";

		File f = new File(parent_dir);
		if(!f.exists())
			f.mkdirs();
		
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(parent_dir+File.separator+file_name));

			Map<String,MOLSM> allLsm = m_lsm_buffer.getAllCache();
			Iterator<MOLSM> it = allLsm.values().iterator();

			while (it.hasNext()) {
				// Writes each remaining group as one object into lsm.dat in the plugin's temp
				// folder.
				oos.writeObject(it.next());
			}
			MOLSMOperationLogger logger = MOLSMOperationLogger.getLogger(this.m_plugin_name);
			logger.deleteLogFile();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(oos!=null)
					oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.m_is_exited = true;
		this.interrupt();
	}

	public void sendMsg(MOLSM lsm) {
		// When called from run, an incomplete group can only be one past the ten-minute limit.
		// Each of its parts goes out alone with its (n/total) prefix.
		if (!lsm.isFull()) {
			Iterator<MOLSMItem> it = lsm.getItemList().iterator();
			MOLSMItem item = null;
			while (it.hasNext()) {
				item = it.next();
				Map<String,Object> message = item.getUMessage();
				message.put("dataType", "MO");
				message.put("eventType", "rcvData");
				m_handler.onEvent(message);
			}
		} else {
			Map<String,Object> message = lsm.getUMessage();
			message.put("dataType", "MO");
			message.put("eventType", "rcvData");
			m_handler.onEvent(message);
		}
		// Writes remove records for the group's parts, then drops the group so getReadyList no
		// longer returns it.
		m_operation_logger.remove(lsm);
		m_lsm_buffer.remove(lsm);
	}
}
