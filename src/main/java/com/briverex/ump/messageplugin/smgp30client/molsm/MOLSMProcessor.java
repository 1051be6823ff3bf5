/*
 * Reassembles incoming long SMS parts and restores them after a restart. put() encodes each
 * message's content by its coding value and reads the 6-byte long-message header for the id, total
 * count and index. It then strips that header and files the part under sender plus id in a
 * MOLSMBuffer, and records the receipt through the operation logger. start() must run first: it
 * rebuilds the buffer from a leftover operation log and the lsm.dat cache, then starts
 * MOLSMProcThread over the same buffer. stop() relies on start() having created that thread.
 */
package com.briverex.ump.messageplugin.smgp30client.molsm;

import com.briverex.csmp.service.IComunicationService;
import com.ws.log.LogUtils;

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
 * SMGP30Client 上行长短信处理器类
 */
public class MOLSMProcessor {
	/**
	 * Only handed on to the processing thread; put() never calls it.
	 */
	private IComunicationService m_handler      = null;
	private String       m_plugin_name;
    private MOLSMBuffer  m_lsm_buffer;
    private MOLSMProcThread  m_lsm_proc_thread;
    private MOLSMOperationLogger m_operation_logger;
    
    /**
     * The plugin name must be non-empty because it names the recovery directories and selects the
     * operation logger.
     */
    public MOLSMProcessor(IComunicationService handler, String plugin_name) {
    	if (plugin_name == null || plugin_name.isEmpty()) {
    		throw new RuntimeException(
    		    "SMGP30Client 上行长短信处理时的备份日志名称参数为空"
    		);
    	}
    	
    	m_handler      = handler;
    	m_plugin_name  = plugin_name;
    	m_lsm_buffer   = new MOLSMBuffer();
    	m_operation_logger = MOLSMOperationLogger.getLogger(m_plugin_name);
    }
    
    public void start() {
    	// Recovery runs before the thread exists, so restored parts are already in the buffer when
    	// the thread first reads it.
    	recovery();
    	
        m_lsm_proc_thread = new MOLSMProcThread(m_handler, m_lsm_buffer, m_plugin_name);
        m_lsm_proc_thread.start();
    }
    
    public void stop() {
    	m_lsm_proc_thread.exit();
    }
    
