package com.ws.commons.utils;

import com.ws.log.LogUtils;

/**
 * A restartable worker: each start runs run() on a new thread. Subclasses loop until
 * m_exit_flag is set and set m_is_exited when they end; exit sets the flag, calls exitBlocking
 * to unblock the worker and waits for it to end.
 */
public class SpyedThread implements Runnable {

	protected volatile boolean m_exit_flag = false;

	protected volatile boolean m_is_exited = true;

	/**
	 * Read from other threads by getBusyDegree.
	 */
	private volatile boolean m_busy = false;

	private volatile Thread m_thread = null;

	private String m_thread_name = getClass().getSimpleName();

	private String m_thread_desc = "";

	public void setThreadName(String name) {
		m_thread_name = name;
	}

	public void setThreadDesc(String desc) {
		m_thread_desc = desc;
	}

	@Override
	public void run() {
	}

	public synchronized void start() {
		// The flags are reset before the thread starts, so an exit right after start waits for the
		// new worker.
		m_exit_flag = false;
		m_is_exited = false;
		m_thread = new Thread(this, m_thread_name);
		m_thread.setDaemon(true);
		m_thread.start();
	}

	public void interrupt() {
		Thread thread = m_thread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	protected void idle() {
		m_busy = false;
	}

	protected void busy() {
		m_busy = true;
	}

	/**
	 * 100 while working, 0 while idle.
	 */
	public int getBusyDegree() {
		return m_busy ? 100 : 0;
	}

	protected static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/**
	 * Called by exit after the exit flag is set; unblocks the worker by interrupting it.
	 */
	protected void exitBlocking() {
		interrupt();
	}

	public void exit() {
		exit(0);
	}

	/**
	 * Stops the worker and waits up to ms milliseconds (0: without limit) for it to end.
	 */
	public void exit(int ms) {
		m_exit_flag = true;
		try {
			exitBlocking();
		} catch (Exception e) {
			LogUtils.warn(m_thread_name + " exit", e);
		}
		Thread thread = m_thread;
		// With no worker, or when called from the worker itself, it returns at once, since a
		// thread can't wait for its own end.
		if (thread == null || thread == Thread.currentThread()) {
			return;
		}
		// With ms 0 the deadline is never checked, because of the ms <= 0 test below.
		long deadline = System.currentTimeMillis() + ms;
		// Waiting ends when the thread dies, m_is_exited is set, or time runs out. join(100)
		// rechecks every 100 ms.
		while (thread.isAlive() && !m_is_exited && (ms <= 0 || System.currentTimeMillis() < deadline)) {
			try {
				thread.join(100);
			} catch (InterruptedException e) {
				// Keeps the interrupt for the caller and stops waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
