/*
 * Screens outgoing messages against a Redis blacklist and an in-memory keyword set. init reads the
 * storage settings and builds the refresh thread. start must run after init: it gets the Redis
 * helper by storage name, loads the keywords once, starts the five-minute refresh thread and
 * subscribes to KeywordChannel, so any publish there reloads the keywords at once. filter runs
 * once per message: it checks the hash stored under BLACKLIST: plus the mobile number, then the
 * keywords. stop ends both refresh paths.
 */
package com.briverex.csmp.service;

import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.service.IService;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPubSub;

public class FilterService implements IService, IFilter {

    /**
     * Never edited in place, only replaced whole by loadKeyword. start, the refresh thread and the
     * subscriber can each swap it, and filter iterates whichever set it read.
     */
    Set<String> m_keyword_set = new HashSet<>();
    /**
     * Set by stop and by the refresh thread when it exits; the thread checks it before each
     * reload.
     */
    AtomicBoolean is_exit_flag = new AtomicBoolean(false);
    JedisUtil m_jedis_util = null;

    final static String PARAM_IP 			    = "Ip";
    final static String PARAM_PORT 			    = "Port";
    final static String PARAM_PASSWORD 			= "Password";
    final static String PARAM_ID 				= "id";
    final static String BLACK_LIST_PREFIX 		= "BLACKLIST:";

    String m_ip = null;
    int m_port;
    String m_password = null;
    String m_id = null;
    String storageName = null;

    @Override
    public void init(Map<String, Object> config) {
        if ((config == null) || (config.isEmpty())) {
            throw new RuntimeException("FilterService config is null");
        }
        this.storageName = (String) config.get("Storage");
        // The Storage value names a section of the global Storage config, and the Ip, Port and
        // Password entries below come from that section.
        Map<String,Object> storage_config = (Map<String,Object>)ConfigUtils.getConfig("Storage",(String)config.get("Storage"));
        if ((storage_config == null) || (storage_config.isEmpty())) {
            throw new RuntimeException("FilterService config <Storage> is null");
        }

        m_ip = (String) storage_config.get(PARAM_IP);
        if ((m_ip == null) || (m_ip.isEmpty())) {
            throw new RuntimeException("FilterService <" + PARAM_IP + "> config is null");
        }
        try {
            String port = (String) storage_config.get(PARAM_PORT);
            if (port == null || port.isEmpty()) {
                throw new RuntimeException("FilterService <" + PARAM_PORT + "> config is null");
            }

            // A non-numeric port is only logged and leaves m_port at 0. A missing or empty port
            // throws, because only NumberFormatException is caught here.
            m_port = Integer.valueOf(port);
        } catch (NumberFormatException e) {
            LogUtils.warn(e);
        }

        m_password = (String) storage_config.get(PARAM_PASSWORD);
        // The thread is only built here; start makes it a daemon and starts it, so init has to run
        // first.
        autoUpdateKeywordThread = new AutoUpdateKeywordThread();
    }

    @Override
    public void start() {
        m_jedis_util = JedisUtilManager.getJedisUtilInstance(this.storageName);
        loadKeyword();
        autoUpdateKeywordThread.setDaemon(true);
        autoUpdateKeywordThread.start();
        m_jedis_util.sub(new KeywordSubscriber(), "KeywordChannel");
    }

