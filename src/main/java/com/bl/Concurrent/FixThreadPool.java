/*
 * Limits work in flight to max_count tasks by passing a fixed set of Processor objects through a
 * blocking deque. exec takes an idle Processor, and blocks the caller while all of them are busy.
 * It then fills the Processor with a handler and a parameter and submits it. When the task ends,
 * run puts the Processor back, which wakes one waiting caller. The nested IHandle here is a
 * separate type from the package-level IHandle.
 */
package com.bl.Concurrent;

import com.ws.log.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

public class FixThreadPool {

	final LinkedBlockingDeque<Processor> deque;

	final int max_count;

	IHandle handler = null;

	ExecutorService es;

	public FixThreadPool(int max, IHandle handler) {
		max_count = max;
		this.handler = handler;

		// The capacity equals the number of Processors created, so the returns in run never
		// overflow it.
		deque = new LinkedBlockingDeque<Processor>(max_count);

		es = Executors.newFixedThreadPool(max_count);
		for (int i = 0; i < max_count; i++) {
			deque.add(new Processor());
		}
	}

	public FixThreadPool(int max) {
		max_count = max;

		deque = new LinkedBlockingDeque<Processor>(max_count);

		es = Executors.newFixedThreadPool(max_count);
		for (int i = 0; i < max_count; i++) {
			deque.add(new Processor());
		}
	}

	public void exec(Object param, IHandle handler) throws InterruptedException {
		Processor processor = deque.take();
		processor.setHandler(handler, param);
		es.execute(processor);

	}

	public void exec(Object param) throws InterruptedException {
		if (handler != null) {
			Processor processor = deque.take();
			processor.setHandler(handler, param);
			es.execute(processor);
		} else {
			throw new RuntimeException("FixThreadPool Handler is null");
		}
	}

	public interface IHandle {
		public void run(Object param);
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
				LogUtils.warn(e);
			} finally {
				param = null;
				handler = null;
				deque.add(this);
			}
		}
	}

	public void stop() {
		es.shutdown();
	}
}
