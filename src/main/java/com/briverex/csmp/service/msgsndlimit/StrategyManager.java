/*
 * Registry of IStrategy implementations found by a classpath scan of the strategy package, built
 * when the class loads. Each class found is instantiated reflectively and stored under the symbol
 * it reports, and getStrategy looks strategies up by that symbol.
 */
package com.briverex.csmp.service.msgsndlimit;

import com.ws.commons.utils.ClassUtil;
import com.ws.commons.utils.ReflectUtils;
import com.ws.log.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StrategyManager {
    private static Map<String, IStrategy> m_strategy_map = null;

    static {
        loadStrategy();
    }

    public static void loadStrategy() {
        m_strategy_map = new ConcurrentHashMap<>();
        // Finding no strategy classes is a startup error; thrown from the static block, it makes
        // class loading fail.
        List<Class> strategy_class_list = ClassUtil.getAllClassByInterface(IStrategy.class, "com.briverex.csmp.service.msgsndlimit.strategy");
        if (strategy_class_list == null || strategy_class_list.isEmpty()) {
            throw new RuntimeException("MsgSndLimitService Strategy class is null");
        }
        for (Class<?> c : strategy_class_list) {
            if (c == null)
                continue;
            try {
                IStrategy strategy = (IStrategy) ReflectUtils.newObject(c.getName());
                if (strategy != null && strategy.getStrategySymbol() != null) {
                    // When two strategies report the same symbol, the one processed later keeps
                    // it.
                    m_strategy_map.put(strategy.getStrategySymbol(), strategy);
                }
            } catch (Exception e) {
                LogUtils.warn("加载用户发送总量限制策略时出错", e);
            }
        }
    }

    public static IStrategy getStrategy(String type) {
        if (type == null || type.isEmpty())
            return null;
        return m_strategy_map.get(type);
    }
}
