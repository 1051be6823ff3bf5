/*
 * Collects the parts of one uplink long message and turns them into a single outgoing map. Parts
 * arrive one at a time through addItem, and isFull compares how many have arrived with the
 * declared part count. getUMessage sorts the parts and joins their text. The creation time is set
 * when the object is built, so the buffer can release messages that stay incomplete, and identity
 * rests on the message id, part count, sender and receiving gateway.
 */
package com.briverex.ump.messageplugin.smgp30client.molsm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 上行的长短信实体对象，由多个<code>MOLSMItem</code>分条对象组成
 * </p>
 */
public class MOLSM implements Serializable {

    /**
     * 对象的创建时间
     */
    private Date m_create_date = new Date();

    /**
     * 长短信唯一标识
     */
    private int m_lsm_id;

    /**
     * 长短信的分条总数
     */
    private int m_item_count;

    /**
     * 发送此长短信的短信终端
     */
    private String m_src_terminal_id;

    /**
     * 业务类型
     */
    private String m_service_id;

    /**
     * 长短信接收网关
     */
    private String m_receiver_address;

    /**
     * 接收此长短信的服务器
     */
    private String m_receiver;

    /**
     * 分条信息列表
     */
    private List<MOLSMItem> m_item_list = new ArrayList<MOLSMItem>();

    /**
     * 检测当前的长短信是否为完整的长短信。判断方法：列表中的元素数量等于m_item_count
     * 
     * @return true:完整 false:不完整
     */
    public boolean isFull() {
        // Counts list entries, not distinct indexes, and addItem adds repeats, so with a count of
        // 3 the parts 1, 1, 2 already read as full, while a further arrival pushes the size past
        // the count so it no longer matches.
        if (m_item_list.size() == m_item_count)
            return true;
        else
            return false;
    }

    /**
     * 添加一个分条元素
     * 
     * @param item
     *            长短信的分条
     */
    public void addItem(MOLSMItem item) {
        m_item_list.add(item);
    }

    /**
     * 获取长短信标识
     * 
     * @return 长短信标识
     */
    public int getLsm_id() {
        return m_lsm_id;
    }

    /**
     * 设置长短信标识
     * 
     * @param lsm_id
     *            长短信标识
     */
    public void setLsm_id(int lsm_id) {
        this.m_lsm_id = lsm_id;
    }

    /**
     * 获取长短信分条数量
     * 
     * @return 长短信分条数量
     */
    public int getItemCount() {
        return m_item_count;
    }

    /**
     * 设置长短信的分条数量
     * 
     * @param itemCount
     *            长短信的分条数量
     */
    public void setItemCount(int itemCount) {
        this.m_item_count = itemCount;
    }

    /**
     * 获取分条列表
     * 
     * @return 分条列表
     */
    public List<MOLSMItem> getItemList() {
        return m_item_list;
    }

    /**
     * 设置分条列表
     * 
     * @param itemList
     *            分条列表
     */
    public void setItemList(List<MOLSMItem> itemList) {
        // Replaces the list reference itself, so isFull and getUMessage then work on the given
        // list.
        this.m_item_list = itemList;
    }

    /**
     * 获取当前对象的创建时间
     * 
     * @return 创建时间
     */
    public Date getCreateDate() {
        return m_create_date;
    }

    /**
     * 获取长短信源终端
     * 
     * @return 长短信源终端
     */
    public String getSrcTerminalId() {
        return m_src_terminal_id;
    }

    /**
     * 设置长短息源终端
     * 
     * @param srcTerminalId
     *            长短信源终端
     */
    public void setSrcTerminalId(String srcTerminalId) {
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
     * 获取长短信接收网关
     * 
     * @return 长短信接收网关
     */
    public String getReceiverAddress() {
        return m_receiver_address;
    }

    /**
     * 设置长短信接收网关
     * 
     * @param receiverAddress
     *            长短信接收网关
     */
    public void setReceiverAddress(String receiverAddress) {
        this.m_receiver_address = receiverAddress;
    }

    /**
     * 获取接收此长短信的服务器
     * 
     * @return 接收此长短信的服务器
     */
    public String getReceiver() {
        return m_receiver;
    }

    /**
     * 设置接收此长短信的服务器
     * 
     * @param receiver
     *            接收此长短信的服务器
     */
    public void setReceiver(String receiver) {
        this.m_receiver = receiver;
    }

    /**
     * 生成用于发布到消息中间件的消息
     * 
     * @return 发布到消息中间件的消息
     */
    public Map<String, Object> getUMessage() {
        Map<String, Object> message = new HashMap<String, Object>();
        StringBuffer sbu = new StringBuffer();
        // Sorts the stored list in place by long-message id and then part index, so the text joins
        // in part order and the first element is the lowest index.
        Collections.sort(m_item_list);
        MOLSMItem item = null;
        for (int i = 0; i < m_item_list.size(); i++) {
            item = m_item_list.get(i);
            // Only the lowest-indexed part supplies the id, coding and address fields, and an
            // empty list leaves these keys out entirely.
            if (i == 0) {
                String msgid = item.getMsg_id();
                // String.valueOf turns a null id into the text "null" rather than a null value.
                message.put("msgId", String.valueOf(msgid));
                message.put("mobile", m_src_terminal_id);
                message.put("tailNo", this.getReceiverAddress());
                message.put("svcType", m_service_id);
                message
                        .put("msgCoding", String.valueOf(item
                                .getMessageCoding()));
            }
            sbu.append(item.getContent());
        }
        message.put("msgContent", sbu.toString());
        // Stored as an Integer, unlike the string values above, and equal to the number of parts
        // joined, e.g. 3 for a message split into three.
        message.put("feeCount", m_item_list.size());
        return message;
    }

    /**
     * 由长短信标识和分条总数计算哈希值
     */
    public int hashCode() {
        // Example: id 5 with 3 parts gives 5*13 + 3*23 = 65 + 69 = 134.
        int hashCode = this.m_lsm_id * 13 + this.m_item_count * 23;
        return hashCode;
    }

    /**
     * 哈希值、源终端和接收网关都相同时视为同一条长短信
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof MOLSM))
            return false;
        MOLSM lsm = (MOLSM) obj;
        // The sender and gateway are read on this object, so both must be set before equals is
        // called.
        if (hashCode() == lsm.hashCode()
                && m_src_terminal_id.equals(lsm.getSrcTerminalId())
                && m_receiver_address.equals(lsm.getReceiverAddress()))
            return true;
        return false;
    }
}
