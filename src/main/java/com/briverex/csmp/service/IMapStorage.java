/*
 * Generic key-value storage contract shaped like part of java.util.Map.
 */
package com.briverex.csmp.service;

public interface IMapStorage<K, V> {
	V put(K _key, V _value);

	V get(K _key);

	V remove(K _key);

	boolean containsKey(K _key);
}
