/*
 * Holds partly assembled uplink long messages, keyed by sender and long-message id, until they are
 * ready to leave. Parts enter through put(MOLSMItem), which creates the holding MOLSM on the first
 * part and appends the later ones. Readers then scan for messages that are full or older than ten
 * minutes and remove them once they are handled. The map is wrapped for synchronization, and every
 * multi-step read or scan locks on the map itself.
 */
package com.briverex.ump.messageplugin.smgp30client.molsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 上行长短信缓冲
 * </p>
 */
public class MOLSMBuffer {

    /**
     * 此缓冲的实际存储介质，使用发送号码和id来标识<code>MOLSM</code>
     */
    private Map<String, MOLSM> m_lsm_map;

    /**
     * The synchronized wrapper guards single calls only, so a lookup followed by an insert, and
     * any iteration, still needs the explicit locks taken below.
     */
    public MOLSMBuffer() {
        m_lsm_map = Collections
                .synchronizedMap(new HashMap<String, MOLSM>());
    }

    /** Parts of one long message share the sender and the lsm id. */
    private static String key(String src_terminal_id, int lsm_id) {
        // Example: sender "A" with id 7 gives "A|7", so the same id from two senders lands under
        // separate keys.
        return src_terminal_id + "|" + lsm_id;
    }

    /**
     * 根据长短信的id号获取存储在此缓冲的中的长短信
     * 
     * @param src_terminal_id
     *            发送号码
     * @param msg_id
     *            长短信唯一标识
     * @return 如果此id存在则返回对应的<code>MOLSM</code>，否则返回null
     */
    public MOLSM getLsmById(String src_terminal_id, int msg_id) {
        return m_lsm_map.get(key(src_terminal_id, msg_id));
    }

    /**
     * 增加一条长短信到缓冲区
     * 
     * @param lsm
     *            <code>MOLSM</code>
     */
    public void put(MOLSM lsm) {
        // Replaces any message already stored under the same key.
        m_lsm_map.put(key(lsm.getSrcTerminalId(), lsm.getLsm_id()), lsm);
    }

    /**
     * 将分条的内容添加到长短信中
     * 
     * @param item
     *            <code>MOLSMItem</code>
     */
    public void put(MOLSMItem item) {
        String lsm_key = key(item.getSrcTerminalId(), item.getLsm_id());
        // The lock is held across get and put so two first parts of a new message arriving
        // together cannot each create their own MOLSM and lose one.
        synchronized (m_lsm_map) {
            MOLSM lsm = m_lsm_map.get(lsm_key);
            if (lsm == null) {
                lsm = new MOLSM();
                lsm.setItemCount(item.getItemCount());
                lsm.setLsm_id(item.getLsm_id());
                lsm.setReceiver(item.getReceiver());
                lsm.setReceiverAddress(item.getReceiverAddress());
                lsm.setService_id(item.getService_id());
                lsm.setSrcTerminalId(item.getSrcTerminalId());
                // The key is the sender and the long-message id, so only parts of one sender that
                // share an id gather in one MOLSM.
                m_lsm_map.put(lsm_key, lsm);
            }
            lsm.addItem(item);
        }
    }

    /**
     * 将一条长短信从缓冲中移除
     * 
     * @param lsm
     *            <code>MOLSM</code>
     */
    public void remove(MOLSM lsm) {
        m_lsm_map.remove(key(lsm.getSrcTerminalId(), lsm.getLsm_id()));
    }

    /**
     * 通过键值将长短信从缓冲中移除
     * 
     * @param key
     *            键值
     */
    public void remove(String key) {
        // The key must have the sender|id form built by key, or nothing is removed.
        m_lsm_map.remove(key);
    }

    /**
     * 获取所有在指定时间之前创建的长短信
     * 
     * @param date
     *            时间点
     * @return 所有在指定时间之前创建的长短信
     */
    public List<MOLSM> getLsmBefore(Date date) {
        synchronized (m_lsm_map) {
            Iterator<String> it = m_lsm_map.keySet().iterator();
            List<MOLSM> list = new ArrayList<MOLSM>();
            MOLSM lsm = null;
            while (it.hasNext()) {
                lsm = m_lsm_map.get(it.next());
                // Inclusive, so a message created exactly at the given time is returned.
                if (lsm.getCreateDate().getTime() <= date.getTime()) {
                    list.add(lsm);
                }
            }
            return list;
        }
    }

    /**
     * 获取当前缓冲中的长短信数量
     * 
     * @return 当前缓冲中的长短信数量
     */
    public int getSize() {
        return m_lsm_map.size();
    }

    /**
     * 清除此缓冲中的所有元素
     */
    public void clear() {
        m_lsm_map.clear();
    }

    /**
     * 获取此缓冲中的所有完整长短信
     * 
     * @return 此缓冲中的所有完整长短信
     */
    public List<MOLSM> getFullList() {
        synchronized (m_lsm_map) {
            Iterator it = m_lsm_map.keySet().iterator();
            List<MOLSM> list = new ArrayList<MOLSM>();
            MOLSM lsm = null;
            while (it.hasNext()) {
                lsm = m_lsm_map.get(it.next());
                if (lsm.isFull()) {
                    list.add(lsm);
                }
            }
            return list;
        }
    }

    /**
     * 获取缓冲中的就绪长短信，此就绪包括两种类型：
     * <ol>
     * <li>分条完整（即isFull()返回true）的长短信。
     * <li>从建立长短信对象到当前的时间差大于10分钟的长短信。
     * </ol>
     * 
     * @return 缓冲中的就绪长短信
     */
    public List<MOLSM> getReadyList() {
        List<MOLSM> list = new ArrayList<MOLSM>();
        MOLSM lsm = null;
        synchronized (m_lsm_map) {
            Iterator<String> it = m_lsm_map.keySet().iterator();
            while (it.hasNext()) {
                lsm = m_lsm_map.get(it.next());
                // Ten minutes is 10*60*1000 = 600000 ms, so a message created at time T is
                // returned by any check after T + 600000 even with parts missing, while a full one
                // is returned at once.
                if (lsm.isFull()
                        || ((lsm.getCreateDate().getTime() + 10 * 60 * 1000) < (new Date())
                                .getTime())) {
                    list.add(lsm);
                }
            }
            return list;
        }
    }

    public Map<String, MOLSM> getAllCache() {
        // Returns the live synchronized map, not a copy, so removals through it change the buffer,
        // and callers iterating it must lock on the map as the scans here do.
        return m_lsm_map;
    }
}
