package com.ws.commons.interfaces;

/**
 * 配置项标记
 */
public interface IConfig {

}
