/*
 * Carries one part of an uplink long message: its content, its index within the message, the
 * shared long-message id and part count, and the routing fields that are copied into a new MOLSM.
 * Items order by long-message id and then index, which lets a MOLSM sort its parts into reading
 * order. When a message is released before it is complete, each part is sent alone through
 * getUMessage, tagged with its position. Equality uses the index, the long-message id and the part
 * id.
 */
package com.briverex.ump.messageplugin.smgp30client.molsm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Description: 组成长短信的分条对象
 * </p>
 */
public class MOLSMItem implements Comparable, Serializable {

    /**
     * 在长短信实体中的条目索引
     */
    private int m_index;

    /**
     * 分条的唯一标识
     */
    private String m_msg_id;

    /**
     * 分条所属的长短信唯一标识
     */
    private int m_lsm_id;

    /**
     * 条目内容
     */
    private String m_content;

    /**
     * 长短信的总条目数
     */
    private int m_item_count;

    /**
     * 发送此条目的短信终端
     */
    private String m_src_terminal_id;

    /**
     * 业务类型
     */
    private String m_service_id;

    /**
     * 条目接收网关
     */
    private String m_receiver_address;

    /**
     * 接收此条目服务器
     */
    private String m_receiver;

    /**
     * 短信息内容编码
     */
    private int m_message_coding;

    /**
     * 这是一个实现接口<tt>Comparable</tt>所必须的方法，当其被对象名称_list调用【
     * <code>Collections.sort(_list)</code>】时对_list中的元素进行排序。 对象的比较规则：
     * <ol>
     * <li>首先以长短信的唯一标识来比较大小
     * <li>其次以条目索引大小来比较大小
     * </ol>
     */
    public int compareTo(Object obj) {
        // A null or non-item argument yields -1, placing this item first.
        if (obj == null)
            return -1;
        else if (!(obj instanceof MOLSMItem))
            return -1;
        else {
            MOLSMItem item = (MOLSMItem) obj;
            // The long-message id decides first, and only equal ids fall through to the index,
            // e.g. (id 5, index 3) sorts before (id 6, index 1).
            if (m_lsm_id < item.m_lsm_id)
                return -1;
            if (m_lsm_id > item.m_lsm_id)
                return 1;
            if (m_index == item.m_index)
                return 0;
            if (m_index < item.m_index)
                return -1;
            if (m_index > item.m_index)
                return 1;
            return 0;
        }
    }

    public Map<String, Object> getUMessage() {
        Map<String, Object> message = new HashMap<String, Object>();
        StringBuffer sbu = new StringBuffer();

        // Prefixes the position, e.g. index 2 of 3 with content "abc" gives "(2/3):abc", so parts
        // that are sent separately show where they belong.
        sbu.append("(" + m_index + "/" + m_item_count + "):");
        sbu.append(m_content);
        String msgid = this.getMsg_id();
        // A null id becomes the text "null" through String.valueOf.
        message.put("msgId", String.valueOf(msgid));
        message.put("mobile", m_src_terminal_id);
        message.put("tailNo", this.getReceiverAddress());
        message.put("svcType", m_service_id);
        message.put("msgCoding", String.valueOf(m_message_coding));
        // Unlike MOLSM.getUMessage, this adds no feeCount entry.
        message.put("msgContent", sbu.toString());
        return message;
    }

    /**
     * @return Returns the m_msg_id.
     */
    public String getMsg_id() {
        return m_msg_id;
    }

    /**
     * @param m_msg_id
     *            The m_msg_id to set.
     */
    public void setMsg_id(String m_msg_id) {
        this.m_msg_id = m_msg_id;
    }

    /**
     * 获取长短信的唯一标识
     * 
     * @return 长短信的唯一标识
     */
    public int getLsm_id() {
        return m_lsm_id;
    }

    /**
     * 设置长短信的唯一标识
     * 
     * @param lsmId
     *            长短信的唯一标识
     */
    public void setLsm_id(int lsmId) {
        m_lsm_id = lsmId;
    }

