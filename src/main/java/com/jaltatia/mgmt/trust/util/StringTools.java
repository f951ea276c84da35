package com.jaltatia.mgmt.trust.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the trust client.
 */
public class StringTools
{
	/**
	 * Characters that a store file path may not hold: control characters and those a shell
	 * would act on.
	 */
	private static final String INVALID_PATH_CHARS = ";|&`$<>*?\"'\n\r\0";

	public static List<String> toLowerCase(List<String> a_Values)
	{
		List<String> lower = new ArrayList<String>(a_Values.size());
		for (String value : a_Values)
		{
			lower.add(value == null ? null : value.toLowerCase());
		}
		return lower;
	}

	/**
	 * @return true when the path is null or holds a character it may not.
	 */
	public static boolean checkIfInvalidCharsExist(String a_Path)
	{
		if (a_Path == null)
			return true;
		for (char c : a_Path.toCharArray())
		{
			if (INVALID_PATH_CHARS.indexOf(c) >= 0 || Character.isISOControl(c))
				return true;
		}
		return false;
	}
}
