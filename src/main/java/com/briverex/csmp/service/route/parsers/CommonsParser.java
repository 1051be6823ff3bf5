/*
 * Evaluates one comparison between the trimmed property value and the compare value, picking the
 * operator by a case-insensitive match on the symbol; result_list is never touched. A null
 * property or symbol, or an unknown symbol, yields false.
 */
package com.briverex.csmp.service.route.parsers;

import com.briverex.csmp.service.route.IParser;

import java.util.Arrays;
import java.util.List;

public class CommonsParser implements IParser
{
	String[] parseable_symbol =
		{ "=", "!=", "Contain", ">=", "<=", "StartsWith", "EndWith", "In", "IgnoreCaseIn" };

	public boolean parser(String property_value, String compare_symbol, String compare_value,
		List<String> result_list)
	{
		if (property_value == null || compare_symbol == null)
		{
			return false;
		}

		compare_symbol = compare_symbol.trim();
		property_value = property_value.trim();

		if ("=".equalsIgnoreCase(compare_symbol))
		{
			return property_value.equals(compare_value);
		}
		else if ("!=".equalsIgnoreCase(compare_symbol))
		{
			return !property_value.equals(compare_value);
		}
		else if ("Contain".equalsIgnoreCase(compare_symbol))
		{
			// The direction is reversed: the compare value must contain the property, so property
			// "ab" matches compare value "xaby".
			return compare_value == null ? false : compare_value.contains(property_value);
		}
		else if (">=".equalsIgnoreCase(compare_symbol))
		{
			// Ordering is lexicographic String order, not numeric: "10" >= "9" is false because
			// '1' sorts before '9'.
			return property_value.compareTo(compare_value) >= 0;
		}
		else if ("<=".equalsIgnoreCase(compare_symbol))
		{
			return property_value.compareTo(compare_value) <= 0;
		}
		else if ("StartsWith".equalsIgnoreCase(compare_symbol))
		{
			return property_value.startsWith(compare_value);
		}
		else if ("EndWith".equalsIgnoreCase(compare_symbol))
		{
			return property_value.endsWith(compare_value);
		}
		else if ("In".equalsIgnoreCase(compare_symbol))
		{
			if (compare_value == null) { return false; }

			// The compare value is a pipe-separated list matched exactly, so "a|b|c" matches "b"
			// but not "B" or " b".
			return Arrays.asList(compare_value.split("\\|")).contains(property_value);
		}
		else if ("IgnoreCaseIn".equalsIgnoreCase(compare_symbol))
		{
			if (compare_value == null) { return false; }

			// Both sides are lowercased before the lookup, so "A|B" matches "b".
			return Arrays.asList(compare_value.toLowerCase().split("\\|"))
					.contains(property_value.toLowerCase());
		}

		return false;
	}

	public List<String> getParseableSymbol()
	{
		return Arrays.asList(parseable_symbol);
	}

}