    /**
     * 获取此分条中的内容
     * 
     * @return 此分条中的内容
     */
    public String getContent() {
        return m_content;
    }

    /**
     * 设置此分条中的内容
     * 
     * @param content
     *            此分条中的内容
     */
    public void setContent(String content) {
        this.m_content = content;
    }

    /**
     * 获取此分条在长短信中的索引
     * 
     * @return 此分条在长短信中的索引
     */
    public int getIndex() {
        return m_index;
    }

    /**
     * 设置此分条在长短信中的索引
     * 
     * @param index
     *            此分条在长短信中的索引
     */
    public void setIndex(int index) {
        // compareTo, hashCode and the position prefix all use this value as given.
        this.m_index = index;
    }

    /**
     * 获取长短信的分条总数量
     * 
     * @return 长短信的分条总数量
     */
    public int getItemCount() {
        return m_item_count;
    }

    /**
     * 设置长短信的分条总数量
     * 
     * @param itemCount
     *            长短信的分条总数量
     */
    public void setItemCount(int itemCount) {
        // MOLSMBuffer copies this count from the first part it sees into the new MOLSM, and isFull
        // compares the size of the part list against it.
        this.m_item_count = itemCount;
    }

    /**
     * 获取此分条所属长短信的源终端
     * 
     * @return 此分条所属长短信的源终端
     */
    public String getSrcTerminalId() {
        return m_src_terminal_id;
    }

    /**
     * 设置此分条所属长短信的源终端
     * 
     * @param srcTerminalId
     *            此分条所属长短信的源终端
     */
    public void setSrcTerminalId(String srcTerminalId) {
        // Together with the long-message id, this decides which buffered MOLSM the part joins.
        this.m_src_terminal_id = srcTerminalId;
    }

    /**
     * @return Returns the service_id.
     */
    public String getService_id() {
        return m_service_id;
    }

    /**
     * @param service_id
     *            The service_id to set.
     */
    public void setService_id(String service_id) {
        this.m_service_id = service_id;
    }

    /**
     * 获取此分条所属长短信的接收网关
     * 
     * @return 此分条所属长短信的接收网关
     */
    public String getReceiverAddress() {
        return m_receiver_address;
    }

    /**
     * 设置长短信的接收网关
     * 
     * @param receiverAddress
     *            长短信的接收网关
     */
    public void setReceiverAddress(String receiverAddress) {
        this.m_receiver_address = receiverAddress;
    }

    /**
     * 获取接收长短信的服务器
     * 
     * @return 接收长短信的服务器
     */
    public String getReceiver() {
        return m_receiver;
    }

    /**
     * 设置此条目所属长短息的接收服务器
     * 
     * @param receiver
     *            此分条所属长短息的接收服务器
     */
    public void setReceiver(String receiver) {
        this.m_receiver = receiver;
    }

    /**
     * 设置短信息内容编码
     * 
     * @param coding
     *            短信息内容编码
     */
    public void setMessageCoding(int coding) {
        // For a merged message, MOLSM.getUMessage takes the coding from the lowest-indexed part
        // only.
        this.m_message_coding = coding;

    }

    /**
     * 获取短信息内容编码
     * 
     * @return 短信息内容编码
     */
    public int getMessageCoding() {
        return this.m_message_coding;
    }

    /**
     * 由条目索引和长短信标识计算哈希值
     */
    public int hashCode() {
        // Example: index 2 of long message 5 gives 2*13 + 5*17 = 26 + 85 = 111.
        return m_index * 13 + m_lsm_id * 17;
    }

    /**
     * 哈希值和分条标识都相同时视为同一分条
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof MOLSMItem))
            return false;
        MOLSMItem item = (MOLSMItem) obj;
        // Requires equal hash codes and the same part id, and the part id is read on this object,
        // so it must be set before equals is used.
        if (item.hashCode() == this.hashCode()
                && m_msg_id.equals(item.m_msg_id)) {
            return true;
        }
        return false;
    }
}
