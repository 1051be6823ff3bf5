package com.ws.cedf.event;

import java.util.Map;

/**
 * An event of a queue: its id, the sub-queue field it was added to and its data.
 */
public class Event {

	private String id;

	/**
	 * Null for an event added to the queue itself rather than to a sub-queue.
	 */
	private String field;

	/**
	 * May be null. Flow then runs the steps on an empty map.
	 */
	private Map<String, Object> data;

	public Event() {
	}

	public Event(String id, String field, Map<String, Object> data) {
		this.id = id;
		this.field = field;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
