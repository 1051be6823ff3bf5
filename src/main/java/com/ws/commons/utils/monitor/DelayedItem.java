package com.ws.commons.utils.monitor;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * An item of a DelayQueue, due at a System.nanoTime() value; psKey names the processor it
 * belongs to.
 */
public class DelayedItem<T> implements Delayed {

	private final T t;

	private final long triggerNanoTime;

	private String psKey;

	public DelayedItem(T t, long triggerNanoTime) {
		this.t = t;
		this.triggerNanoTime = triggerNanoTime;
	}

	public T getT() {
		return t;
	}

	public String getPsKey() {
		return psKey;
	}

	public void setPsKey(String psKey) {
		this.psKey = psKey;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Zero or negative once the trigger time has passed, which is when a DelayQueue releases
		// the item.
		return unit.convert(triggerNanoTime - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	@Override
	public int compareTo(Delayed o) {
		// Orders by remaining delay, so the head of the queue is the item due first.
		return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
	}
}
