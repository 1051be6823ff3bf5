/*
 * Key-value storage whose put can also take an interval, given in milliseconds.
 */
package com.briverex.csmp.service;

public interface IMapAndExceedStorage<K, V> {
	void setDefaultInterval(long interval);//millisecond

	V put(K _key, V _value);

	V put(K _key, V _value, long interval);

	V get(K _key);

	V remove(K _key);

	boolean containsKey(K _key);
}
