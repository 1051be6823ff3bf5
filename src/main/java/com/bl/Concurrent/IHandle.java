/*
 * Callback that receives the parameter of each task run by CacheThreadPool.
 */
package com.bl.Concurrent;

public interface IHandle {

	public void run(Object param);

}
