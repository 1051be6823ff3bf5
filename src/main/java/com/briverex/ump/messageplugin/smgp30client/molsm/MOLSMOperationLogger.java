/*
 * Writes a serialized record of uplink part arrivals and removals to a per-plugin image file, with
 * one logger per plugin name. getLogger creates and opens the logger on first use. receive writes
 * a receive record and counts the part as pending, and remove writes a remove record for each part
 * of a handled message and lowers the count. When nothing is pending and the file has been open
 * for over ten minutes, the next receive restarts the file empty.
 */
package com.briverex.ump.messageplugin.smgp30client.molsm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Description: 上行长短信操作日志
 * </p>
 */
public class MOLSMOperationLogger {

    /**
     * 日志文件名称
     */
    private String m_file_name;

    /**
     * 日志文件所在目录
     */
    private String m_base_dir;

    /**
     * 记录文件创建时间
     */
    private Date m_record_begin;

    /**
     * 日志文件的对象输出流
     */
    private ObjectOutputStream m_objstream;

    /**
     * 标记输出流是否已打开
     */
    private boolean m_output_open = false;

    /**
     * 已记录接收但尚未记录删除的分条数量
     */
    private int m_wait_num;

    /**
     * Static and keyed by plugin name, so each plugin gets a single file and stream.
     */
    private static Map<String, MOLSMOperationLogger> loggerMap = new HashMap<String, MOLSMOperationLogger>();

    private MOLSMOperationLogger() {
    }

    /**
     * 获取不同插件的操作日志的方法
     * 
     * @param pluginName
     *            插件名称
     * @return 该插件的操作日志
     */
    public static MOLSMOperationLogger getLogger(String pluginName) {
        MOLSMOperationLogger logger = loggerMap.get(pluginName);
        if (logger == null) {
            logger = new MOLSMOperationLogger();
            // Files go under user.dir/memory/<plugin>/ with the name lsm.<yyyyMMddHHmmss>.img,
            // stamped when the logger is first requested; the name stays fixed for the logger's
            // life, including after rotation.
            logger.m_base_dir = System.getProperty("user.dir")
                    + File.separator + "memory" + File.separator + pluginName;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String postFix = sdf.format(new Date()) + ".img";
            logger.m_file_name = "lsm." + postFix;
            logger.open();
            loggerMap.put(pluginName, logger);
        }
        return logger;
    }

    /**
     * 记录接收上行分条数据的操作
     * 
     * @param item
     *            接收到的分条
     */
    public void receive(MOLSMItem item) {
        // Rotation is checked before writing, so the new record lands in the fresh file.
        deleteFileIfNeed();
        if (!m_output_open)
            open();
        ImageObject imgObject = new ImageObject(ImageObject.OBJ_RECEIVE, item);
        try {
            synchronized (m_objstream) {
                m_objstream.writeObject(imgObject);
                // Incremented only after a successful write, so a failed write is ignored and
                // leaves the count unchanged.
                m_wait_num++;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * 记录删除上行分条数据的操作
     * 
     * @param lsm
     *            被删除的长短信
     */
    public void remove(MOLSM lsm) {
        if (!m_output_open)
            open();
        Iterator<MOLSMItem> it = lsm.getItemList().iterator();
        MOLSMItem item = null;
        synchronized (m_objstream) {
            while (it.hasNext()) {
                item = it.next();
                ImageObject imgObject = new ImageObject(
                        ImageObject.OBJ_REMOVE, item);
                try {
                    m_objstream.writeObject(imgObject);
                    // One decrement per part written, so a message of 3 parts lowers the count by
                    // 3, balancing its three receive records.
                    m_wait_num--;
                } catch (IOException e) {
                }
            }
        }
    }

    private void open() {
        File baseDirectory = new File(m_base_dir);
        if (!baseDirectory.exists()) {
            baseDirectory.mkdirs();
        }
        try {
            // FileOutputStream truncates an existing file of the same name, and ObjectOutputStream
            // writes its stream header at once.
            this.m_objstream = new ObjectOutputStream(new FileOutputStream(
                    m_base_dir + File.separator + m_file_name));
            // Resets the ten-minute clock that deleteFileIfNeed measures from.
            this.m_record_begin = new Date();
            this.m_output_open = true;
        } catch (Exception e) {
        }
    }

    public void close() {
        if (this.m_objstream != null) {
            try {
                this.m_objstream.close();
                this.m_objstream = null;
                this.m_output_open = false;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * 没有待处理分条且文件已记录超过10分钟时，删除并重建日志文件
     */
    private synchronized void deleteFileIfNeed() {
        if (this.m_objstream == null) {
            this.open();
            return;
        }
        Date now = new Date();
        // Example: with m_wait_num at 0 and the file opened at T, a receive after T + 600000 ms
        // rotates the file, while any pending part keeps it growing.
        if (m_wait_num == 0
                && (m_record_begin.getTime() + 10 * 60 * 1000) < now.getTime()) {
            this.close();
            File f = new File(this.m_base_dir + File.separator
                    + this.m_file_name);
            f.delete();
            this.open();
        }
    }

    public void deleteLogFile() {
        this.close();
        File f = new File(this.m_base_dir + File.separator + this.m_file_name);
        f.delete();
    }

    public String getFileName() {
        return m_file_name;
    }
}
