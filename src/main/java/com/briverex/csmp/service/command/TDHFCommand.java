/*
 * Handles the uplink command words TD and 0000 (unsubscribe) and HF (restore) by editing a
 * per-phone blacklist kept in a Redis hash. init must run first, since it obtains the Jedis helper
 * that both private helpers use. handle normalises the extension number into an "E:" entry and
 * passes it to addBlackList or removeBlackList. Those helpers read the field, change its
 * pipe-delimited list and write it back.
 */
package com.briverex.csmp.service.command;

import com.ws.cedf.config.ConfigUtils;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.JedisCommands;

/**
 * 接收TD退订与HF订制
 *
 */
public class TDHFCommand implements ICommandHandle {
    // ADC退订数据存储
    static final String BLACK_LIST_PREFIX = "BLACKLIST:";
    /**
     * Registered upper-cased by the service; in handle, "0000" is matched exactly and TD/HF
     * ignoring case.
     */
    String[] command_symbol = {"TD", "HF", "0000"};
    /**
     * Stays null until init runs; calling handle first fails inside the helpers and is logged
     * there.
     */
    JedisUtil m_jedis_util = null;

    @Override
    public void init(Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            throw new RuntimeException("TDHFCommand config is null");
        }
        // 验证配置数据是否为空
        Map<String, Object> storage_config = (Map<String, Object>)ConfigUtils.getConfig("Storage", (String)config.get("Storage"));
        if (storage_config == null || storage_config.isEmpty()) {
            throw new RuntimeException("RedisExpireStorageService config <Storage> is null");
        }
        // The Storage section is only checked for existence; the connection helper is then looked
        // up by the same storage name.
        m_jedis_util = JedisUtilManager.getJedisUtilInstance((String)config.get("Storage"));
    }

    @Override
    public boolean handle(Map<String, Object> entity) throws Exception {
        //MO命令处理
        /*
         * TD/0000 退订：加入黑名单；HF 恢复：移除黑名单。
         * 黑名单以 BLACKLIST:手机号 为key，用户为field，值中多个条目使用“|”分隔，例如 |E:e1|
         */

        if (entity == null || entity.isEmpty()) {
            LogUtils.warn("TDHFCommand 命令处理参数为空。");
            // An empty entity is logged and also thrown, unlike a missing phone, which is only
            // logged.
            throw new RuntimeException("TDHFCommand 命令处理参数为空。");
        }
        
        String command = (String)entity.get("msgContent");
        String phone = (String)entity.get("mobile");
        String user = (String)entity.get("userId");
        String ext_no = (String)entity.get("extNo");
        // A missing extNo becomes "", so the stored entry is then "E:"; " 12 " is trimmed to give
        // "E:12".
        ext_no = ext_no == null ? "": ext_no.trim();

        if ("TD".equalsIgnoreCase(command) || "0000".equals(command)) {
            if (phone == null || phone.isEmpty()) {
                LogUtils.info("TDHFCommand 命令处理参数为空。phone=" + phone);
            } else {
                // Without a userId nothing is written, yet the success line below is still logged.
                if (user != null && !user.isEmpty()) {
                    addBlackList(phone, user, "E:" + ext_no);
                }
                LogUtils.infoFormat("{} {} {} {} {}", TDHFCommand.class.getSimpleName(), "handle", "TD", "succ",entity);
            }
        } else if ("HF".equalsIgnoreCase(command)) {
            if (phone == null || phone.isEmpty()) {
                LogUtils.info("TDHFCommand 命令处理参数为空。phone=" + phone);
            } else {
                if (user != null && !user.isEmpty()) {
                    removeBlackList(phone, user, "E:" + ext_no);
                }
                LogUtils.infoFormat("{} {} {} {} {}", TDHFCommand.class.getSimpleName(), "handle", "HF", "succ",entity);
            }
        }
        // Returns true for unrecognised commands and regardless of the boolean results of
        // addBlackList or removeBlackList.
        return true;
    }

    @Override
    public List<String> getCommandSymbol() {
        // Arrays.asList wraps the array as a fixed-size list, so callers cannot add or remove
        // symbols through it.
        return Arrays.asList(command_symbol);
    }

    /**
     * 添加接口黑名单
     * 
     * @param phone
     * @param user
     * @param content
     * @return
     */
    private boolean addBlackList(String phone, String user, String content) {
        JedisCommands jc = null;
        try {
            jc = m_jedis_util.getJedis();
            // The phone check comes after getJedis so the finally block still returns the
            // connection.
            if (phone == null || phone.isEmpty()) {
                return false;
            }
            String key = BLACK_LIST_PREFIX + phone;
            String value = jc.hget(key, user);
            if (value != null && !value.isEmpty()) {
                // Matching with both delimiters avoids partial hits: adding E:12 to "|E:|" gives
                // "|E:|E:12|", while adding E:12 again leaves it unchanged.
                if (!value.contains("|" + content + "|")) {
                    value += content + "|";
                }
            } else {
                // The first entry for a field is wrapped on both sides, e.g. "|E:|".
                value = "|" + content + "|";
            }
            // Writes the field even when the entry was already present and the value is unchanged.
            jc.hset(key, user, value);
        } catch (Exception e) {
            LogUtils.warn("ADC退订添加黑名单时出错", e);
            return false;
        } finally {
            m_jedis_util.returnResource(jc);
        }
        return true;
    }

    private boolean removeBlackList(String phone, String user, String content) {
        JedisCommands jc = null;
        try {
            jc = m_jedis_util.getJedis();
            if (phone == null || phone.isEmpty()) {
                return false;
            }
            String key = BLACK_LIST_PREFIX + phone;
            String value = jc.hget(key, user);
            if (value != null && !value.isEmpty()) {
                // When the entry is the only one, the whole hash field is deleted instead of
                // keeping an empty "|".
                if (value.equals("|" + content + "|")) {
                    jc.hdel(key, user);
                } else {
                    // Replacing "|entry|" with "|" keeps the neighbours delimited, e.g. removing
                    // E:12 from "|E:|E:12|" leaves "|E:|".
                    jc.hset(key, user, value.replaceAll("\\|" + content + "\\|", "|"));
                }
            }
        } catch (Exception e) {
            LogUtils.warn("ADC恢复移除黑名单时出错", e);
            return false;
        } finally {
            m_jedis_util.returnResource(jc);
        }
        return true;
    }

    /**
     * Manual check that needs a Storage configuration named "redis"; it runs TD and then HF for
     * one phone, so the blacklist entry is added and then removed.
     */
    public static void main(String[] args) {
        String str = "|C:c1|E:e1|ALL:ALL|E:|";
        System.out.println(str);
        // Removing E:e1 here leaves "|C:c1|ALL:ALL|E:|", showing that neighbouring entries keep
        // their delimiters.
        System.out.println(str.replaceAll("\\|E:e1\\|", "|"));
        // Prints true: an empty-extension entry is stored as "|E:|".
        System.out.println(str.contains("|E:|"));

        Map<String, Object> config = new HashMap<>();
        config.put("Storage", "redis");
        TDHFCommand t = new TDHFCommand();
        t.init(config);
        Map<String, Object> entity = new HashMap<>();
        entity.put("msgContent", "TD");
        entity.put("mobile", "13900000000");
        entity.put("userId", "8888");
        entity.put("extNo", "");
        try {
            t.handle(entity);
            entity.put("msgContent", "HF");
            t.handle(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
