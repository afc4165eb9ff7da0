/* Stand-in for the maker's common library (com.obvivio.common.util): exception text helpers. */
package com.obvivio.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into log text.
 */
public class ExceptionUtil
{
	private ExceptionUtil()
	{
	}

	/**
	 * @return the full stack trace of the throwable, causes included.
	 */
	public static String getStackTrace(Throwable t)
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	/**
	 * @return one line with the class and message of the throwable and of each of its causes.
	 */
	public static String encapsulatedExceptionString(Throwable t)
	{
		StringBuilder text = new StringBuilder();
		for (Throwable cur = t; cur != null; cur = cur.getCause())
		{
			text.append(cur == t ? " " : " Caused by: ").append(cur.getClass().getName());
			if (cur.getMessage() != null)
			{
				text.append(": ").append(cur.getMessage());
			}
		}
		return text.toString();
	}
}
