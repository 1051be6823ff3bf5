/*
 * Matches a fixed-length prefix of the trimmed property value against a pipe-separated list, with
 * the prefix length of 3 to 7 taken from the symbol. Null or empty inputs, an unknown symbol, or a
 * value shorter than the prefix all yield false.
 */
package com.briverex.csmp.service.route.parsers;

import com.briverex.csmp.service.route.IParser;

import java.util.Arrays;
import java.util.List;

public class LeftInParser implements IParser
{
	String[] parseable_symbol =
		{ "Left3In", "Left4In", "Left5In", "Left6In", "Left7In" };

	public boolean parser(String property_value, String compare_symbol, String compare_value,
		List<String> result_list)
	{
		if (property_value == null || property_value.isEmpty() || compare_value == null
			|| compare_value.isEmpty())
		{
			return false;
		}

		compare_symbol = compare_symbol.trim();
		property_value = property_value.trim();

		// The list is split once, before the symbol is checked, and is shared by every branch.
		List<String> compare_value_list = Arrays.asList(compare_value.split("\\|"));

		// For example, "13812345678" with Left3In and "138|139" takes "138" and matches. A
		// two-character value fails every length guard and falls through to false.
		if ("Left3In".equalsIgnoreCase(compare_symbol) && property_value.length() >= 3)
		{
			return compare_value_list.contains(property_value.substring(0, 3));
		}
		else if ("Left4In".equalsIgnoreCase(compare_symbol) && property_value.length() >= 4)
		{
			return compare_value_list.contains(property_value.substring(0, 4));
		}
		else if ("Left5In".equalsIgnoreCase(compare_symbol) && property_value.length() >= 5)
		{
			return compare_value_list.contains(property_value.substring(0, 5));
		}
		else if ("Left6In".equalsIgnoreCase(compare_symbol) && property_value.length() >= 6)
		{
			return compare_value_list.contains(property_value.substring(0, 6));
		}
		else if ("Left7In".equalsIgnoreCase(compare_symbol) && property_value.length() >= 7)
		{
			return compare_value_list.contains(property_value.substring(0, 7));
		}

		return false;
	}

	public List<String> getParseableSymbol()
	{
		return Arrays.asList(parseable_symbol);
	}

}
