package com.ws.cedf.service;

import java.util.Map;

/**
 * 服务接口
 */
public interface IService {
    /**
     * 初始化
     *
     * @param cfg
     */
    public void init(Map<String, Object> cfg);

    /**
     * 启动
     */
    public void start();

    /**
     * 停止
     */
    public void stop();
}
