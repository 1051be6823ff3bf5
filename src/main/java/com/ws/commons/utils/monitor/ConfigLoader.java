/*
 * Loads the "Monitor"/"config" map and replaces its "Storage" value, a storage name, with that
 * storage's own config, keeping the name under "StorageName". It returns null when the map or the
 * Storage entry is missing, or on any exception such as a failed cast.
 */
package com.ws.commons.utils.monitor;

import com.ws.cedf.config.ConfigUtils;

import java.util.Map;

public class ConfigLoader {
    public static Map<String, Object> loadConfig() {
        Map<String, Object> map;
        try {
            map = (Map<String, Object>) ConfigUtils.getConfig("Monitor",
                    "config");
            if (map == null) {
                return null;
            }
            if (map.get("Storage") == null) {
                return null;
            }
            map.put("StorageName", (String) map.get("Storage"));
            map.put("Storage", ConfigUtils.getConfig("Storage",
                    (String) map.get("Storage")));
        } catch (Exception e) {
            return null;
        }
        return map;
    }

}
