package com.briverex.csmp.service.command;

import java.util.List;
import java.util.Map;

/**
 * 命令处理接口
 *
 */
public interface ICommandHandle {

    /**
     * 初始化接口
     * 
     * @param config
     */
    void init(Map<String, Object> config);

    /**
     * 命令处理
     * 
     * @param entity
     * @return
     * @throws Exception 
     */
    boolean handle(Map<String, Object> entity) throws Exception;

    /**
     * 获取命令字
     */
    List<String> getCommandSymbol();
}
