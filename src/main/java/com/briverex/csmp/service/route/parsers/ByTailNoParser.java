/*
 * Resolves a tail number to a user id for routing. When the symbol is ByTailNo, the trimmed
 * property value is looked up through UserUtils, and a non-empty id is appended to the caller's
 * result list and reported as a match.
 */
package com.briverex.csmp.service.route.parsers;

import com.briverex.csmp.service.route.IParser;
import com.briverex.csmp.service.user.UserUtils;

import java.util.Arrays;
import java.util.List;

public class ByTailNoParser implements IParser
{
	String[] parseable_symbol =
		{ "ByTailNo", };

	public boolean parser(String property_value, String compare_symbol, String compare_value,
		List<String> result_list)
	{
		if (compare_symbol == null)
		{
			return false;
		}

		if (property_value == null)
		{
			// A null value is looked up as an empty string rather than rejected.
			property_value = "";
		}

		compare_symbol = compare_symbol.trim();
		property_value = property_value.trim();

		if (parseable_symbol[0].equals(compare_symbol))
		{
			String userid = UserUtils.getUserIdByTailNo(property_value); 
			if (userid != null && !userid.isEmpty())
			{
				result_list.add(userid);
				return true;
			}
		}

		return false;
	}

	public List<String> getParseableSymbol()
	{
		return Arrays.asList(parseable_symbol);
	}

}