    public void put(Map<String, Object> message) {
        byte[] bytes = new byte[0];
        byte[] contentByte = null;
        String encoding = null;
        String message_coding = (String) message.get("msgCoding");
        // A missing or empty msgCoding means 0, and a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        int format = ((message_coding != null) && !message_coding.isEmpty())
            ? Integer.valueOf(message_coding).intValue()
            : 0;
        String msgContent = (String)message.get("msgContent");
        try {
        	// Codes 0 and 15 use GBK, and 8 uses UTF-16 big-endian without a byte order mark. Code
        	// 4 uses the platform default charset and leaves encoding null, so decoding below also
        	// uses the default.
        	switch (format) {
	        case 0:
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
	        case 15:
	        	bytes = msgContent.getBytes("GBK");
	        	encoding = "GBK";
	        	break;
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // 前 6 字节为长短信头: [3] 长短信标识, [4] 总条数, [5] 序号
        contentByte = new byte[bytes.length - 6];
        // For a 10-byte array, the 4 bytes from offset 6 onward become the content.
        System.arraycopy(bytes, 6, contentByte, 0, contentByte.length);
        MOLSMItem item = new MOLSMItem();
        try {
        	// Content is decoded with the same charset used to encode it, and on an unsupported
        	// charset the content stays unset.
        	if (encoding != null) item.setContent(new String(contentByte, encoding));
        	else item.setContent(new String(contentByte));
        } catch (UnsupportedEncodingException e) {
        	
        }
        // The header fields are signed Java bytes, so values above 127 become negative.
        item.setLsm_id(bytes[3]);
        item.setIndex(bytes[5]);
        item.setMsg_id((String)message.get("msgId"));
        item.setItemCount(bytes[4]);

        item.setReceiverAddress((String)message.get("tailNo"));
        item.setService_id((String)message.get("svcType"));
        item.setSrcTerminalId((String)message.get("mobile"));
        item.setMessageCoding(format);
        
        // Parts are grouped by sender and long-message id. The first part creates the MOLSM
        // carrying the count and routing fields, and later parts are added only if contains()
        // finds no equal item, which depends on MOLSMItem's equality.
        MOLSM lsm = m_lsm_buffer.getLsmById(item.getSrcTerminalId(), item.getLsm_id());
        if (lsm == null) {
        	lsm = new MOLSM();
        	lsm.setItemCount(item.getItemCount());
        	lsm.setLsm_id(item.getLsm_id());
        	lsm.addItem(item);
        	lsm.setSrcTerminalId((String)message.get("mobile"));
        	lsm.setService_id((String)message.get("svcType"));
        	lsm.setReceiverAddress((String)message.get("tailNo"));
        	m_lsm_buffer.put(lsm);
        } else {
        	if (!lsm.getItemList().contains(item)) lsm.addItem(item);
        }
        
        // Logging after buffering lets recovery replay this part if the process stops before it is
        // handled.
        m_operation_logger.receive(item);
    }
    
    private void recovery() {
    	String log_parent = new StringBuilder(String.valueOf(System.getProperty("user.dir")))
    		.append(File.separator).append("memory")
    		.append(File.separator).append(m_plugin_name).toString();
    	String cache_parent = new StringBuilder(String.valueOf(System.getProperty("user.dir")))
    		.append(File.separator).append("temp")
    		.append(File.separator).append(m_plugin_name).toString();
    	String logFileName = this.getLogFile();
    	String cacheFileName = "lsm.dat";
    	
    	/*
    	 * 操作日志恢复, 操作日志反映系统停止时消息的状态
    	 */
    	File operationLog = new File(
	    	new StringBuilder(log_parent).append(File.separator).append(logFileName).toString()
	    );
		// Replaying the log adds an item on each receive record and removes it on any other
		// record, so only items with no later non-receive record survive.
		if (operationLog.exists()) {
		    LogUtils.info("开始检查长短信合并操作轨迹文件...");
		    ObjectInputStream ois = null;
		    Set objSet = new HashSet();

		    try {
			    ois = new ObjectInputStream(new FileInputStream(operationLog));
			    Object obj = null;
			    // The loop normally ends when readObject throws EOFException at end of stream,
			    // which the empty catch absorbs while keeping the records read so far.
			    while ((obj = ois.readObject()) != null) {
			    	ImageObject imagObj = (ImageObject) obj;
			    	if (imagObj.getOperation() == ImageObject.OBJ_RECEIVE) {
			    		objSet.add(imagObj.getObject());
			    		continue;
			    	}
			    	objSet.remove(imagObj.getObject());
			    }

		    } catch (Exception e) {
		    	
		    } finally {
		    	if (ois != null) {
		    	    try {
		    	    	ois.close();
		    	    	// The log is deleted only if its stream was opened.
		    	    	operationLog.delete();
		    	    } catch (IOException e) {
		    		   	
		    		}
		    	}
		    }
		    
		    Iterator<MOLSMItem> it = objSet.iterator();
		    while (it.hasNext()) {
		        MOLSMItem item = it.next();
		        // Restored parts go back one at a time through the item overload of put.
		        m_lsm_buffer.put(item);
		    }
		    LogUtils.info(
                new StringBuilder("从上行长短信轨迹文件恢复长短信项 ")
		            .append(objSet.size()).append(" 条")
                    .toString()
            );
		} 
		
		/*
		 * 从缓存持久化文件恢复上行长短信
		 */
		LogUtils.info("开始检查缓存持久化文件...");
		File cacheFile = new File(
	    	new StringBuilder(cache_parent).append(File.separator).append(cacheFileName).toString()
	    );
		if (!cacheFile.exists()) {
			LogUtils.info("没有缓存持久化文件!!");
			// Without a cache file, only the log replay above applies.
			return;
		}
		
		Set objSet = new HashSet();
	    ObjectInputStream ois = null;
	    try {
	    	ois = new ObjectInputStream(new FileInputStream(cacheFile));
		    Object obj = null;
		    while ((obj = ois.readObject()) != null) {
		    	MOLSM item = (MOLSM)obj;
		    	objSet.add(item);
		    }
		    LogUtils.info(
                new StringBuilder("从缓存持久化文件恢复上行长短信 ")
	                .append(objSet.size()).append(" 条")
                    .toString()
            );
		} catch (Exception e) {
			
		} finally {
		    try {
		    	if (ois != null) ois.close(); 
		    	// The cache file is deleted even when reading it failed.
		    	cacheFile.delete();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
		
		Iterator<MOLSM> it = objSet.iterator();
	    while (it.hasNext()) {
	        MOLSM item = it.next();
	        m_lsm_buffer.put(item);
	    }
    }
    
    /**
     * Returns the alphabetically first file starting with "lsm" in memory/<plugin>, skipping the
     * logger's current file; for lsm_a and lsm_b it returns lsm_a. It returns null when the
     * directory or such files are absent.
     */
    private String getLogFile() {
		String parent = new StringBuilder(String.valueOf(System.getProperty("user.dir")))
			.append(File.separator).append("memory")
			.append(File.separator).append(m_plugin_name).toString();
		String namePreFix = "lsm";
		File pdir = new File(parent);
		if (!pdir.exists()) return null;

		String[] logFiles = pdir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// the live log of this run is not a leftover
				if (name.startsWith("lsm") && !name.equals(m_operation_logger.getFileName())) return true;
				return false;
			}
		});

		if (logFiles != null && logFiles.length > 0) {
			Arrays.sort(logFiles);
			return logFiles[0];
		}
		return null;
	}
}
