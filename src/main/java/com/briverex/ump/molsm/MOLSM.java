/*
 * Collects the parts of one long message and joins them into a single outbound message map.
 * MOLSMBuffer creates it from the first arriving part, copying that part's count and addressing
 * fields. Later parts are added with addItem. isFull reports when the expected count is reached,
 * and getUMessage sorts the parts and concatenates their text.
 */
package com.briverex.ump.molsm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MOLSM implements Serializable {

	/**
	 * Set when the object is built; MOLSMBuffer compares it with the current time to release
	 * groups that never completed.
	 */
	private Date m_create_date = new Date();

	private int m_lsm_id;

	private int m_item_count;

	private String m_src_terminal_id;

	private String m_service_id;

	private String m_receiver_address;

	private String m_receiver;

	private List<MOLSMItem> m_item_list = new ArrayList<MOLSMItem>();

	/**
	 * Checks for an exact match, not at least: with a count of 3, a list of 3 parts returns true
	 * and a list of 4 returns false.
	 */
	public boolean isFull() {
		if (m_item_list.size() == m_item_count)
			return true;
		return false;
	}

	public void addItem(MOLSMItem item) {
		m_item_list.add(item);
	}

	public int getLsm_id() {
		return m_lsm_id;
	}

	public void setLsm_id(int lsm_id) {
		this.m_lsm_id = lsm_id;
	}

	public int getItemCount() {
		return m_item_count;
	}

	public void setItemCount(int itemCount) {
		this.m_item_count = itemCount;
	}

	public List<MOLSMItem> getItemList() {
		return m_item_list;
	}

	public void setItemList(List<MOLSMItem> itemList) {
		this.m_item_list = itemList;
	}

	public Date getCreateDate() {
		return m_create_date;
	}


	public String getSrcTerminalId() {
		return m_src_terminal_id;
	}

	public void setSrcTerminalId(String srcTerminalId) {
		this.m_src_terminal_id = srcTerminalId;
	}

	public String getService_id() {
		return m_service_id;
	}

	public void setService_id(String service_id) {
		this.m_service_id = service_id;
	}

	public String getReceiverAddress() {
		return m_receiver_address;
	}

	public void setReceiverAddress(String receiverAddress) {
		this.m_receiver_address = receiverAddress;
	}

	public String getReceiver() {
		return m_receiver;
	}

	public void setReceiver(String receiver) {
		this.m_receiver = receiver;
	}

	public Map<String, Object> getUMessage() {
		Map<String, Object> message = new HashMap<String, Object>();
		StringBuffer sbu = new StringBuffer();
		// Sorting by lsm id and then by index puts the parts in sequence, so part 1 supplies the
		// header fields and the text joins in order. The stored list itself is reordered.
		Collections.sort(m_item_list);
		MOLSMItem item = null;
		for (int i = 0; i < m_item_list.size(); i++) {
			item = m_item_list.get(i);
			if (i == 0) {
				String msgid = item.getMsg_id();
				message.put("msgId", String.valueOf(msgid));
				message.put("mobile", this.m_src_terminal_id);
				message.put("tailNo", this.getReceiverAddress());
				message.put("svcType", this.m_service_id);
				message.put("msgCoding", item.getMessageCoding());
			}
			sbu.append(item.getContent());
		}
		message.put("msgContent", sbu.toString());
		// Counts the parts actually held, e.g. "3" for three parts.
		message.put("feeCount", String.valueOf(m_item_list.size()));
		return message;
	}

	/**
	 * e.g. lsm id 7 with 3 parts gives 7*13+3*23 = 160.
	 */
	public int hashCode() {
		int hashCode = m_lsm_id * 13 + m_item_count * 23;
		return hashCode;
	}

	/**
	 * Compares lsm id and count through hashCode, and requires equal sender and receiver address.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof MOLSM))
			return false;
		MOLSM lsm = (MOLSM) obj;
		if((this.hashCode() == lsm.hashCode())&&(m_src_terminal_id.equals(lsm.getSrcTerminalId()))&&(m_receiver_address.equals(lsm.getReceiverAddress())))
			return true;
		else
			return false;		
	}
}
