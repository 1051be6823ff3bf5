/*
 * Storage that add fills with values, returning a key for remove; intervals are in milliseconds.
 */
package com.briverex.csmp.service;

public interface IExceedStorage<T> {
	void setDefaultInterval(long interval);//millisecond

	void regHandler(IHandler<T> handler);

	String add(T value);//key

	String add(T value, long interval);//key

	boolean remove(String key, T value);
}
