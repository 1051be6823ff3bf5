/*
 * Collects the numbered parts of long SMS messages in Redis and joins them into one message,
 * either on demand or when their waiting time runs out. put strips the 6-byte header from a part
 * and stores the part in a hash per long message. For the first part only, it also pushes the hash
 * key onto a list named after the deadline second and indexes that list in a sorted set by
 * deadline. getFullLSM joins the parts at once, while the loop from start polls the sorted set and
 * feeds each due key to DefaultHandler, which joins whatever parts arrived and raises an event.
 * Both paths take the same per-key Redis lock, delete the hash and record the part task ids under
 * LSM_<taskId>; init must run first, as it sets the Redis helper and the handler.
 */
package com.briverex.ump.messageplugin.cmpp20server.storage;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.messageplugin.cmpp20server.CMPPServerConfig;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.Tuple;

/**
 * a storage based on redis
 * all sm put into the redis when receiving message deliver request
 * read out the full lsm when gsm  finishing
 * <p/>
 * the sm from deliver request will store in a redis hash,
 * key : basekey_serviceid_userid_lsmid_mobile
 * field : index of the sm, value : expire key and sm data
 * lsmid : id from long content
 * <p/>
 * expire time :
 * will possibly lost the operate company push sm
 * expire handler : when reach interval,send the collected parts to the communication service
 * the key with expire time  can storage in a list,
 * then create a sorted index with it's expire time
 * basekeyExpireIndex
 * [(basekey_timestamp1):[key1,key2,...]]
 */
public class RedisStorage implements IStorage<Map<String, Object>> {

     /**
      * Redis helper chosen by name in init; null until then.
      */
     JedisUtil m_jedis_util = null;

    /**
     * Prefix for every parts hash and expire list, and, with KEY_SUFFIX added, the name of the
     * sorted-set index.
     */
    String m_base_key = "";

    static final String KEY_SEPARATOR = "_";

    static final String KEY_SUFFIX = "ExpireIndex";

    static final String HANDLE_TYPE_DEFAULT = "Default";

    static final String KEY_EXPIRE_KEY = "ExpireKey";

    static final String KEY_DATA = "Data";

    public static final String LSM = "LSM";

    static final String LOCK = "lock";

    static final String FIELD_CURRENTLENGTH = "CurrentLength";

    /**
     * Set by stop; the poll loop checks it once per pass.
     */
    AtomicBoolean m_exit_flag = new AtomicBoolean(false);

    /**
     * Number of queue workers running; arrivalScheduletimeQueueProcessor lets at most 3 run at
     * once and each worker decrements it when it ends.
     */
    final AtomicInteger processor_count = new AtomicInteger(0);

    /**
     * Serves as the monitor for the wait and notify that guard processor_count.
     */
    final Lock processor_count_lock = new ReentrantLock();

    /**
     * Runs the poll loop and every queue worker.
     */
    ExecutorService m_executor = Executors.newCachedThreadPool();

    /**
     * Receives each due key from the queue workers; set in init only when the configured handler
     * type is Default.
     */
    IHandler<String> m_handler = null;


    CMPPServerConfig m_config = null;

    /**
     * Seconds a long message may wait for its parts before the expire handler takes it; 600 unless
     * config or setDefaultInterval gives a non-negative value.
     */
    long m_default_interval = 600;

    private IComunicationService m_comunication_handler=null;
    /**
     * The communication service resolves serviceId when keys are built and receives the events
     * DefaultHandler raises.
     */
    public RedisStorage(CMPPServerConfig config, IComunicationService handler ) {
        m_config = config;
        this.m_comunication_handler=handler;
        m_base_key = m_config.getBaseKey();
    }

    /**
     * initialize the storage with the {@link com.briverex.ump.messageplugin.cmpp20server.CMPPServerConfig}
     */
    @Override
    public void init() {
        // A negative configured interval keeps the 600 second default; zero is accepted, which
        // makes the deadline the current second.
        m_jedis_util = JedisUtilManager.getJedisUtilInstance(m_config.getLsmStorageName());
        if (m_config.getDefaultInterval() < 0) {
            setDefaultInterval(m_default_interval);
        } else {
            setDefaultInterval(m_config.getDefaultInterval());
        }

        // Any other handler type leaves m_handler null.
        if (HANDLE_TYPE_DEFAULT.equals(m_config.getExpiredHandler())) {
            m_handler = new DefaultHandler();
        }
    }

