/*
 * Contract for a send-limit rule, looked up by its symbol and run against Redis.
 */
package com.briverex.csmp.service.msgsndlimit;

import com.ws.commons.utils.JedisUtil;

import java.util.Map;

public interface IStrategy {
    boolean check(JedisUtil jedis_util, Map<String, Object> params);
    String getStrategySymbol();
}
