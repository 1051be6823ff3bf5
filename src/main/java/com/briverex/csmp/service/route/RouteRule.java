/*
 * A route rule returns its result list only when all of its conditions pass.
 */
package com.briverex.csmp.service.route;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RouteRule {
    private List<Condition> m_condition_list = new ArrayList<Condition>();
    private List<String> m_result_list;
    private ThreadLocal<List<String>> m_result = new ThreadLocal<List<String>>();

    public List<String> getResultList() {
        return m_result_list;
    }

    public List<String> check(Map<String, Object> pm) {
        List<String> result_list = m_result.get();
        // Each call starts from a fresh copy of the configured results, so parsers working on the
        // list never alter m_result_list.
        if (result_list == null || result_list.isEmpty()) {
            result_list = new ArrayList<String>();
            result_list.addAll(m_result_list);
            m_result.set(result_list);
        }

        for (int i = 0; i < m_condition_list.size(); i++) {
            if (!m_condition_list.get(i).check(pm, result_list)) {
                // The thread-local is cleared on both exits so the next call on this thread starts
                // again from the configured list.
                m_result.remove();
                return null;
            }
        }
        m_result.remove();
        return result_list;
    }

    public void addCondition(Condition condition) {
        m_condition_list.add(condition);
    }

    public void setResultList(List<String> result_list) {
        this.m_result_list = result_list;
    }

}
