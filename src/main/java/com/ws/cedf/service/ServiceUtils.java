package com.ws.cedf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node's services by their configured id.
 */
public class ServiceUtils {

	private static final Map<String, Object> m_services = new ConcurrentHashMap<String, Object>();

	public static void register(String id, Object service) {
		m_services.put(id, service);
	}

	public static void unregister(String id) {
		m_services.remove(id);
	}

	/**
	 * The service registered under id, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getService(String id) {
		// A null id is answered here because ConcurrentHashMap.get throws on a null key. The cast
		// is unchecked, so a wrong type fails at the caller.
		return id == null ? null : (T) m_services.get(id);
	}
}
