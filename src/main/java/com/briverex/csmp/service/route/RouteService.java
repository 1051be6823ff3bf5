/*
 * Routes a message to a list of results by trying the configured rules in order, and keeps those
 * rules up to date while running. init reads the Storage and Route config and builds the rules.
 * start launches a daemon thread that reloads the rules every five minutes and subscribes to
 * RouteChannel so that a published message triggers a reload. Every reload builds a complete new
 * rule list and swaps it in as a single reference, so route always works on one consistent list.
 */
package com.briverex.csmp.service.route;

import com.alibaba.fastjson.JSON;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.service.IService;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.JedisPubSub;

public class RouteService implements IService {

    public static final String ROUTE_CHANNEL_NAME = "RouteChannel";
    /**
     * Volatile so route calls on other threads see a newly swapped list; the list is only ever
     * replaced, never edited in place.
     */
    private volatile List<RouteRule> m_rule_list = new ArrayList<RouteRule>();
    private String m_router_config_name;

    private static final String PARAM_ROUTER_CONFIG_NAME = "RouterConfigName";
    private static final String RULE = "Rule";
    private static final String CONDITIONS = "Conditions";
    private static final String ACTION = "action";
    private static final String RESULT = "Result";

    JedisUtil m_jedis_util = null;

    @SuppressWarnings({"unchecked"})
    @Override
    public void init(Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            throw new RuntimeException("RouteService config is null");
        }
        m_router_config_name = (String) config.get(PARAM_ROUTER_CONFIG_NAME);
        if (m_router_config_name == null || m_router_config_name.isEmpty()) {
            throw new RuntimeException("RouteService <RouterConfigName> config is null");
        }

        // The Storage entry named in config must exist before its JedisUtil is taken.
        Map<String, Object> storage_config = (Map<String, Object>) ConfigUtils.getConfig("Storage",
                (String) config.get("Storage"));
        if (storage_config == null || storage_config.isEmpty()) {
            throw new RuntimeException("RouteService config <Storage> is null");
        }
        m_jedis_util = JedisUtilManager.getJedisUtilInstance((String) config.get("Storage"));
        Map<String, Object> router_map = (Map<String, Object>) ConfigUtils.getConfig("Route",
                (String) config.get(PARAM_ROUTER_CONFIG_NAME));

