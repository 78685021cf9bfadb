/*
 * Parses a String to long; null, non-String or bad input gives 0.
 */
package com.fenviro.teacher.util;

public class ConvertUtils
{
	public static long toLong(Object v)
	{
		long val = 0;

		try
		{
			val = Long.parseLong((String) v);
		}
		catch (Throwable e)
		{
		}

		return val;
	}
}
