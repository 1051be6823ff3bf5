package com.ws.cedf.config;

import java.util.HashMap;
import java.util.Map;

import com.bl.config.IConfigClient;
import com.bl.config.impl.XmlFileConfigClient;
import com.ws.commons.utils.ReflectUtils;
import com.ws.log.LogUtils;

/**
 * Static access to the node's config client. Until init is called, the client reads the files
 * under "conf".
 */
public class ConfigUtils {

	private static volatile IConfigClient m_client = null;

	/**
	 * Creates the client named by the config's "class" entry and inits it with the config.
	 */
	public static void init(Map<String, Object> config) {
		try {
			IConfigClient client = (IConfigClient) ReflectUtils.newObject((String) config.get(IConfigClient.PARAM_CLASS));
			client.init(config);
			// Assigned only after init succeeds, so a failure leaves the previous client in place.
			m_client = client;
		} catch (Exception e) {
			throw new RuntimeException("config client can't be created: " + config, e);
		}
	}

	private static IConfigClient getClient() {
		if (m_client == null) {
			Map<String, Object> config = new HashMap<String, Object>();
			config.put(XmlFileConfigClient.PARAM_FILE_PATH, "conf");
			IConfigClient client = new XmlFileConfigClient();
			client.init(config);
			m_client = client;
		}
		return m_client;
	}

	/**
	 * The config of the type and name as a new map, or null when it is missing or unreadable.
	 */
	@SuppressWarnings("unchecked")
	public static <V> V getConfig(String type, String name) {
		try {
			String config_string = getClient().getConfigString(type, name);
			if (config_string == null) {
				return null;
			}
			return (V) getClient().stringToMap(config_string);
		} catch (Exception e) {
			// Any failure, a parse error included, is logged and answered with null, the same as a
			// missing config.
			LogUtils.warnFormat("{}\t{}\t{}\t{}", ConfigUtils.class.getSimpleName(), type, name, e);
			return null;
		}
	}

	public static String getCluster() {
		return getClient().getClusterName();
	}

	/**
	 * This is the name that "node" commands are matched against.
	 */
	public static String getId() {
		return getClient().getApplicationName();
	}
}
