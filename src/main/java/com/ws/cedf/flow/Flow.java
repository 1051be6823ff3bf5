package com.ws.cedf.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ws.cedf.event.Event;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.event.IEventQueue;
import com.ws.commons.utils.ReflectUtils;
import com.ws.log.LogUtils;

/**
 * A flow: Threads consumers take events from EventQueue (its sub-queue Field, if named) and run
 * the steps on each event's data, the first Step first, then the step that its Next entry names
 * for the job's result. A null result, a result with no Next entry, or a job that throws ends the
 * run.
 */
public class Flow {

	private static final String PARAM_EVENT_QUEUE = "EventQueue";
	private static final String PARAM_FIELD = "Field";
	private static final String PARAM_THREADS = "Threads";
	private static final String PARAM_STEP = "Step";
	private static final String PARAM_JOB_CLASS = "jobclass";
	private static final String PARAM_NEXT = "Next";

	/** Seconds a consumer waits for an event before it checks whether to stop. */
	private static final int TAKE_TIMEOUT = 1;

	private String m_id;

	private String m_queue;

	private String m_field;

	private int m_threads = 1;

	/** Steps by id, in document order. */
	private final Map<String, Step> m_steps = new LinkedHashMap<String, Step>();

	private final List<Thread> m_workers = new ArrayList<Thread>();

	private volatile boolean m_exit_flag = false;

	static class Step {
		String id;
		IJob job;
		Map<String, Object> next;
	}

	@SuppressWarnings("unchecked")
	public void init(Map<String, Object> config) {
		m_id = (String) config.get("id");
		m_queue = (String) config.get(PARAM_EVENT_QUEUE);
		m_field = (String) config.get(PARAM_FIELD);
		String threads = (String) config.get(PARAM_THREADS);
		if (threads != null && !threads.isEmpty()) {
			// A value that is not a number makes init throw NumberFormatException. 0 or less
			// starts no consumers.
			m_threads = Integer.parseInt(threads);
		}
		for (Object o : asList(config.get(PARAM_STEP))) {
			Map<String, Object> step_config = (Map<String, Object>) o;
			Step step = new Step();
			step.id = (String) step_config.get("id");
			try {
				// jobclass must name an IJob with a no-arg constructor.
				step.job = (IJob) ReflectUtils.newObject((String) step_config.get(PARAM_JOB_CLASS));
			} catch (Exception e) {
				throw new RuntimeException("Flow " + m_id + " step " + step.id + " job can't be created", e);
			}
			step.job.init(step_config);
			Object next = step_config.get(PARAM_NEXT);
			// A missing or non-map Next gives an empty map, so that step always ends the run.
			step.next = next instanceof Map ? (Map<String, Object>) next : new HashMap<String, Object>();
			// A repeated step id replaces the earlier job but keeps the first position in the
			// order.
			m_steps.put(step.id, step);
		}
		// run takes the first step without a check, so at least one step is required.
		if (m_steps.isEmpty()) {
			throw new RuntimeException("Flow " + m_id + " has no Step");
		}
	}

	public String getId() {
		return m_id;
	}

	public void start() {
		m_exit_flag = false;
		for (int i = 0; i < m_threads; i++) {
			Thread worker = new Thread(m_id + "-" + (m_field == null ? "" : m_field + "-") + i) {
				@Override
				public void run() {
					consume();
				}
			};
			// Daemon workers don't keep the JVM alive when stop is never called.
			worker.setDaemon(true);
			m_workers.add(worker);
			worker.start();
		}
		LogUtils.infoFormat("Flow {} started with {} threads on {} {}", m_id, m_threads, m_queue, m_field == null ? "" : m_field);
	}

	/**
	 * Tells the consumers to end after the event in hand; join waits for them.
	 */
	public void stop() {
		m_exit_flag = true;
	}

	public void join() {
		for (Thread worker : m_workers) {
			try {
				// Each worker gets TAKE_TIMEOUT + 5 = 6 s. One still busy after that keeps
				// running, but the list no longer holds it.
				worker.join((TAKE_TIMEOUT + 5) * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		m_workers.clear();
		LogUtils.infoFormat("Flow {} stopped", m_id);
	}

	private void consume() {
		// Looked up once per worker, so the queue must be registered in EventUtils before start.
		// Otherwise this throws and the worker ends.
		IEventQueue queue = EventUtils.getQueue(m_queue).getEventQueue(m_field);
		while (!m_exit_flag) {
			try {
				// The bounded wait lets the loop see m_exit_flag within about a second even when
				// no events come.
				Event event = queue.take(TAKE_TIMEOUT);
				if (event != null) {
					run(event.getData() == null ? new HashMap<String, Object>() : event.getData());
				}
			} catch (Throwable e) {
				// A failing take is retried after a 1 s pause. An interrupt during the pause ends
				// the worker.
				LogUtils.warn("Flow " + m_id + " take", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	/**
	 * Runs the steps on one event's data, the same map for every step.
	 */
	public void run(Map<String, Object> data) {
		// The entry step is the first in document order.
		Step step = m_steps.values().iterator().next();
		while (step != null) {
			String result;
			try {
				result = step.job.exec(data);
			} catch (Throwable e) {
				LogUtils.warn("Flow " + m_id + " step " + step.id + " failed, data " + data, e);
				return;
			}
			String next = result == null ? null : (String) step.next.get(result);
			LogUtils.debugFormat("Flow {} step {} result {} next {}", m_id, step.id, result, next);
			// A Next value naming no step ends the run. A Next pointing back to an earlier step
			// repeats it until some result has no entry.
			step = next == null ? null : m_steps.get(next);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Object> asList(Object o) {
		// A single Step element comes as a map and several as a list (see XmlUtils). Anything
		// else, null included, gives an empty list.
		if (o instanceof List) {
			return (List<Object>) o;
		}
		List<Object> list = new ArrayList<Object>();
		if (o instanceof Map) {
			list.add(o);
		}
		return list;
	}
}
