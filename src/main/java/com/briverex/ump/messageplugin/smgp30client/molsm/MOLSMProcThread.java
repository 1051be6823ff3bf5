/*
 * Runs a background loop that drains the long-message buffer. It polls for ready messages and
 * publishes each to the communication handler, either as one merged event or as separate per-part
 * events, then logs the removal and drops the message from the buffer. On shutdown with messages
 * still buffered, exitBlocking serializes them to a temp file and deletes the operation log.
 */
package com.briverex.ump.messageplugin.smgp30client.molsm;

import com.briverex.csmp.service.IComunicationService;
import com.ws.commons.utils.SpyedThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 上行长短信后台处理线程对象
 * </p>
 */
public class MOLSMProcThread extends SpyedThread {

    /**
     * 此线程处理的长短信缓冲
     */
    private MOLSMBuffer m_lsm_buffer;

    /**
     * 关联的日志操作器
     */
    private MOLSMOperationLogger m_operation_logger;

    /**
     * 所属插件名称
     */
    private String m_plugin_name;

    /**
     * 消息处理器
     */
    private IComunicationService m_handler = null;

    /**
     * 构造函数
     * 
     * @param handler
     *            消息处理器
     * @param buffer
     *            长短信缓冲
     * @param plugin_name
     *            所属插件名称
     */
    public MOLSMProcThread(IComunicationService handler, MOLSMBuffer buffer,
            String plugin_name) {
        m_handler = handler;
        m_plugin_name = plugin_name;

        this.setThreadName(m_plugin_name + "上行长短信合并线程");
        this.setThreadDesc("根据长短信协议将来自网关的长短信的各分条内容合并成一条长短信");
        this.m_lsm_buffer = buffer;
        // getLogger returns the shared per-plugin instance, so removals recorded here lower the
        // same pending count that receive raises.
        this.m_operation_logger = MOLSMOperationLogger.getLogger(m_plugin_name);
    }

    @Override
    public void run() {
        m_is_exited = false;
        for (;;) {
            if (this.m_exit_flag) {
                break;
            }
            List list = null;
            while (true) {
                // Polls every 10 ms while nothing is ready; an interrupt breaks out with an empty
                // list, the loop below sends nothing, and the exit flag is checked again.
                list = this.m_lsm_buffer.getReadyList();
                if (list.size() == 0) {
                    this.idle();
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                } else
                    break;
            }
            this.busy();
            for (Iterator it = list.iterator(); it.hasNext();) {
                MOLSM lsm = (MOLSM) it.next();
                // sendMsg removes each message after sending it, so the next scan does not return
                // it again.
                this.sendMsg(lsm);
            }
        }
        this.m_is_exited = true;
    }

    @Override
    protected void exitBlocking() {
        // With nothing to keep, the thread is only marked exited and interrupted out of its sleep.
        if (this.m_lsm_buffer.getSize() == 0) {
            this.m_is_exited = true;
            interrupt();
            return;
        }

        String parent_dir = System.getProperty("user.dir") + File.separator
                + "temp" + File.separator + this.m_plugin_name;
        String file_name = "lsm.dat";

        File f = new File(parent_dir);
        if (!f.exists())
            f.mkdirs();

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(parent_dir
                    + File.separator + file_name));
            // Writes each MOLSM as a separate object to user.dir/temp/<plugin>/lsm.dat,
            // overwriting any earlier file.
            Map<String, MOLSM> allLsm = this.m_lsm_buffer.getAllCache();
            Iterator<MOLSM> it = allLsm.values().iterator();
            while (it.hasNext()) {
                oos.writeObject(it.next());
            }
            // 完成长短息数据写入后，删除日志文件
            MOLSMOperationLogger logger = MOLSMOperationLogger
                    .getLogger(this.m_plugin_name);
            // Reached only if every object was written, since any exception jumps to the catch and
            // leaves the log file in place.
            logger.deleteLogFile();
        } catch (Exception e) {
        } finally {
            try {
                if (oos != null)
                    oos.close();
            } catch (IOException e) {
            }
        }
        this.m_is_exited = true;
        interrupt();
    }

    /**
     * 执行发送就绪的长短信到消息总线的操作
     * 
     * @param lsm
     *            就绪长短信
     */
    public void sendMsg(MOLSM lsm) {
        // From run, an incomplete message arrives only after the ten-minute timeout, and its parts
        // go out one by one in list order with the (i/n) prefix, since this path does not sort
        // them.
        if (!lsm.isFull()) {
            Iterator<MOLSMItem> it = lsm.getItemList().iterator();
            MOLSMItem item = null;
            while (it.hasNext()) {
                item = it.next();
                Map<String, Object> message = item.getUMessage();
                message.put("dataType", "MO");
                message.put("eventType", "rcvData");
                m_handler.onEvent(message);
            }
        } else {
            Map<String, Object> message = lsm.getUMessage();
            message.put("dataType", "MO");
            message.put("eventType", "rcvData");
            m_handler.onEvent(message);
        }
        /* 将长短信从缓冲中删除 */
        m_operation_logger.remove(lsm);
        // The remove records are written before the message leaves the buffer, from the same item
        // list that was just sent.
        m_lsm_buffer.remove(lsm);
    }

}
