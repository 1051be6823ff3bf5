/*
 * Service that builds a registry from uplink command words to handler objects. init first checks
 * that the named Storage configuration exists and has Ip and Port entries, then calls loadCommand.
 * loadCommand finds every ICommandHandle implementation in the command package, creates and
 * initialises each one with the same config, and files it under each of its upper-cased symbols.
 * getCommandHandle later resolves a command word through that registry.
 */
package com.briverex.csmp.service.command;

import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.service.IService;
import com.ws.commons.utils.ClassUtil;
import com.ws.commons.utils.ReflectUtils;
import com.ws.log.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CMPP MO指令处理服务
 *
 */
public class MOCommandHandleService implements IService {
    /**
     * Static, so every instance of this service shares and overwrites one registry. The concurrent
     * map lets lookups run while a reload is filling it.
     */
    private static Map<String, ICommandHandle> m_mo_command_map = new ConcurrentHashMap<>();
    /**
     * Keys read from the Storage configuration selected by the "Storage" entry of this service's
     * config.
     */
    static final String PARAM_BLACK_LIST_SERVER_IP = "Ip";
    static final String PARAM_BLACK_LIST_SERVER_PORT = "Port";
    static final String PARAM_BLACK_LIST_SERVER_PASSWORD = "Password";
    @Override
    public void init(Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            throw new RuntimeException("MOCommandHandleService config is null");
        }
        // 验证配置数据是否为空
        Map<String, Object> storage_config = (Map<String, Object>)ConfigUtils.getConfig("Storage", (String)config.get("Storage"));
        if (storage_config == null || storage_config.isEmpty()) {
            throw new RuntimeException("RedisExpireStorageService config <Storage> is null");
        }
        String ip = (String)storage_config.get(PARAM_BLACK_LIST_SERVER_IP);
        if (ip == null || ip.isEmpty()) {
            throw new RuntimeException("MOCommandHandleService <" + PARAM_BLACK_LIST_SERVER_IP + "> config is null");
        }
        String port = (String)storage_config.get(PARAM_BLACK_LIST_SERVER_PORT);
        if (port == null || port.isEmpty()) {
            throw new RuntimeException("MOCommandHandleService <" + PARAM_BLACK_LIST_SERVER_PORT + "> config is null");
        }
        // 加载命令处理类
        loadCommand(config);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * 根据命令Code加载命令处理类
     */
    public void loadCommand(Map<String, Object> config) {
        // Clearing first means a reload drops handlers whose classes are no longer found; lookups
        // made during the reload can miss.
        m_mo_command_map.clear();
        // Discovery is by interface within this package only, so a handler class placed in another
        // package is never registered.
        List<Class> command_class_list = ClassUtil.getAllClassByInterface(ICommandHandle.class, "com.briverex.csmp.service.command");
        if (command_class_list == null || command_class_list.isEmpty()) {
            return;
        }
        for (Class c : command_class_list) {
            if (c == null) {
                continue;
            }
            try {
                ICommandHandle command = (ICommandHandle)ReflectUtils.newObject(c.getName());
                // A handler returning a null symbol list is skipped before its init is called.
                if (command == null || command.getCommandSymbol() == null) {
                    continue;
                }
                // Every handler receives this service's whole config; if init throws, the catch
                // below logs it and that handler registers no symbols.
                command.init(config);
                for (String symbol : command.getCommandSymbol()) {
                    // If two handlers declare the same symbol, whichever class is processed later
                    // replaces the earlier one.
                    m_mo_command_map.put(symbol.toUpperCase(), command);
                }
            } catch (Exception e) {
                LogUtils.warn(e);
            }
        }
    }

    /**
     * 获取命令处理类
     * 
     * @param type
     * @return
     */
    public ICommandHandle getCommandHandle(String type) {
        // Keys were stored upper-cased, so type must already be upper case to match: "TD" finds
        // the handler, "td" returns null.
        if (type == null || type.isEmpty()) {
            return null;
        }
        return m_mo_command_map.get(type);
    }
}