    /**
     * start processor
     */
    @Override
    public void start() {
        // The poll loop occupies one pool thread until stop sets the exit flag.
        m_executor.execute(processor());
    }

    /**
     * stop processor and release resource
     */
    @Override
    public void stop() {
        m_exit_flag.set(true);
        // shutdown accepts no new tasks but lets running workers finish their lists.
        m_executor.shutdown();
    }

    /**
     * @param value which store into the redis storage
     *
     * @return the number of stored parts of the lsm, or -1 on failure
     */
    @Override
    public long put(Map<String, Object> value) {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        // getMessage returns null for a short or out-of-range header, so such parts are never
        // stored.
        Map<String, Object> message = getMessage(value);
        if (message == null) {
            return -1;
        }
        // Key names one long message of one user as serviceId_userId_lsmId_mobile, e.g.
        // "S1_u7_5_m1"; the parts hash is the base key, "_" and this key.
        String key = String.format("%s%s%s%s%s%s%s",m_comunication_handler.getSomeAttribute(message,"serviceId"), KEY_SEPARATOR, message.get("userId"), KEY_SEPARATOR, message.get("lsmId"), KEY_SEPARATOR, message.get("mobile"));

        long time_stamp = System.currentTimeMillis();

        // Deadline in whole-second milliseconds; see getNextScheduletime for a worked value.
        long next_scheduletime = getNextScheduletime(time_stamp, m_default_interval);

        JedisCommands jedisCommands = null;
        try {
            jedisCommands = m_jedis_util.getJedis();
            //current data belong to the expire
            String current_expire_key = m_base_key + KEY_SEPARATOR + next_scheduletime;
            //add the length of lsm
            long current_length = jedisCommands.hincrBy(m_base_key + KEY_SEPARATOR + key, FIELD_CURRENTLENGTH, 1);
            //the first one to add
            if (current_length == 1) {
                // hincrBy counts every stored part, resends included, so only the first part
                // registers the key; later parts keep that first deadline rather than extending
                // it.
                jedisCommands.lpush(current_expire_key, key);
                // zadd on a list name already indexed just sets the same score, so all keys due in
                // one second share one list and one index entry.
                jedisCommands.zadd(m_base_key + KEY_SUFFIX, next_scheduletime, current_expire_key);
            } else {
                // Only the first part carries the expire list name; getFullLSM later picks it out
                // from among the parts to remove the key from that list.
                current_expire_key = "";
            }

            Map<String, Object> map = new HashMap<String, Object>();
            map.put(KEY_EXPIRE_KEY, current_expire_key);
            map.put(KEY_DATA, message);
            //put short message into storage
            jedisCommands.hset(m_base_key + KEY_SEPARATOR + key, (String) message.get("index"), JSON.toJSONString(map));
            // hlen also counts the CurrentLength field, hence the minus one; e.g. after parts 1
            // and 3 of 3 the hash has 3 fields and 2 is returned.
            return jedisCommands.hlen(m_base_key + KEY_SEPARATOR + key) - 1;
        } catch (Exception e) {
            LogUtils.warn(e);
        } finally {
            m_jedis_util.returnResource(jedisCommands);
        }
        return -1;
    }

