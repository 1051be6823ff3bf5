/*
 * Runs handler calls on a fixed number of threads from Executors.newFixedThreadPool, whose task
 * queue is unbounded. Because of that, exec queues a new Processor on every call and never waits
 * for a free thread. A handler given to the constructor serves exec(param), while exec(param,
 * handler) supplies its own handler for each call.
 */
package com.bl.Concurrent;

import com.ws.log.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheThreadPool {

	final int max_count;

	IHandle handler = null;

	ExecutorService es;

	public CacheThreadPool(int max, IHandle iHandle) {
		max_count = max;
		handler = iHandle;
		es = Executors.newFixedThreadPool(max_count);

	}

	public CacheThreadPool(int max) {
		max_count = max;

		es = Executors.newFixedThreadPool(max_count);

	}

	public void exec(Object param, IHandle handler) throws InterruptedException {
		Processor processor = new Processor();
		processor.setHandler(handler, param);
		es.execute(processor);
	}

	/**
	 * Throws unless the constructor was given a handler.
	 */
	public void exec(Object param) throws InterruptedException {
		if (handler != null) {
			Processor processor = new Processor();
			processor.setHandler(handler, param);
			es.execute(processor);
		} else {
			throw new RuntimeException("FixThreadPool Handler is null");
		}
	}

	class Processor implements Runnable {

		Object param;
		IHandle handler;

		public void setHandler(IHandle handler, Object param) {
			this.handler = handler;
			this.param = param;
		}

		@Override
		public void run() {
			try {
				handler.run(param);
			} catch (Exception e) {
				// Handler exceptions are logged here, so the worker thread carries on with the
				// next task.
				LogUtils.warn(e);
			} finally {
				param = null;
				handler = null;
			}
		}
	}

	public void stop() {
		es.shutdown();
	}
}