        if (router_map == null || router_map.isEmpty()) {
            throw new RuntimeException("RouteService config is error");
        }
        // A failure here propagates out of init, so the service does not start with a broken route
        // table.
        parserConfig(router_map);
    }

    @SuppressWarnings({"unchecked"})
    private void parserConfig(Map<String, Object> config) {
        try {
            List<RouteRule> list = handleConfig(config);
            if (list != null && !list.isEmpty())
                m_rule_list = list;
            else
                LogUtils.warnFormat("解析路由配置文件时出错{}", config);
        } catch (Exception e) {
            LogUtils.warn("解析路由配置文件时出错", e);
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({"unchecked"})
    private List<RouteRule> handleConfig(Object config_map) {
        List<RouteRule> list = new ArrayList<RouteRule>();
        Object rule_config = ((Map<String, Object>) config_map).get(RULE);
        if (rule_config instanceof List<?>) {
            for (Map<String, Object> one_rule : (List<Map<String, Object>>) rule_config) {
                RouteRule rule = handleRuleConfig(one_rule);
                list.add(rule);
            }
            return list;
        }
        RouteRule rule = handleRuleConfig((Map<String, Object>) rule_config);
        list.add(rule);
        return list;
    }

    @SuppressWarnings({"unchecked"})
    private RouteRule handleRuleConfig(Map<String, Object> one_rule) {
        RouteRule rule = new RouteRule();
        // Each Conditions entry names a message property. A plain string value means an In
        // comparison against that string, while a map value holds the compared value under the
        // same property name and the symbol under action. For example, {area: {area: north,
        // action: In}} gives Condition(area, In, north), the same as {area: north}.
        Map<String, Object> temp_conditions_map = (Map<String, Object>) one_rule.get(CONDITIONS);
        Set<Entry<String, Object>> sets = temp_conditions_map.entrySet();
        for (Entry<String, Object> entry : sets) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String action = "In";
            if (value instanceof Map<?, ?>) {
                Map<String, Object> temp_map = (Map<String, Object>) value;
                value = temp_map.get(key);
                action = (String) temp_map.get(ACTION);
            }
            Condition condition = new Condition(key, action, (String) value);
            rule.addCondition(condition);
        }

        List<String> result_list = new ArrayList<String>();
        Map<String, Object> result_map = (Map<String, Object>) one_rule.get(RESULT);
        if (result_map != null && !result_map.isEmpty()) {
            Iterator<Entry<String, Object>> iterator = result_map.entrySet().iterator();
            while (iterator.hasNext()) {
                String value = (String) iterator.next().getValue();
                // Pipe-separated values become several results: a|b adds a and then b, after any
                // earlier entries.
                if (value != null && value.contains("|")) {
                    result_list.addAll(Arrays.asList(value.split("\\|")));
                } else {
                    result_list.add(value);
                }
            }
        }
        rule.setResultList(result_list);
        return rule;
    }

    @Override
    public void start() {
        // The reload thread is a daemon, so it never keeps the JVM alive on its own.
        autoUpdateRouteThread = new AutoUpdateRouteThread();
        autoUpdateRouteThread.setDaemon(true);
        autoUpdateRouteThread.start();
        m_jedis_util.sub(new RouteSubscriber(), ROUTE_CHANNEL_NAME);
    }

    @Override
    public void stop() {
        // The flag is set before the interrupt so the loop, once woken from its sleep, sees it and
        // exits.
        is_exit_flag.set(true);
        autoUpdateRouteThread.interrupt();
        m_jedis_util.unSub(ROUTE_CHANNEL_NAME);
    }

    public List<String> route(Map<String, Object> message) {
        // The volatile field is read once so a reload during this loop cannot switch lists midway.
        List<RouteRule> rule_list = m_rule_list;
        for (int i = 0; i < rule_list.size(); i++) {
            List<String> result_list = rule_list.get(i).check(message);
            // The first rule whose conditions all pass and that yields a non-empty list decides
            // the route, so rule order matters.
            if (result_list != null && !result_list.isEmpty())
                return result_list;
        }
        return null;
    }

    AtomicBoolean is_exit_flag = new AtomicBoolean(false);
    AutoUpdateRouteThread autoUpdateRouteThread = null;

    /**
     * Polls the Route config every five minutes and applies it when it is non-empty; errors are
     * logged and the loop continues.
     */
    class AutoUpdateRouteThread extends Thread {
        @SuppressWarnings({"unchecked"})
        @Override
        public void run() {
            while (!is_exit_flag.get()) {
                try {
                    Map<String, Object> config = (Map<String, Object>) ConfigUtils.getConfig("Route",
                            m_router_config_name);
                    if (config != null && !config.isEmpty()) {
                        LogUtils.debugFormat("路由开始更新，更新使用参数：{}", config);
                        parserConfig(config);
                        LogUtils.debugFormat("路由更新完毕");
                    }
                } catch (Exception e) {
                    LogUtils.warnFormat("路由自动更新异常", e);
                }
                try {
                    // An interrupt only ends the sleep early; the loop condition decides whether
                    // to stop.
                    TimeUnit.MINUTES.sleep(5);
                } catch (InterruptedException e) {
                }
            }
            is_exit_flag.set(true);
        }
    }

    class RouteSubscriber extends JedisPubSub {

        @SuppressWarnings("unchecked")
        @Override
        public void onMessage(String channel, String message) {
            // Messages for other channels are ignored.
            if (!ROUTE_CHANNEL_NAME.equals(channel))
                return;
            Map<String, Object> config;
            // An empty message means reload from the stored Route config; otherwise the message
            // itself is a JSON route config that is applied directly.
            if (message == null || message.isEmpty()) {
                LogUtils.debug("收到路由更新指令，路由开始更新，传递的参数为空，自行获取配置更新");
                config = (Map<String, Object>) ConfigUtils.getConfig("Route", m_router_config_name);
                if (config == null || config.isEmpty())
                    return;
                LogUtils.debugFormat("收到路由更新指令，路由开始更新，更新使用参数：{}", config);
                parserConfig(config);
                LogUtils.debugFormat("收到路由更新指令，路由更新完毕");
                return;
            }

            LogUtils.debugFormat("收到路由更新指令，路由开始更新，传递的参数为{}", message);
            try {
                // The JSON is parsed into the same map shape that handleConfig reads, with the
                // rules under Rule.
                Map<String, Object> router_config_map = JSON.parseObject(message, Map.class);
                if (router_config_map == null || router_config_map.isEmpty()) {
                    return;
                }
                LogUtils.debugFormat("收到路由更新指令，路由开始更新，更新使用参数：{}", router_config_map);
                parserConfig(router_config_map);
                LogUtils.debugFormat("收到路由更新指令，路由更新完毕");
            } catch (Exception e) {
                LogUtils.warnFormat("执行路由更新命令异常", e);
            }
        }
    }
}