    /**
     * get full lsm from redis storage
     *
     * @param value a part of the lsm
     *
     * @return the full lsm
     */
    @Override
    public Map<String, Object> getFullLSM(Map<String, Object> value) {
        // Rebuilds the same key as put from this part, so any one part of the long message reaches
        // the whole set.
        Map<String, Object> message = getMessage(value);
        if (message == null) {
            return null;
        }
        String key = String.format("%s%s%s%s%s%s%s",m_comunication_handler.getSomeAttribute(message, "serviceId"), KEY_SEPARATOR, message.get("userId"), KEY_SEPARATOR, message.get("lsmId"), KEY_SEPARATOR, message.get("mobile"));

        // Same lock key as DefaultHandler uses on expiry, so whichever path runs second finds the
        // hash gone; if the lock is not grabbed, null is returned.
        if (m_jedis_util.grab(key + LOCK, 5000)) {
            JedisCommands jedisCommands = null;
            try {
                jedisCommands = m_jedis_util.getJedis();
                Map<String, String> sm_map = jedisCommands.hgetAll(m_base_key + KEY_SEPARATOR + key);
                if (sm_map == null || sm_map.isEmpty()) {
                    return null;
                }
                //remove the field current length
                sm_map.remove(FIELD_CURRENTLENGTH);
                // Each value is the JSON written by put, holding the expire list name and the part
                // data.
                Collection<String> sm_set = sm_map.values();

                Map<String, Object> lsm = new HashMap<String, Object>();
                String[] msg_content_array = null;
                Map<String, Object> curr_sm = null;
                String expire_key = null;
                String current_msgRcvTime = null;
                String msgRcvTime = null;
                Map<String,String> task_id_map =new HashMap<String, String>();
                for (String sm : sm_set) {
                    //get short message and expire key
                    curr_sm = (Map<String, Object>) JSON.parseObject(sm, Map.class).get(KEY_DATA);
                    String curr_expire_key = (String) JSON.parseObject(sm, Map.class).get(KEY_EXPIRE_KEY);
                    //there may be some empty expire key
                    if (curr_expire_key != null && !curr_expire_key.isEmpty()) {
                        expire_key = curr_expire_key;
                    }
                    int index = Integer.parseInt((String) curr_sm.get("index"));
                    if (msg_content_array == null) {
                        // Array length comes from the itemCount of whichever part is parsed first;
                        // parts whose index falls outside 1..length are skipped.
                        int size = Integer.valueOf((String) curr_sm.get("itemCount"));
                        msg_content_array = new String[size];
                    }
                    if (index < 1 || index > msg_content_array.length) {
                        continue;
                    }
                    msg_content_array[index - 1] = (String) curr_sm.get("msgContent");
                    String task_id=(String)curr_sm.get("taskId");
                    // Map used as a set of the distinct task ids of the parts; it becomes the
                    // LSM_<taskId> hash.
                    task_id_map.put(task_id,task_id);
                    current_msgRcvTime = (String) curr_sm.get("msgRcvTime");
                    // Receive times are compared as strings, so the greatest one lexicographically
                    // is kept.
                    if (msgRcvTime == null || current_msgRcvTime.compareTo(msgRcvTime) > 0) {
                        msgRcvTime = current_msgRcvTime;
                    }
                }

                // All other fields, taskId included, come from the last part iterated, in the
                // order hgetAll returned them.
                lsm.putAll(curr_sm);
                StringBuffer sb = new StringBuffer();
                for (String content : msg_content_array) {
                    sb.append(content);
                }
                lsm.put("msgContent", sb.toString());
                // feeCount is the number of stored parts, not itemCount.
                lsm.put("feeCount", String.valueOf(sm_set.size()));
                lsm.put("msgRcvTime", msgRcvTime);
                //store a LSM mapping
                String true_task_id=(String)lsm.get("taskId");
                // LSM_<taskId> lists every part task id for removeLSMWaitReportAnswerId; after it
                // the hash is deleted and lrem with count -1 removes one match of the key from the
                // tail of its expire list, so no expire worker receives it.
                jedisCommands.hmset(LSM+"_"+true_task_id,task_id_map);
                //remove detail
                jedisCommands.del(m_base_key + KEY_SEPARATOR + key);

                //remove expire data
                jedisCommands.lrem(expire_key, -1, key);

                return lsm;
            } catch (Exception e) {
                LogUtils.warn(e);

            } finally {
                // Once grabbed, the lock is released on every path, including the early null
                // return.
                m_jedis_util.release(key + LOCK);
                m_jedis_util.returnResource(jedisCommands);
            }
        }
        return null;
    }

