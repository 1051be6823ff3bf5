/*
 * Callback that takes one value and returns a boolean.
 */
package com.briverex.csmp.service;

public interface IHandler<V> {
	boolean handle(V value);
}
