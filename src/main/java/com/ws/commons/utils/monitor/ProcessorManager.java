/*
 * Routes monitoring events to processors that count or record them in Redis, and runs the
 * background threads that push those counts out. A lazily created singleton loads configuration,
 * then maps each event type to its processor list (psMap) and each processor name to its processor
 * (currentPsMap). All cache-based processors share one DelayQueue. One thread calls flush every
 * second so they write buffered data through a single borrowed Jedis connection. Another thread
 * drains the queue and hands each expired item to the processor named by its key; stop() sets the
 * exit flag and interrupts that thread, and the next getInstance builds a fresh manager.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.JedisCommands;

public class ProcessorManager {
	private static ProcessorManager pm = null;
	/**
	 * Maps an event type to the processors fed by that event, and an event can have more than one,
	 * e.g. USER_STATUS feeds a status processor and an alert processor. Left empty when the config
	 * is empty and set to null when loading fails.
	 */
	private Map<String, List<IProcessor>> psMap = null;
	/**
	 * Maps a processor name to its processor, and is used only to route expired DelayedItems back
	 * by their psKey, so each registered name must be unique across all event types.
	 */
	private Map<String, IProcessor> currentPsMap = null;
	private long defaultFlushInterval = 5000;
	/**
	 * Defaults used when the Interval config omits a value: flush every 5000 ms, aggregate keys
	 * over 3600 * 1000 = 3,600,000 ms, and 3600 * 72 = 259,200 passed as the Redis expire time.
	 */
	private long defaultKeyInterval = 3600 * 1000;
	private int defaultExpireInterval = 3600 * 72;
	private JedisUtil jdsUtil;
	/**
	 * Shared by every cache processor built below; they put items in it and checkQueueThread takes
	 * each one once its delay is up.
	 */
	private DelayQueue<DelayedItem<AtomicLongMap<String>>> delayedKeyQueue;
	/**
	 * Static so stop() can reach the flag of the current manager; the constructor replaces it with
	 * a new flag each time it builds the threads.
	 */
	private static AtomicBoolean m_exit_flag = new AtomicBoolean(false);
	/**
	 * Kept so stop() can interrupt it out of its blocking take().
	 */
	private static Thread checkQueueThread = null;

	private ProcessorManager() {
		psMap = new HashMap<String, List<IProcessor>>();
		currentPsMap = new HashMap<String, IProcessor>();
		try {
			Map<String, Object> config = ConfigLoader.loadConfig();
			// An empty or missing config leaves both maps empty and starts no threads, so flush()
			// returns at once.
			if (config != null && config.size() > 0) {
				initManager(config);
			} else {
				return;
			}
		} catch (Exception e) {
			// Any failure while loading or parsing config, including a bad number in Interval,
			// leaves the maps null and no threads running.
			psMap = null;
			currentPsMap = null;
			LogUtils.debugFormat("{}, {}", ProcessorManager.class
					.getSimpleName(), "init", e);
			return;
		}
		// Created only after config succeeded, and before the processors, which all receive this
		// same queue.
		delayedKeyQueue = new DelayQueue<DelayedItem<AtomicLongMap<String>>>();
		// 1 signal
		psMap.put("MESSAGE_SUBMIT_MS",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_SUBMIT_MS")
				.add(new CounterProcessor("MESSAGE_SUBMIT_MS",
						"gwSvcId", defaultFlushInterval, // flush msgCnt
						// interval
						defaultKeyInterval, // aggregation interval
						defaultExpireInterval, // redis expire time
						true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_SUBMIT_MS").get(0)
				.getName(), psMap.get("MESSAGE_SUBMIT_MS").get(0));
		// 2
		psMap.put("MESSAGE_SUBMIT_SM",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_SUBMIT_SM")
				.add(new CounterProcessor("MESSAGE_SUBMIT_SM",
						"gwSvcId", defaultFlushInterval, defaultKeyInterval,
						defaultExpireInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_SUBMIT_SM").get(0)
				.getName(), psMap.get("MESSAGE_SUBMIT_SM").get(0));
		// 3 answer
		psMap.put("MESSAGE_ANSWER_MS",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_ANSWER_MS")
				.add(new CounterProcessor("MESSAGE_ANSWER_MS",
						"gwSvcId", defaultFlushInterval, defaultKeyInterval,
						defaultExpireInterval, true, delayedKeyQueue));
		// Two processors hang off this event. Each alert processor has its own name, so that
		// currentPsMap routes its expired cache back to it.
		psMap.get("MESSAGE_ANSWER_MS").add(
				new SubmitAlertProcessor("ALERT_LOG_SUBMIT", "gwSvcId",
						defaultFlushInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_ANSWER_MS").get(0)
				.getName(), psMap.get("MESSAGE_ANSWER_MS").get(0));
		currentPsMap.put(psMap.get("MESSAGE_ANSWER_MS").get(1)
				.getName(), psMap.get("MESSAGE_ANSWER_MS").get(1));
		// 4 answer
		psMap.put("MESSAGE_ANSWER_SM",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_ANSWER_SM")
				.add(new CounterProcessor("MESSAGE_ANSWER_SM",
						"gwSvcId", defaultFlushInterval, defaultKeyInterval,
						defaultExpireInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_ANSWER_SM").get(0)
				.getName(), psMap.get("MESSAGE_ANSWER_SM").get(0));
		// 5
		psMap.put("MESSAGE_REPORT_MS",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_REPORT_MS")
				.add(new CounterProcessor("MESSAGE_REPORT_MS",
						"gwSvcId", defaultFlushInterval, defaultKeyInterval,
						defaultExpireInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_REPORT_MS").get(0)
				.getName(), psMap.get("MESSAGE_REPORT_MS").get(0));
		// 6
		psMap.put("MESSAGE_REPORT_SM",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_REPORT_SM")
				.add(new CounterProcessor("MESSAGE_REPORT_SM",
						"gwSvcId", defaultFlushInterval, defaultKeyInterval,
						defaultExpireInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_REPORT_SM").get(0)
				.getName(), psMap.get("MESSAGE_REPORT_SM").get(0));
		// 7
		psMap.put("MESSAGE_REPORTSEND",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_REPORTSEND")
				.add(new CounterProcessor("MESSAGE_REPORTSEND",
						"userId", defaultFlushInterval, defaultKeyInterval,
						defaultExpireInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_REPORTSEND").get(0)
				.getName(), psMap.get("MESSAGE_REPORTSEND").get(0));
		// 8
		psMap.put("MESSAGE_REPORTANSWER",
				new ArrayList<IProcessor>());
		psMap.get("MESSAGE_REPORTANSWER")
				.add(new CounterProcessor("MESSAGE_REPORTANSWER",
						"userId", defaultFlushInterval, defaultKeyInterval,
						defaultExpireInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("MESSAGE_REPORTANSWER").get(0)
				.getName(), psMap.get("MESSAGE_REPORTANSWER")
				.get(0));
		// 8.1
		psMap.put("INFO_ACCESS_SERVICE_ID_SET",
				new ArrayList<IProcessor>());
		// jdsUtil was set by initManager above; this processor writes to Redis on each event
		// rather than buffering.
		psMap.get("INFO_ACCESS_SERVICE_ID_SET").add(
				new ServiceInfoProcessor(
						"INFO_ACCESS_SERVICE_ID_SET", "accSvcId",
						true, jdsUtil));
		currentPsMap.put(psMap.get("INFO_ACCESS_SERVICE_ID_SET")
				.get(0).getName(), psMap.get(
				"INFO_ACCESS_SERVICE_ID_SET").get(0));
		// 8.2
		psMap.put("INFO_GATEWAY_SERVICE_ID_SET",
				new ArrayList<IProcessor>());
		psMap.get("INFO_GATEWAY_SERVICE_ID_SET").add(
				new ServiceInfoProcessor(
						"INFO_GATEWAY_SERVICE_ID_SET", "gwSvcId",
						true, jdsUtil));
		currentPsMap.put(psMap.get("INFO_GATEWAY_SERVICE_ID_SET")
				.get(0).getName(), psMap.get(
				"INFO_GATEWAY_SERVICE_ID_SET").get(0));
		// 10
		psMap.put("USER_STATUS", new ArrayList<IProcessor>());
		// Both processors see every USER_STATUS event; the alert one counts only those that report
		// a disconnect.
		psMap.get("USER_STATUS").add(
				new UserStatusProcessor("USER_STATUS", "userId",
						defaultFlushInterval, true, delayedKeyQueue));
		psMap.get("USER_STATUS").add(
				new UserAlertProcessor("ALERT_LOG_USER", "userId",
						defaultFlushInterval, true, delayedKeyQueue));
		currentPsMap.put(psMap.get("USER_STATUS").get(0).getName(),
				psMap.get("USER_STATUS").get(0));
		currentPsMap.put(psMap.get("USER_STATUS").get(1).getName(),
				psMap.get("USER_STATUS").get(1));
		// 11
		psMap.put("USER_REQUEST", new ArrayList<IProcessor>());
		psMap.get("USER_REQUEST").add(
				new UserRequestProcessor("USER_REQUEST", "userId",
						defaultFlushInterval, true, delayedKeyQueue));
		currentPsMap.put(
				psMap.get("USER_REQUEST").get(0).getName(),
				psMap.get("USER_REQUEST").get(0));
		// 12
		psMap.put("GATEWAY_STATUS", new ArrayList<IProcessor>());
		// Registered under the distinct names GATEWAY_STATUS and ALERT_LOG so expired items for
		// each are routed separately.
		psMap.get("GATEWAY_STATUS").add(
				new GatewayStatusProcessor("GATEWAY_STATUS",
						"ServiceId", defaultFlushInterval, true,
						delayedKeyQueue));
		psMap.get("GATEWAY_STATUS").add(
				new GatewayAlertProcessor("ALERT_LOG",
						"ServiceId", defaultFlushInterval, true,
						delayedKeyQueue));
		currentPsMap.put(psMap.get("GATEWAY_STATUS").get(0)
				.getName(), psMap.get("GATEWAY_STATUS").get(0));
		currentPsMap.put(psMap.get("GATEWAY_STATUS").get(1)
				.getName(), psMap.get("GATEWAY_STATUS").get(1));
		// 13
		psMap.put("CACHE_MESSAGE_WAITING_ANSWER",
				new ArrayList<IProcessor>());
		// Reads the "action" field of each event: add raises and remove lowers a Redis counter
		// directly, so nothing is buffered or flushed for it.
		psMap.get("CACHE_MESSAGE_WAITING_ANSWER").add(
				new RedisCounterProcessor(
						"CACHE_MESSAGE_WAITING_ANSWER", "action",
						true, jdsUtil));
		currentPsMap.put(psMap.get(
				"CACHE_MESSAGE_WAITING_ANSWER").get(0).getName(),
				psMap.get("CACHE_MESSAGE_WAITING_ANSWER").get(0));
		// 14
		psMap.put("CACHE_MESSAGE_WAITING_REPORT",
				new ArrayList<IProcessor>());
		psMap.get("CACHE_MESSAGE_WAITING_REPORT").add(
				new RedisCounterProcessor(
						"CACHE_MESSAGE_WAITING_REPORT", "action",
						true, jdsUtil));
		currentPsMap.put(psMap.get(
				"CACHE_MESSAGE_WAITING_REPORT").get(0).getName(),
				psMap.get("CACHE_MESSAGE_WAITING_REPORT").get(0));
		// the threads watch this manager's own flag: after stop() a node started again in the
		// same JVM gets a new manager
		final AtomicBoolean exit_flag = m_exit_flag = new AtomicBoolean(false);
		// flush info thread
		Thread flusThread = new Thread() {
			// Calls flush every second until the exit flag is set; an interrupted sleep just
			// rechecks the flag.
			public void run() {
				while (true && !exit_flag.get()) {
					flush();
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						continue;
					}
				}
				// One last flush after exit so data buffered since the previous pass still reaches
				// Redis.
				flush();
			}// end run
		};// end new
		flusThread.start();
		// Each call to checkExpiredDelayedKeyQueue blocks in take() until interrupted, so this
		// loop rechecks the flag only after stop() interrupts it.
		checkQueueThread = new Thread() {
			public void run() {
				while (true && !exit_flag.get()) {
					checkExpiredDelayedKeyQueue();
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						continue;
					}
				}
			}// end run
		};// end new
		checkQueueThread.start();
	}

	/**
	 * Sets the flag before interrupting, so the queue thread, once woken from take(), sees the
	 * flag and leaves instead of blocking again. The flush thread is not interrupted; it leaves
	 * after its current sleep and does a final flush. Clearing pm makes the next getInstance build
	 * a new manager.
	 */
	public static synchronized boolean stop() {
		m_exit_flag.set(true);
		pm = null;
		if (checkQueueThread != null) {
			checkQueueThread.interrupt();
		}
		return true;
	}

	/**
	 * Synchronized with stop(), so a manager is built at most once between stops; the whole
	 * constructor, config loading included, runs inside the lock.
	 */
	public static synchronized ProcessorManager getInstance() {
		if (pm == null) {
			pm = new ProcessorManager();
		}
		return pm;
	}

	/**
	 * cpType must be a type registered in psMap; every processor in its list gets the new switch
	 * value, whatever its name.
	 */
	public void setProcessorSwitchOn(String cpType, boolean switchOn) {
		@SuppressWarnings("rawtypes")
		List tmpList = getProcessorByType(cpType);
		@SuppressWarnings("unchecked")
		Iterator<IProcessor> tmpIt = tmpList.iterator();
		while (tmpIt.hasNext()) {
			IProcessor processor = (IProcessor) tmpIt.next();
			if (processor.getName().equalsIgnoreCase(cpType)) {
				processor.setSwtichOn(switchOn);
			}
			processor.setSwtichOn(switchOn);
		}
	}

	/**
	 * Returns the live list held in psMap, or null for an unknown type.
	 */
	public List<IProcessor> getProcessorByType(String cpType) {
		return psMap.get(cpType);
	}

	/**
	 * Borrows one Jedis connection for the whole pass, hands it to each cache processor in turn,
	 * then returns it.
	 */
	public void flush() {
		if (psMap == null || psMap.size() <= 0) {
			return;
		}
		JedisCommands jc = jdsUtil.getJedis();
		for (Map.Entry<String, List<IProcessor>> entry : psMap.entrySet()) {
			if (entry.getValue().size() == 0) {
				continue;
			}
			Iterator<IProcessor> it = entry.getValue().iterator();
			while (it.hasNext()) {
				IProcessor processor = it.next();
				if (processor == null) {
					continue;
				}
				// Only AbstractCacheProcessor subclasses are flushed; the Redis counter and
				// service-info processors write on each event, so they are skipped.
				if (!(processor instanceof AbstractCacheProcessor)) {
					continue;
				}
				processor.flush(jc);
			}
		}
		jdsUtil.returnResource(jc);
	}

	/**
	 * Picks the JedisUtil by StorageName and overrides the interval defaults from the Interval
	 * map, whose values are strings. Must run before any processor is built, since they receive
	 * these values. A missing Interval map or an unparsable value throws, which the constructor
	 * catches.
	 */
	private void initManager(Map<String, Object> config) {
		@SuppressWarnings("unchecked")
		Map<String, Object> storageConf = (Map<String, Object>) config
				.get("Storage");
		jdsUtil = JedisUtilManager.getJedisUtilInstance((String) config
				.get("StorageName"));
		@SuppressWarnings("unchecked")
		Map<String, String> intervalConf = (Map<String, String>) config
				.get("Interval");
		// Example: an Interval map of {flush: "2000"} gives defaultFlushInterval 2000 and leaves
		// the other two at their defaults.
		defaultFlushInterval = intervalConf.get("flush") == null ? defaultFlushInterval
				: Long.valueOf(intervalConf.get("flush"));
		defaultKeyInterval = intervalConf.get("storageKey") == null ? defaultKeyInterval
				: Long.valueOf(intervalConf.get("storageKey"));
		defaultExpireInterval = intervalConf.get("expireKey") == null ? defaultExpireInterval
				: Integer.valueOf(intervalConf.get("expireKey"));
	}

	/**
	 * Runs until interrupted: take() blocks until an item's delay is up, then the item goes to the
	 * processor whose name equals its psKey. Items with no psKey or an unknown name are dropped.
	 */
	private void checkExpiredDelayedKeyQueue() {
		try {
			while (true) {
				DelayedItem<AtomicLongMap<String>> delayedItem = delayedKeyQueue
						.take();
				if (delayedItem != null && delayedItem.getPsKey() != null
						&& currentPsMap.get(delayedItem.getPsKey()) != null) {
					currentPsMap.get(delayedItem.getPsKey())
							.checkExpiredCacheMap(delayedItem);
				}
			}
		} catch (InterruptedException e) {
			return;
		}
	}
}
