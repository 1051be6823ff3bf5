/*
 * Contract for comparison parsers, registered under every symbol they can evaluate.
 */
package com.briverex.csmp.service.route;

import java.util.List;

public interface IParser {
    boolean parser(String property_value, String compare_symbol, String compare_value, List<String> result_list);

    List<String> getParseableSymbol();
}
