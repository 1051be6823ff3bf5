/*
 * Limits calls per key within this process by keeping a sliding log of timestamps, so a key allows
 * count calls within any cycle milliseconds. checkWaitingTime either records an allowed call and
 * returns 0, or returns the milliseconds until the oldest entry leaves the window. The check and
 * block methods are built on it. Each key gets its own lock, which is created once under the
 * shared lock.
 */
package com.briverex.csmp.commons;

import com.bl.limit.ISpeedLimit;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SingleSpeedLimiter implements ISpeedLimit {

	private final Map<String, LinkedList<Long>> m_occur_time_map = new ConcurrentHashMap<>();


	private final Map<String, ReadWriteLock> m_occur_lock_map = new ConcurrentHashMap<>();

	/**
	 * Guards only the creation of the per-key lists and locks.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();


	@Override
	public void init(Map<String, Object> params) {

	}


	@Override
	public boolean checkSpeedLimit(String key, long cycle, long count) {

		if(checkWaitingTime(key,cycle,count) > 0 ) return  true;

		return  false;
	}

	@Override
	public void blockSpeedLimit(String key, long cycle, long count) throws InterruptedException {
		long ret;
		while((ret = checkWaitingTime(key,cycle,count)) > 0) {
			Thread.sleep(ret);
		}
	}


	public long checkWaitingTime(String key,long cycle,long count){
		LinkedList<Long> list = m_occur_time_map.get(key);

		if(list == null) {
			lock.writeLock().lock();

			try {
				if ((list = m_occur_time_map.get(key)) == null) {
					list = new LinkedList<>();
					// the lock must be visible before the list, readers skip the global lock once the list exists
					m_occur_lock_map.put(key,new ReentrantReadWriteLock());
					m_occur_time_map.put(key, list);
				}

			} catch (Exception e) {
				throw  new RuntimeException(e);
			}finally {
				lock.writeLock().unlock();
			}
		}

		ReadWriteLock k_lock = m_occur_lock_map.get(key);

		k_lock.writeLock().lock();
		try {

			int size = list.size();

			if(size < count) {
				list.addLast(System.currentTimeMillis());
				return 0;
			}

			long first = list.getFirst();

			long now = System.currentTimeMillis();

			// Example: count 4, cycle 5000 and an oldest entry 1200 ms old give a wait of 3800 ms.
			long diff = now - first;

			if(diff < cycle) {
				return cycle - diff;
			}

			// The window is full but the oldest call has aged out, so this call replaces it and
			// the list stays at count entries.
			list.removeFirst();
			list.addLast(now);

			return 0;

		}finally {
			k_lock.writeLock().unlock();
		}
	}


	/**
	 * Two threads share a counter and call blockSpeedLimit until the counter reaches 1000, limited
	 * to four calls per five seconds.
	 */
	public static void main(String[] args) throws  Exception {

		SingleSpeedLimiter ssl = new SingleSpeedLimiter();

		int t_count = 2;

		int count = 1000;

		AtomicInteger cc = new AtomicInteger(0);

		for(int i= 0 ;i < t_count;++i) {
			Thread temp = new Thread(new Runnable() {
				@Override
				public void run() {

					while(cc.incrementAndGet() < 1000) {
						try {
							ssl.blockSpeedLimit("test", 5000, 4);
							System.out.println(System.currentTimeMillis());

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			temp.start();
		}

	}


}