    @Override
    public boolean removeLSMWaitReportAnswerId(String true_task_id, String report_id) {
        JedisCommands jedisCommands = null;
        try {
            jedisCommands = m_jedis_util.getJedis();
            // Redis deletes a hash when its last field goes, so exists returning false means every
            // part task id has been removed; false is also returned on an error.
            jedisCommands.hdel(LSM+"_"+true_task_id,report_id);
            return jedisCommands.exists(LSM+"_"+true_task_id);
        } catch (Exception e) {
            LogUtils.warn(e);
        } finally {
            m_jedis_util.returnResource(jedisCommands);
        }
        return false;
    }


    @Override
    public Collection<String> getLSMTaskIds(String true_task_id) {
        JedisCommands jedisCommands = null;
        try {
            jedisCommands = m_jedis_util.getJedis();
            // Field names are the part task ids recorded when the message was joined; null on
            // error.
            return jedisCommands.hkeys(LSM+"_"+true_task_id);
        } catch (Exception e) {
            LogUtils.warn(e);
        } finally {
            m_jedis_util.returnResource(jedisCommands);
        }
        return null;
    }

    public void setDefaultInterval(long interval) {
        // Negative values are ignored, keeping the current interval.
        if (interval < 0) {
            return;
        }
        m_default_interval = interval;
    }

    /**
     * get the next scheduletime in milliseconds, truncated to whole seconds
     *
     * @param seconds_interval interval in seconds added to the begin time
     */
    private long getNextScheduletime(long begin_time, long seconds_interval) {
        // Seconds become milliseconds, then the value is truncated to the second so keys due in
        // the same second share one list name; e.g. 1,000,500 + 600 × 1000 = 1,600,500, returned
        // as 1,600,000.
        long time = begin_time + seconds_interval * 1000;

        return (time / 1000) * 1000;
    }

    /**
     * simple handler which just need call the one {@code handle} method
     */
    class DefaultHandler implements IHandler<String> {

        /**
         * param is the unprefixed key popped from an expire list; true means the message was sent
         * or had already been joined by getFullLSM, false that the lock was not grabbed or an
         * error occurred.
         */
        @Override
        public boolean handle(final String param) {
            if (param == null || param.isEmpty()) {
                return false;
            }

            JedisCommands jedisCommands = null;
            boolean locked = false;
            try {
                jedisCommands = m_jedis_util.getJedis();
                // Same per-message lock as getFullLSM.
                locked = m_jedis_util.grab(param + LOCK, 5000);
                if (locked) {
                    Map<String, Object> message = new HashMap<String, Object>();
                    Map<String, String> sm_map = jedisCommands.hgetAll(m_base_key + KEY_SEPARATOR + param);
                    if (sm_map == null || sm_map.isEmpty()) {
                        // An empty hash means getFullLSM already joined and deleted this message.
                        return true;
                    }
                    sm_map.remove(FIELD_CURRENTLENGTH);
                    Collection<String> sm_set = sm_map.values();

                    String[] msg_content = null;
                    Map<String, Object> curr_sm = null;
                    String msgRcvTime = null;
                    String current_msgRcvTime = null;
                    Map<String,String> task_id_map =new HashMap<String, String>();
                    for (String sm : sm_set) {
                        curr_sm = (Map<String, Object>) JSON.parseObject(sm, Map.class).get(KEY_DATA);
                        // Parts are joined as in getFullLSM: array sized by the first parsed part,
                        // out-of-range indexes skipped, latest receive time kept.
                        int index = Integer.parseInt((String) curr_sm.get("index"));
                        if (msg_content == null) {
                            int size = Integer.valueOf((String) curr_sm.get("itemCount"));
                            msg_content = new String[size];
                        }
                        if (index < 1 || index > msg_content.length) {
                            continue;
                        }
                        msg_content[index - 1] = (String) curr_sm.get("msgContent");
                        String task_id=(String)curr_sm.get("taskId");
                        task_id_map.put(task_id,task_id);
                        current_msgRcvTime = (String) curr_sm.get("msgRcvTime");
                        if (msgRcvTime == null || current_msgRcvTime.compareTo(msgRcvTime) > 0) {
                            msgRcvTime = current_msgRcvTime;
                        }
                    }
                    message.putAll(curr_sm);
                    StringBuffer sb = new StringBuffer();
                    for (String content : msg_content) {
                        // Missing parts leave null slots, which are skipped so the text holds only
                        // the parts received.
                        if (content == null || content.isEmpty()) {
                            continue;
                        }
                        sb.append(content);
                    }
                    message.put("msgContent", sb.toString());
                    message.put("msgRcvTime", msgRcvTime);
                    message.put("feeCount", String.valueOf(sm_set.size()));
                    String true_task_id=(String)message.get("taskId");
                    // Part task ids are recorded the same way as in getFullLSM.
                    jedisCommands.hmset(LSM+"_"+true_task_id,task_id_map);
                    message.put("dataType", "MT");
                    message.put("eventType", "rcvData");
                    //if length is shorter then the largest assignment from the operator,may it's not a full LSM
                    //so set msgStat failed
                    if (msg_content.length != sm_set.size()) {
                        // E.g. itemCount 3 with parts 1 and 3 stored gives 3 != 2, so the event is
                        // flagged Fail with reason IcmpLsm.
                        message.put("msgStat", "Fail");
                        message.put("failReason", "IcmpLsm");
                    }
                    // The event goes out before the hash is deleted; if onEvent throws, the hash
                    // stays and false is returned.
                    m_comunication_handler.onEvent(message);
                    jedisCommands.del(m_base_key + KEY_SEPARATOR + param);
                    return true;
                }
            } catch (Exception e) {
                LogUtils.warn(e);
            } finally {
                //release lock and return the jedis
                if (locked) {
                    m_jedis_util.release(param + LOCK);
                }
                m_jedis_util.returnResource(jedisCommands);
            }
            return false;
        }
    }

