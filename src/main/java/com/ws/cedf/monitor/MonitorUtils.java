/*
 * Passes monitor data to each registered ICollect in turn; a collector that throws is logged and
 * skipped, so the others still receive the data.
 */
package com.ws.cedf.monitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ws.log.LogUtils;

/**
 * Hands monitor data to the node's collectors; does nothing without one.
 */
public class MonitorUtils {

	/**
	 * Copy-on-write, so collect can iterate while collectors register or unregister without a
	 * ConcurrentModificationException.
	 */
	private static final List<ICollect> m_collects = new CopyOnWriteArrayList<ICollect>();

	public static void register(ICollect collect) {
		m_collects.add(collect);
	}

	public static void unregister(ICollect collect) {
		m_collects.remove(collect);
	}

	public static void collect(String type, Map<String, Object> data) {
		for (ICollect collect : m_collects) {
			try {
				collect.collect(type, data);
			} catch (Throwable e) {
				LogUtils.warn("MonitorUtils\tcollect\t" + type, e);
			}
		}
	}
}