    class AutoUpdateKeywordThread extends Thread {
        @Override
        public void run(){
            // Each round loads and then sleeps five minutes. A failed load is logged and tried
            // again next round, and an interrupt during the sleep leaves the loop at once.
            while(!is_exit_flag.get()) {
                try{
                    loadKeyword();
                }catch (Exception e) {
                    LogUtils.warn(e);
                }
                try {
                    TimeUnit.MINUTES.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
            is_exit_flag.set(true);
        }
    }

    AutoUpdateKeywordThread autoUpdateKeywordThread  = null;


    @Override
    public void stop() {
        // The flag stops the loop at its next check. The interrupt cuts a pending sleep short, so
        // the thread does not wait out the five minutes.
        is_exit_flag.set(true);
        autoUpdateKeywordThread.interrupt();
        m_jedis_util.unSub("KeywordChannel");
    }

    @Override
    public Result filter(java.util.Map<String, Object> message) {
        // Starts as not filtered; a null or empty message, an exception or no match all return
        // this default.
        Result result = new Result(false, null);
        if ((message == null) || (message.isEmpty())) {
            return result;
        }
        JedisCommands jc = null;
        try {
            String phone = (String) message.get("mobile");
            String user = (String) message.get("userId");
            String dest_gateway = (String) message.get("gwGrpId");
            String service_type = (String) message.get("svcType");
            String message_title = (String) message.get("msgContent");
            String extno = (String) message.get("extNo");

            // Missing optional fields become empty strings, so the token checks below build |S:|
            // rather than |S:null|.
            extno = extno == null ? "" : extno;
            service_type = service_type == null ? "" : service_type;
            dest_gateway = dest_gateway == null ? "" : dest_gateway;
            message_title = message_title == null ? "" : message_title;
            //1.GET BLACKLIST
            jc = m_jedis_util.getJedis();
            // hmget returns the ALL field and the field named by the user id, in that order, with
            // null for a field that is missing.
            List<String> result_list = jc.hmget(BLACK_LIST_PREFIX + phone, "ALL", user);
            if (result_list != null) {
                String result0 = result_list.get(0);
                String result1 = result_list.get(1);
                if (((result0 != null) && (!result0.isEmpty()))
                        || ((result1 != null) && (!result1.isEmpty()))){
                    // The ALL value blocks when it occurs inside the text |ALL:ALL|. An empty ALL
                    // value also matches here, because indexOf of an empty string is 0, once the
                    // user field is non-empty.
                    if ((result0 != null) && ("|ALL:ALL|".indexOf(result0) > -1)) {
                        result.filtered = true;
                        result.filterReason = "BlckLst";
                        return result;
                    }
                    //复合拦截字段是否命中
                    if (((result0 == null) || (result0.isEmpty()))
                            && ((result1.indexOf("|ALL:ALL|") > -1)
                            || (result1.indexOf("|S:" + service_type + "|") > -1) || (result1.indexOf("|C:" + dest_gateway + "|") > -1)
                            || (result1.indexOf("|E:" + extno + "|") > -1))) {
                        result.filtered = true;
                        result.filterReason = "BlckLst";
                        return result;
                    }
                }
            }
            // The blacklist has passed, and empty content skips the keyword scan.
            if ((message_title == null) || (message_title.isEmpty())) {
                return result;
            }
            // Plain substring match: the first keyword found in the content decides, in the set's
            // iteration order.
            for (String keyword : m_keyword_set) {
                if (message_title.contains(keyword)) {
                    result.filtered = true;
                    result.filterReason = "Keyword";
                    return result;
                }
            }
        } catch (Exception e) {
            LogUtils.warn(e);
        }finally{
            // The connection goes back on every path, including the early returns from the
            // blacklist checks.
            m_jedis_util.returnResource(jc);
        }

        return result;
    }

    /**
     * load keyword
     */
    private void loadKeyword() {
        JedisCommands jc = null;
        try {
            jc = m_jedis_util.getJedis();
            // Reads the whole CSMP_KEYWORD set. A missing or empty set keeps the previous
            // keywords, so deleting every keyword in Redis does not clear the filter.
            Set<String> all_keywords_set = jc.smembers("CSMP_KEYWORD");
            if ((all_keywords_set != null) && (!all_keywords_set.isEmpty())) {
                m_keyword_set = all_keywords_set;
            }
        } catch (Exception e) {
            LogUtils.warn(e);
        }finally{
            m_jedis_util.returnResource(jc);
        }
    }

    class KeywordSubscriber extends JedisPubSub {
        @Override
        public void onMessage(String channel, String message) {
            // Messages from any other channel are ignored.
            if (!"KeywordChannel".equals(channel)) {
                return;
            }
            loadKeyword();
        }
    }
}