    /**
     * copy the message and split the 6 byte long message header from the content:
     * byte 3 is the lsm id, byte 4 the item count and byte 5 the index
     * returns null if the header is incomplete or its item count or index is out of range
     */
    private Map<String, Object> getMessage(Map<String, Object> value) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.putAll(value);
        // The coding selects the charset used both to get the header bytes and to decode the rest;
        // coding 4 uses the platform default, and any unlisted code leaves bytes empty so null is
        // returned.
        int format = Integer.valueOf((String) value.get("msgCoding"));
        String msgContent = (String) value.get("msgContent");
        byte[] bytes = new byte[0];
        byte[] contentByte = null;
        String encoding = null;
        try {
            switch (format) {
                case 4:
                    bytes = msgContent.getBytes();
                    break;
                case 15:
                    bytes = msgContent.getBytes("GBK");
                    encoding = "GBK";
                    break;
                case 0:
                    bytes = msgContent.getBytes("US-ASCII");
                    encoding = "US-ASCII";
                    break;
                case 8:
                    bytes = msgContent.getBytes("UnicodeBigUnmarked");
                    encoding = "UnicodeBigUnmarked";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        // Bytes 0 to 2 of the header are not read.
        if (bytes.length < 6) {
            return null;
        }
        // Masking gives 0..255; e.g. count 3 with index 4 fails the range check below.
        int item_count = bytes[4] & 0xFF;
        int index = bytes[5] & 0xFF;
        if (item_count < 1 || index < 1 || index > item_count) {
            return null;
        }
        contentByte = new byte[bytes.length - 6];
        System.arraycopy(bytes, 6, contentByte, 0, contentByte.length);
        try {
            if (encoding != null) {
                message.put("msgContent", new String(contentByte, encoding));
            } else {
                message.put("msgContent", new String(contentByte));
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.error(e);
        }
        // lsmId is the signed byte as text, so 0xF0 becomes "-16"; every part of one message
        // yields the same text and thus the same key.
        message.put("lsmId",String.valueOf(bytes[3]));
        message.put("index",String.valueOf(index));
        message.put("itemCount",String.valueOf(item_count));
        return message;
    }


    /**
     * get the processor of scheduletime which need to execute as it's name
     *
     * <br/> the zset should be like this the key with the queue to process
     *                               <br/>[[(exectime1):(queue1),(exectime2):(queue2),(exectime3):(queue3),(exectime4),(queue4)]]<br/>
     * the scheduletime to process is run
     */
    public Runnable processor() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Exceptions are swallowed so one failed pass does not end the loop.
                while (!m_exit_flag.get()) {
                    try {
                        int count = arrivalScheduletimeQueueProcessor();

                        if (count == 0) {
                            // Sleeps one second only when no list was due; otherwise it polls
                            // again at once.
                            Thread.sleep(1000);
                        }

                    } catch (Exception e) {
                    }
                }
                m_exit_flag.set(true);
            }
        };
        return runnable;
    }

    /**
     * process the queue which need to execute at now
     */
    public int arrivalScheduletimeQueueProcessor() {
        String key = m_base_key + KEY_SUFFIX;

        List<String> arrival_scheduletime_queue_names = getArrivalScheduletimeQueueNames(key);
        if (arrival_scheduletime_queue_names == null || arrival_scheduletime_queue_names.isEmpty()) {
            return 0;
        }

        for (String queue_name : arrival_scheduletime_queue_names) {
            if (queue_name == null || queue_name.isEmpty()) {
                continue;
            }
            // Taken per list so the worker can tell whether its list belongs to the second it was
            // created in.
            long exec_time = System.currentTimeMillis();
            long accuracy_time = exec_time / 1000 * 1000;//second accuracy
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    JedisCommands jedisCommands = null;
                    try {
                        jedisCommands = m_jedis_util.getJedis();
                        String str = null;
                        // lpush in put together with rpop here hands out the oldest key first;
                        // rpop is atomic, so two workers on one list never receive the same key.
                        while ((str = jedisCommands.rpop(queue_name)) != null) {
                            if (str.isEmpty()) {
                                continue;
                            }
                            m_handler.handle(str);
                        }

                        //remove data from associated queue
                        //the queue of the current second is kept in the index
                        if (!queue_name.endsWith(String.valueOf(accuracy_time))) {
                            // A list outside the current second is dropped from the index; put
                            // adds it again if a new first part targets the same second.
                            jedisCommands.zrem(key, queue_name);
                        }
                    } catch (Exception e) {
                        LogUtils.warn(e);
                    } finally {
                        m_jedis_util.returnResource(jedisCommands);
                        synchronized (processor_count_lock) {
                            processor_count.decrementAndGet();
                            processor_count_lock.notify();
                        }
                    }
                }
            };
            // Blocks the poll thread while three workers run; each finishing worker decrements the
            // count and notifies.
            try {
                synchronized (processor_count_lock) {
                    if (processor_count.get() >= 3) {
                        processor_count_lock.wait();
                    }
                    processor_count.incrementAndGet();
                    m_executor.execute(runnable);
                }
            } catch (Exception e) {
                LogUtils.warn(e);
            }

        }
        // Counts due lists, not keys, so any due list makes the loop skip its sleep.
        return arrival_scheduletime_queue_names.size();
    }

    /**
     * get the scheduletime queue which need to process
     *
     * @return the names of the arrived queues, or null if there is none
     */
    public List<String> getArrivalScheduletimeQueueNames(String queue_name) {
        if (queue_name == null || queue_name.isEmpty()) {
            return null;
        }
        // A list is taken only once its second has fully passed: one due at 1,600,000 is picked at
        // 1,601,000 ms or later.
        long now = System.currentTimeMillis() - 1000 ;

        //already arrival queuez
        List<String> scheduletime_queue_names = new ArrayList<String>();
        JedisCommands jedisCommands = null;
        try {
            jedisCommands = m_jedis_util.getJedis();
            //get all queue need to review with currentTime give a little buffer to avoid the expire queue name repeated
            Set<Tuple> tuples = jedisCommands.zrangeByScoreWithScores(queue_name, 0, now);
            if (tuples == null || tuples.isEmpty()) {
                return null;
            }
            for (Tuple tuple : tuples) {
                String scheduletime_queue_name = tuple.getElement();
                if (scheduletime_queue_name == null || scheduletime_queue_name.isEmpty()) {
                    continue;
                }
                scheduletime_queue_names.add(scheduletime_queue_name);
            }
            return scheduletime_queue_names;
        } catch (Exception e) {
            LogUtils.warn(e);
        } finally {
            m_jedis_util.returnResource(jedisCommands);
        }
        return null;
    }
}
