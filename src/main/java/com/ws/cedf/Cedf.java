/*
 * Boots one node from a bootstrap XML: logging, config client and collectors first, then the
 * queues, services, command channel and flows of the process-unit file. Each started object is
 * kept in order with its id, so stop can unwind them in reverse and unregister each under the same
 * id. Flows naming a Unit are kept unstarted as templates; handle starts, resizes or stops copies
 * of them per instance id. handle and stop share the m_units lock, so no adjustment runs while the
 * node shuts down.
 */
package com.ws.cedf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ws.cedf.command.CedfCommand;
import com.ws.cedf.command.ICommandChannel;
import com.ws.cedf.command.ICommandHandler;
import com.ws.cedf.command.RedisCommandChannel;

import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.event.IEventQueueTemplate;
import com.ws.cedf.flow.Flow;
import com.ws.cedf.monitor.ICollect;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.cedf.service.IService;
import com.ws.cedf.service.ServiceUtils;
import com.ws.commons.utils.ReflectUtils;
import com.ws.commons.utils.XmlUtils;
import com.ws.log.ILog;
import com.ws.log.LogUtils;

/**
 * A node: reads its bootstrap file, sets up logging, config and collectors, then creates, inits
 * and starts the event queues, services and flows of its process-unit file. A flow with a Unit
 * attribute is a template, started by the "pu adjust" commands of the command channel.
 */
public class Cedf implements ICommandHandler {

	private static final String PARAM_CONFIG_CLIENT = "ConfigClient";
	private static final String PARAM_LOG = "Log";
	private static final String PARAM_COLLECT = "Collect";
	private static final String PARAM_PROCESS_UNIT = "ProcessUnit";
	private static final String PARAM_COMMAND_CHANNEL = "CommandChannel";
	private static final String PARAM_UNIT = "Unit";
	private static final String PARAM_CLASS = "class";

	private final List<ICollect> m_collects = new ArrayList<ICollect>();

	/**
	 * m_queue_ids and m_queues, like m_service_ids and m_services, are parallel lists filled at
	 * the same index.
	 */
	private final List<String> m_queue_ids = new ArrayList<String>();

	private final List<IEventQueueTemplate> m_queues = new ArrayList<IEventQueueTemplate>();

	private final List<String> m_service_ids = new ArrayList<String>();

	private final List<IService> m_services = new ArrayList<IService>();

	private final List<Flow> m_flows = new ArrayList<Flow>();

	/** Template flows by their Unit. */
	private final Map<String, List<Map<String, Object>>> m_templates = new LinkedHashMap<String, List<Map<String, Object>>>();

	/** Running instances of the templates by instance id, with their thread count. */
	private final Map<String, List<Flow>> m_units = new LinkedHashMap<String, List<Flow>>();

	/**
	 * Count text of each running instance, keyed like m_units; compared as text so a repeated
	 * adjust is skipped.
	 */
	private final Map<String, String> m_unit_counts = new LinkedHashMap<String, String>();

