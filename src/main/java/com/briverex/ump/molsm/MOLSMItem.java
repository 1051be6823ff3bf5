/*
 * Holds one received part of a long message: its index, the total count, the shared lsm id, a
 * message id, the text and the addressing fields. Parts sort by lsm id and then by index, which
 * MOLSM uses to order them before joining. getUMessage builds a standalone message for one part
 * when its group goes out incomplete.
 */
package com.briverex.ump.molsm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MOLSMItem implements Comparable, Serializable {

	private int m_index;

	private String m_msg_id;

	private int m_lsm_id;

	private String m_content;

	private int m_item_count;

	private String m_src_terminal_id;

	private String m_service_id;

	private String m_receiver_address;

	private String m_receiver;

	private int m_message_coding;

	/**
	 * A null or non-item argument gives -1. Otherwise lsm id decides first and index breaks ties.
	 * For example, (lsm 5, index 2) sorts before (lsm 5, index 3) and after (lsm 4, index 9).
	 */
	public int compareTo(Object obj) {
		if (obj == null)
			return -1;
		else if (!(obj instanceof MOLSMItem))
			return -1;
		MOLSMItem item = (MOLSMItem) obj;
		if (this.m_lsm_id < item.m_lsm_id)
			return -1;
		else if (this.m_lsm_id > item.m_lsm_id)
			return 1;
		else if (this.m_index == item.m_index)
			return 0;
		else if (this.m_index < item.m_index)
			return -1;
		else if (this.m_index > item.m_index)
			return 1;
		return 0;
	}

	public Map<String, Object> getUMessage() {
		Map<String, Object> message = new HashMap<String, Object>();
		StringBuffer sbu = new StringBuffer();
		// Prefixes the part's position out of the total, e.g. index 2 of 3 with content "abc"
		// gives "(2/3):abc".
		sbu.append("(" + this.m_index + "/" + this.m_item_count + "):");

		sbu.append(this.m_content);
		String msgid = this.getMsg_id();
		message.put("msgId", String.valueOf(msgid));
		message.put("mobile", this.m_src_terminal_id);
		message.put("tailNo", this.getReceiverAddress());
		message.put("svcType", this.m_service_id);
		message.put("msgCoding", this.m_message_coding);
		message.put("msgContent", sbu.toString());
		return message;
	}

	public String getMsg_id() {
		return m_msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.m_msg_id = msg_id;
	}

	public int getLsm_id() {
		return m_lsm_id;
	}

	public void setLsm_id(int lsm_id) {
		this.m_lsm_id = lsm_id;
	}

	public String getContent() {
		return m_content;
	}

	public void setContent(String content) {
		this.m_content = content;
	}

	public int getIndex() {
		return m_index;
	}

	public void setIndex(int index) {
		this.m_index = index;
	}

	public int getItemCount() {
		return m_item_count;
	}

	public void setItemCount(int itemCount) {
		this.m_item_count = itemCount;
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

	public void setMessageCoding(int coding) {
		this.m_message_coding = coding;
	}

	public int getMessageCoding() {
		return this.m_message_coding;
	}

	/**
	 * e.g. index 2 with lsm id 5 gives 2*13 + 5*17 = 111.
	 */
	public int hashCode() {
		return m_index * 13 + m_lsm_id * 17;
	}

	/**
	 * Items must first have the same hash, then equal message ids; this item's message id must not
	 * be null.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof MOLSMItem))
			return false;
		MOLSMItem item = (MOLSMItem) obj;
		if (item.hashCode() != this.hashCode())
			return false;
		if (this.m_msg_id.equals(item.m_msg_id))
			return true;
		else
			return false;
	}

}
