/*
 * Enforces a per-user remaining send quota kept in a Redis hash named BaseKey_MaxLimit_userId,
 * which holds the remaining LimitCount and a BlockSendFlag.
 */
package com.briverex.csmp.service.msgsndlimit.strategy;

import com.briverex.csmp.service.msgsndlimit.IStrategy;
import com.ws.commons.utils.JedisUtil;
import com.ws.log.LogUtils;

import java.util.Map;

import redis.clients.jedis.JedisCommands;

public class MaxLimitStrategy implements IStrategy {
    static final String STRATEGY_SYMBOL = "MaxLimit";
    static final String BASE_KEY = "BaseKey";
    static final String KEY_SEPARATOR = "_";
    static final String BLOCK_SEND_FLAG = "BlockSendFlag";
    static final String LIMIT_COUNT = "LimitCount";

    @Override
    public boolean check(JedisUtil jedis_util, Map<String, Object> params) {
        JedisCommands jedis = null;
        try {
            jedis = jedis_util.getJedis();
            String userid = (String) params.get("userId");
            String basekey = (String) params.get(BASE_KEY);
            // A missing or non-numeric feeCount throws here and is turned into false by the catch
            // below.
            int fee_count = Integer.valueOf((String) params.get("feeCount"));
            String key = String.format("%s%s%s%s%s", basekey, KEY_SEPARATOR, STRATEGY_SYMBOL, KEY_SEPARATOR, userid);
            String block_send_flag = jedis.hget(key, BLOCK_SEND_FLAG);
            // Only an explicit No, in any letter case, lets a send through; a missing flag or Yes
            // blocks it.
            if (!"No".equalsIgnoreCase(block_send_flag))
                return false;
            // HINCRBY subtracts the fee atomically; with 5 left and a fee of 7 the count becomes
            // -2, the send is rejected, the user is blocked and the count stays at -2.
            long limit_count = jedis.hincrBy(key, LIMIT_COUNT, -1 * fee_count);
            if (limit_count < 0) {
                jedis.hset(key, BLOCK_SEND_FLAG, "Yes");
                return false;
            }
            // Reaching exactly zero, for example 3 left and a fee of 3, allows this send but
            // blocks later ones.
            if (limit_count == 0L)
                jedis.hset(key, BLOCK_SEND_FLAG, "Yes");
            return true;
        } catch (Exception e) {
            LogUtils.warnFormat("{}", "MaxLimitStrategy exec method error", e);
            return false;
        } finally {
            jedis_util.returnResource(jedis);
        }
    }

    @Override
    public String getStrategySymbol() {
        return STRATEGY_SYMBOL;
    }
}
