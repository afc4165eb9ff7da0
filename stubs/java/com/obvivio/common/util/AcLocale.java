/* Stand-in for the maker's common library (com.obvivio.common.util): locale formatting context of the parameter parsers. */
package com.obvivio.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A locale with the date and time patterns used to show and read parameter values.
 */
public class AcLocale
{
	private final Locale locale;
	private final String datePattern;
	private final String timePattern;

	public AcLocale(Locale locale)
	{
		this.locale = locale;
		// short date of the locale with a four digit year, medium time
		this.datePattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale))
				.toPattern().replaceAll("(?<!y)yy(?!y)", "yyyy");
		this.timePattern = ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)).toPattern();
	}

	public Locale getLocale()
	{
		return locale;
	}

	public String getDatePattern()
	{
		return datePattern;
	}

	public String getTimePattern()
	{
		return timePattern;
	}

	public String getDateTimePattern()
	{
		return datePattern + " " + timePattern;
	}
}