	/**
	 * Set by stop under the m_units lock; handle checks it under the same lock and refuses work
	 * once it is true.
	 */
	private volatile boolean m_stopped = false;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("usage: Cedf <bootstrap file, e.g. conf/cedf.xml>");
			System.exit(1);
		}
		final Cedf node = start(args[0]);
		Runtime.getRuntime().addShutdownHook(new Thread("Cedf-shutdown") {
			@Override
			public void run() {
				node.stop();
			}
		});
		System.out.println("Node " + ConfigUtils.getCluster() + "/" + ConfigUtils.getId() + " started from " + args[0]);
		// the workers are daemons: the node runs until the JVM is stopped
		Thread.currentThread().join();
	}

	/**
	 * Starts a node from its bootstrap file.
	 */
	@SuppressWarnings("unchecked")
	public static Cedf start(String bootstrap_path) throws Exception {
		Map<String, Object> bootstrap = (Map<String, Object>) XmlUtils.XML2MAP(bootstrap_path).get("Cedf");
		Cedf node = new Cedf();
		Map<String, Object> log_config = (Map<String, Object>) bootstrap.get(PARAM_LOG);
		if (log_config != null) {
			LogUtils.init((ILog) newObject(log_config), log_config);
		}
		// A missing ConfigClient section makes ConfigUtils.init throw a RuntimeException, ending
		// start before any collector or service exists.
		ConfigUtils.init((Map<String, Object>) bootstrap.get(PARAM_CONFIG_CLIENT));
		for (Object o : Flow.asList(bootstrap.get(PARAM_COLLECT))) {
			ICollect collect = (ICollect) newObject((Map<String, Object>) o);
			collect.init((Map<String, Object>) o);
			collect.start();
			MonitorUtils.register(collect);
			node.m_collects.add(collect);
		}
		node.startProcessUnit((String) bootstrap.get(PARAM_PROCESS_UNIT), (Map<String, Object>) bootstrap.get(PARAM_COMMAND_CHANNEL));
		return node;
	}

	@SuppressWarnings("unchecked")
	private void startProcessUnit(String path, Map<String, Object> channel_config) throws Exception {
		Map<String, Object> unit = (Map<String, Object>) XmlUtils.XML2MAP(path).get("ProcessUnitConfig");
		// Queues are started and registered by id before any service is created, so every queue is
		// registered when services init and start.
		for (Object o : section(unit, "EventConfig", "EventQueue")) {
			Map<String, Object> config = (Map<String, Object>) o;
			IEventQueueTemplate queue = (IEventQueueTemplate) newObject(config);
			queue.init(config);
			queue.start();
			EventUtils.register((String) config.get("id"), queue);
			m_queue_ids.add((String) config.get("id"));
			m_queues.add(queue);
		}
		// Services are all inited and registered before the loop below starts them in file order,
		// so each start runs with every service already registered.
		for (Object o : section(unit, "ServiceConfig", "Service")) {
			Map<String, Object> config = (Map<String, Object>) o;
			IService service = (IService) newObject(config);
			service.init(config);
			ServiceUtils.register((String) config.get("id"), service);
			m_service_ids.add((String) config.get("id"));
			m_services.add(service);
		}
		for (int i = 0; i < m_services.size(); i++) {
			m_services.get(i).start();
			LogUtils.infoFormat("Service {} started", m_service_ids.get(i));
		}
		// The channel comes up after the services and before the flows; its only handler is this
		// node, passed through the config map under CommandHandlers, which
		// RedisCommandChannel.init reads.
		if (channel_config != null) {
			List<ICommandHandler> handlers = new ArrayList<ICommandHandler>();
			handlers.add(this);
			channel_config.put(RedisCommandChannel.PARAM_COMMAND_HANDLERS, handlers);
			ICommandChannel channel = (ICommandChannel) newObject(channel_config);
			channel.init(channel_config);
			channel.subscribe();
		}
		// Flows with a Unit are grouped under it in file order and left unstarted; the rest are
		// inited and started at once.
		for (Object o : section(unit, "FlowConfig", "Flow")) {
			Map<String, Object> config = (Map<String, Object>) o;
			String unit_name = (String) config.get(PARAM_UNIT);
			if (unit_name != null) {
				if (!m_templates.containsKey(unit_name)) {
					m_templates.put(unit_name, new ArrayList<Map<String, Object>>());
				}
				m_templates.get(unit_name).add(config);
				continue;
			}
			Flow flow = new Flow();
			flow.init(config);
			flow.start();
			m_flows.add(flow);
		}
	}

	/**
	 * Stops flows, services, queues and collectors, in the reverse order of their start.
	 */
	public void stop() {
		// Instance flows are appended after the static ones, so after the reverse the newest
		// instances stop first and the static flows last.
		List<Flow> flows = new ArrayList<Flow>(m_flows);
		synchronized (m_units) {
			// With m_stopped set and m_units cleared under the lock, no adjust can start instances
			// afterwards, and one already in progress finishes first.
			m_stopped = true;
			for (List<Flow> unit_flows : m_units.values()) {
				flows.addAll(unit_flows);
			}
			m_units.clear();
		}
		Collections.reverse(flows);
		// Every flow is told to stop before any is joined, so they wind down together rather than
		// one after another.
		for (Flow flow : flows) {
			flow.stop();
		}
		for (Flow flow : flows) {
			flow.join();
		}
		// A failing service stop is only logged, so the remaining services still stop and each one
		// is unregistered.
		for (int i = m_services.size() - 1; i >= 0; i--) {
			try {
				m_services.get(i).stop();
			} catch (Exception e) {
				LogUtils.warn("Service " + m_service_ids.get(i) + " stop", e);
			}
			ServiceUtils.unregister(m_service_ids.get(i));
		}
		for (int i = m_queues.size() - 1; i >= 0; i--) {
			m_queues.get(i).stop();
			EventUtils.unregister(m_queue_ids.get(i));
		}
		for (int i = m_collects.size() - 1; i >= 0; i--) {
			m_collects.get(i).stop();
			MonitorUtils.unregister(m_collects.get(i));
		}
		LogUtils.info("Node stopped");
	}

	@Override
	public String getCommand() {
		return "pu";
	}

	/**
	 * "adjust" with params category, id and count runs count consumer threads of each flow whose
	 * Unit is category, as instance id, each ${name} of the template replaced by the param name;
	 * count 0 stops the instance.
	 */
	@Override
	public boolean handle(CedfCommand command) {
		Map<String, Object> params = command.getParams();
		if (!"adjust".equalsIgnoreCase(command.getAction()) || params == null) {
			return false;
		}
		String category = (String) params.get("category");
		String id = (String) params.get("id");
		// String.valueOf makes a JSON number and a string alike, e.g. 4 and "4" both give "4".
		String count = String.valueOf(params.get("count"));
		synchronized (m_units) {
			// Ignored when stopping, when the category has no templates, or when the instance
			// already runs with this count, e.g. a second "4" for an id at "4".
			if (m_stopped || !m_templates.containsKey(category) || count.equals(m_unit_counts.get(id))) {
				return false;
			}
			// A new count restarts the instance: old flows are stopped and joined one by one,
			// still holding the lock, before new ones are built.
			List<Flow> running = m_units.remove(id);
			m_unit_counts.remove(id);
			for (int i = 0; running != null && i < running.size(); i++) {
				running.get(i).stop();
				running.get(i).join();
			}
			// A count of 0 or less only stops, and returns true even when no such instance ran.
			if (Integer.parseInt(count) <= 0) {
				if (running != null) {
					LogUtils.infoFormat("Unit {} {} stopped", category, id);
				}
				return true;
			}
			List<Flow> flows = new ArrayList<Flow>();
			for (Map<String, Object> template : m_templates.get(category)) {
				// Each template flow gets its own substituted copy, with Threads set to count over
				// any Threads the template had.
				Map<String, Object> config = substitute(template, params);
				config.put("Threads", count);
				Flow flow = new Flow();
				flow.init(config);
				flow.start();
				flows.add(flow);
			}
			m_units.put(id, flows);
			m_unit_counts.put(id, count);
			LogUtils.infoFormat("Unit {} {} started with {} threads", category, id, count);
			return true;
		}
	}

	/**
	 * A copy of the template with each ${name} in its strings replaced by params' name.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T substitute(T template, Map<String, Object> params) {
		// Maps and lists are rebuilt as new LinkedHashMaps and ArrayLists, so the stored template
		// stays unchanged; values of other types are returned as they are.
		if (template instanceof String) {
			String value = (String) template;
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// Every param is tried, count included, e.g. with id a7, "q_${id}" becomes "q_a7";
				// a placeholder with no matching param stays as written.
				value = value.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
			}
			return (T) value;
		}
		if (template instanceof Map) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) template).entrySet()) {
				copy.put(entry.getKey(), substitute(entry.getValue(), params));
			}
			return (T) copy;
		}
		if (template instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object item : (List<Object>) template) {
				copy.add(substitute(item, params));
			}
			return (T) copy;
		}
		return template;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> section(Map<String, Object> unit, String section, String item) {
		Object config = unit.get(section);
		return Flow.asList(config instanceof Map ? ((Map<String, Object>) config).get(item) : null);
	}

	private static Object newObject(Map<String, Object> config) throws Exception {
		return ReflectUtils.newObject((String) config.get(PARAM_CLASS));
	}
}
