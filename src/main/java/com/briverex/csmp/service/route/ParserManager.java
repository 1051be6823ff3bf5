/*
 * Registry of IParser implementations found by a classpath scan of the parsers package, built when
 * the class loads. Each parser is instantiated reflectively and mapped under every symbol it
 * lists, so one parser can serve several symbols, and Condition looks parsers up by symbol.
 */
package com.briverex.csmp.service.route;

import com.ws.commons.utils.ClassUtil;
import com.ws.commons.utils.ReflectUtils;
import com.ws.log.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParserManager {
    private static Map<String, IParser> m_parser_map = null;

    static {
        loadParser();
    }

    public static void loadParser() {
        m_parser_map = new ConcurrentHashMap<>();
        List<Class> parser_class_list = ClassUtil.getAllClassByInterface(IParser.class, "com.briverex.csmp.service.route.parsers");
        // Finding no parser classes is a startup error; thrown from the static block, it makes
        // class loading fail.
        if (parser_class_list == null || parser_class_list.isEmpty()) {
            throw new RuntimeException("RouteService route parser class is null");
        }
        for (Class<?> c : parser_class_list) {
            if (c == null)
                continue;
            try {
                IParser parser = (IParser) ReflectUtils.newObject(c.getName());
                if (parser != null && parser.getParseableSymbol() != null) {
                    for (String symbol : parser.getParseableSymbol())
                        m_parser_map.put(symbol, parser);
                }
            } catch (Exception e) {
                LogUtils.warn("加载路由解析器时出错", e);
            }
        }
    }

    public static IParser getParser(String type) {
        if (type == null || type.isEmpty())
            return null;
        return m_parser_map.get(type);
    }
}
