/*
 * Serves configuration as XML files stored under a base directory as type/key.xml, and parses them
 * into maps through XmlUtils. init must run first, because it sets the base path and the names
 * from the parameter map.
 */
package com.bl.config.impl;

import com.bl.config.IConfigClient;
import com.ws.commons.utils.XmlUtils;
import com.ws.log.LogUtils;

import java.util.Map;

public class XmlFileConfigClient implements IConfigClient {

	public static final String PARAM_CLUSTER_NAME = "ClusterName";

	public static final String PARAM_APPLICATION_NAME = "ApplicationName";

	public static final String PARAM_RESOURCE_PATH = "ResourcePath";

	public static final String PARAM_FILE_PATH = "FilePath";

	String m_base_path = null;

	String m_resource_path = null;

	String m_application_name = null;

	String m_cluster_name = null;

	@Override
	public void init(Map<String, Object> param) {
		m_base_path = (String) param.get(PARAM_FILE_PATH);
		m_resource_path = (String) param.get(PARAM_RESOURCE_PATH);
		m_application_name = (String) param.get(PARAM_APPLICATION_NAME);
		m_cluster_name = (String) param.get(PARAM_CLUSTER_NAME);
	}

	@Override
	public String getConfigString(String type, String key) {
		// Example: base path /data/conf, type Storage and key main give
		// /data/conf/Storage/main.xml. A null base path is formatted as the text "null".
		LogUtils.traceFormat("{}\t{}\t{}", XmlFileConfigClient.class.getSimpleName(), "getConfigString", String.format("%s/%s/%s.xml", m_base_path, type, key));
		return XmlUtils.FileToXMLString(String.format("%s/%s/%s.xml", m_base_path, type, key));
	}

	@Override
	public Map<String, Object> stringToMap(String config_string) {
		try {
			return XmlUtils.XMLString2MAP(config_string);
		} catch (Exception e) {
			// Parse failures come back unchecked, with the original exception kept as the cause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getClusterName() {
		// A null name and an empty name both yield an empty string.
		return m_cluster_name != null && !m_cluster_name.isEmpty() ? m_cluster_name : "";
	}

	@Override
	public String getApplicationName() {
		return m_application_name != null && !m_application_name.isEmpty() ? m_application_name : "";
	}

}
