/*
 * One test within a route rule: the message property named here is compared with a fixed value,
 * using the parser registered for the comparison symbol.
 */
package com.briverex.csmp.service.route;

import java.util.List;
import java.util.Map;

public class Condition {
    private String m_property_name;
    private String m_compare_symbol;
    private String m_compare_value;

    public String getPropertyName() {
        return m_property_name;
    }

    public void setPropertyName(String m_property_name) {
        this.m_property_name = m_property_name;
    }

    public String getCompareSymbol() {
        return m_compare_symbol;
    }

    public void setCompareSymbol(String m_compare_symbol) {
        this.m_compare_symbol = m_compare_symbol;
    }

    public String getCompareValue() {
        return m_compare_value;
    }

    public void setCompareValue(String m_compare_value) {
        this.m_compare_value = m_compare_value;
    }

    public Condition(String pn, String cs, String v) {
        this.m_property_name = pn;
        this.m_compare_symbol = cs;
        this.m_compare_value = v;
    }

    /**
     * An unknown symbol fails the condition, and with it the whole rule; the parser also receives
     * the rule's working result list for this call.
     */
    public boolean check(Map<String, Object> pm, List<String> result_list) {
        IParser parser = ParserManager.getParser(getCompareSymbol());
        if (parser == null)
            return false;
        String property_value = (String) pm.get(getPropertyName());
        return parser.parser(property_value, getCompareSymbol(), getCompareValue(), result_list);
    }

}
