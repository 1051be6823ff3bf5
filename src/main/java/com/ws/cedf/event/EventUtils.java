package com.ws.cedf.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static access to the node's event queues by their configured id.
 */
public class EventUtils {

	private static final Map<String, IEventQueueTemplate> m_queues = new ConcurrentHashMap<String, IEventQueueTemplate>();

	public static void register(String id, IEventQueueTemplate queue) {
		// Registering again under the same id replaces the earlier queue.
		m_queues.put(id, queue);
	}

	public static void unregister(String id) {
		m_queues.remove(id);
	}

	public static IEventQueueTemplate getQueue(String queue) {
		IEventQueueTemplate template = m_queues.get(queue);
		// An unknown id throws rather than returning null.
		if (template == null) {
			throw new RuntimeException("no event queue " + queue);
		}
		return template;
	}

	/**
	 * Adds the data as an event with the id to the queue itself.
	 */
	public static void add(String queue, String id, Map<String, Object> data) {
		add(queue, null, id, data);
	}

	/**
	 * Adds the data as an event with the id to the sub-queue field of the queue.
	 */
	public static void add(String queue, String field, String id, Map<String, Object> data) {
		getQueue(queue).add(field, new Event(id, field, data));
	}

	/**
	 * The next event of the sub-queue field, or null at once when it is empty.
	 */
	public static Event poll(String queue, String field) {
		// A null field means the queue itself, as in the three-argument add.
		return getQueue(queue).getEventQueue(field).poll();
	}

	/**
	 * One sub-queue field made of two ids.
	 */
	public static String getFieldString(String first, String second) {
		// Example: "a" and "b" give "a_b". Ids that contain "_" can collide, as "a_b","c" and
		// "a","b_c" do.
		return first + "_" + second;
	}
}
