/*
 * Holds partly received long messages until they are complete or old enough to release.
 * put(MOLSMItem) finds or creates the group for a part's key. MOLSMProcThread polls getReadyList
 * and removes each group after sending it.
 */
package com.briverex.ump.molsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parts waiting for reassembly, keyed by sender and lsm id, so parts with the same lsm id from
 * different senders stay apart.
 */
public class MOLSMBuffer {

	/**
	 * The synchronized wrapper guards single calls only, so the walks over keySet hold its lock.
	 */
	private Map<String, MOLSM>	 m_lsm_map = Collections.synchronizedMap(new HashMap<String,MOLSM>());

	public MOLSMBuffer() {

	}

	/** Parts of one long message share the sender and the lsm id. */
	private static String key(String src_terminal_id, int lsm_id) {
		return src_terminal_id + "|" + lsm_id;
	}

	public MOLSM getLsmById(String src_terminal_id, int msg_id) {
		return m_lsm_map.get(key(src_terminal_id, msg_id));
	}

	public void put(MOLSM lsm) {
		m_lsm_map.put(key(lsm.getSrcTerminalId(), lsm.getLsm_id()), lsm);
	}

	/**
	 * Lookup, creation and add share one lock on the map. Without it, two threads could each
	 * create a group for the same key, and parts added to the replaced group would be lost.
	 */
	public void put(MOLSMItem item) {
		MOLSM lsm;
		String lsm_key = key(item.getSrcTerminalId(), item.getLsm_id());
		synchronized (m_lsm_map) {
			lsm = m_lsm_map.get(lsm_key);
			if (lsm == null) {
				lsm = new MOLSM();
				lsm.setItemCount(item.getItemCount());
				lsm.setLsm_id(item.getLsm_id());
				lsm.setReceiver(item.getReceiver());
				lsm.setReceiverAddress(item.getReceiverAddress());
				lsm.setService_id(item.getService_id());
				lsm.setSrcTerminalId(item.getSrcTerminalId());
				m_lsm_map.put(lsm_key, lsm);
			}
			lsm.addItem(item);
		}
	}

	public void remove(MOLSM lsm) {
		m_lsm_map.remove(key(lsm.getSrcTerminalId(), lsm.getLsm_id()));
	}

	/**
	 * Expects a key in the form built by key, e.g. sender A with lsm id 7 gives "A|7".
	 */
	public void remove(String key) {
		m_lsm_map.remove(key);
	}

	/**
	 * Returns the groups created at or before the given time, as a new list built under the lock.
	 */
	public List<MOLSM> getLsmBefore(Date date) {
		synchronized (m_lsm_map) {
			Iterator it = m_lsm_map.keySet().iterator();
			List<MOLSM> list = new ArrayList<MOLSM>();
			MOLSM lsm = null;
			while (it.hasNext()) {
				lsm = m_lsm_map.get(it.next());
				if (lsm.getCreateDate().getTime() <= date.getTime())
					list.add(lsm);
			}
			return list;
		}
	}

	public int getSize() {
		return this.m_lsm_map.size();
	}

	public void clear() {
		this.m_lsm_map.clear();
	}

	public List<MOLSM> getFullList() {
		synchronized (m_lsm_map) {
			Iterator it = m_lsm_map.keySet().iterator();
			List<MOLSM> list = new ArrayList<MOLSM>();
			MOLSM lsm = null;
			while (it.hasNext()) {
				lsm = m_lsm_map.get(it.next());
				if (lsm.isFull())
					list.add(lsm);
			}
			return list;
		}
	}

	public List<MOLSM> getReadyList() {
		List<MOLSM> list = new ArrayList<MOLSM>();
		MOLSM lsm = null;

		synchronized (m_lsm_map) {
			Set<String> keys = m_lsm_map.keySet();
			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				lsm = m_lsm_map.get(it.next());
				// A group is ready once all its parts are in, or once it is more than 600000 ms
				// (ten minutes) old. For example, a group created at 12:00:00 is ready after
				// 12:10:00 even with parts missing.
				if (lsm.isFull() || (lsm.getCreateDate().getTime() + 10 * 60 * 1000) < new Date().getTime())
					list.add(lsm);
			}
		}
		return list;
	}

	/**
	 * Returns the live synchronized map itself, so changes through it affect the buffer.
	 */
	public Map<String, MOLSM> getAllCache() {
		return this.m_lsm_map;
	}

}
