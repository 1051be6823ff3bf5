package com.bl.limit;

import java.util.Map;

public interface ISpeedLimit {

	/**
	 * Called once before checks.
	 */
	public void init(Map<String, Object> params);

	/**
	 * 检查是否超过速率
	 * 
	 * @param key
	 *            key
	 * @param cycle
	 *            周期
	 * @param count
	 *            最大次数
	 */
	public boolean checkSpeedLimit(String key, long cycle, long count);

	/**
	 * 如果没有达到，返回否则阻塞直到恢复
	 * 
	 * @param key
	 *            key
	 * @param cycle
	 *            周期
	 * @param count
	 *            最大次数
	 * @throws InterruptedException
	 */
	public void blockSpeedLimit(String key, long cycle, long count) throws InterruptedException;

}
