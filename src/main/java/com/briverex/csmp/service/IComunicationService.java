package com.briverex.csmp.service;

import java.util.Map;

public interface IComunicationService {
	/**
	 * Config key under which a communication service is looked up.
	 */
	String PARAM_COMUNICATION_SERVICE = "ComunicationService";

	/**
	 * 发送信息
	 *
	 * @param entry
	 */
	boolean send(Map<String, Object> entry);

	/**
	 * 接收到数据，并处理
	 *
	 * @param entry
	 */
	void onEvent(Map<String, Object> entry);

	/**
	 * 获取相关属性
	 *
	 * @return
	 */
	<T> T getSomeAttribute(Map<String, Object> entry, String... others);

}
