/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.parsers): parsing of parameter value texts. */
package com.obvivio.common.paramvalueparser.parsers;

import static com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil.*;

import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.common.paramvalueparser.paramvalues.QBEParameterValue;
import com.obvivio.common.util.AcLocale;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parses parameter value texts of a parser data type (TYPE_ constants of {@link ParameterUtil}) in a locale.
 * Numbers use the locale's separators; dates and times use the locale's patterns or ISO forms (yyyy-MM-dd HH:mm:ss).
 * Multi-value texts are query-by-example lists: values separated by '|', '\' escapes the next character.
 */
public class ParserManager
{
	private static final ParserManager instance = new ParserManager();

	private static final String[] ISO_DATE = { "yyyy-MM-dd" };
	private static final String[] ISO_TIME = { "HH:mm:ss", "HH:mm" };
	private static final String[] ISO_DATETIME = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private ParserManager()
	{
	}

	public static ParserManager instance()
	{
		return instance;
	}

	/**
	 * @param multiValue true for a query-by-example list, which gives a {@link QBEParameterValue}
	 * @return the value, or null for a null text; an empty text of a non-string type is a null value
	 * @throws ParseException if a number or boolean is malformed
	 * @throws java.text.ParseException if a date or time is malformed
	 * @throws TokenMgrError if a query-by-example text ends with a lone '\'
	 */
	public IParameterValue getValue(String text, int dataType, boolean multiValue, AcLocale locale)
			throws ParseException, java.text.ParseException
	{
		if (text == null)
		{
			return null;
		}
		if (!multiValue)
		{
			return ParameterUtil.getIParameterValueFromObject(parse(text, dataType, locale), dataType);
		}
		List<Object> values = new ArrayList<Object>();
		for (String item : splitQBE(text))
		{
			values.add(parse(item, dataType, locale));
		}
		return new QBEParameterValue(values, dataType);
	}

	private static List<String> splitQBE(String text)
	{
		List<String> items = new ArrayList<String>();
		if (text.isEmpty())
		{
			return items;
		}
		StringBuilder item = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\')
			{
				if (++i == text.length())
				{
					throw new TokenMgrError("Lexical error at column " + i + ": lone '\\' at the end of \"" + text + "\"");
				}
				item.append(text.charAt(i));
			}
			else if (c == '|')
			{
				items.add(item.toString());
				item.setLength(0);
			}
			else
			{
				item.append(c);
			}
		}
		items.add(item.toString());
		return items;
	}

	private static Object parse(String text, int dataType, AcLocale locale) throws ParseException, java.text.ParseException
	{
		if (dataType == TYPE_STRING)
		{
			return text;
		}
		String s = text.trim();
		if (s.isEmpty())
		{
			return null;
		}
		Locale javaLocale = locale.getLocale();
		switch (dataType)
		{
		case TYPE_BOOLEAN:
			if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s))
				return Boolean.valueOf(s);
			throw new ParseException("Not a boolean value: " + text);
		case TYPE_INTEGER:
			try
			{
				return parseNumber(s, javaLocale).intValueExact();
			}
			catch (ArithmeticException e)
			{
				throw new ParseException("Not an integer value: " + text);
			}
		case TYPE_FLOAT:
			return parseNumber(s, javaLocale).doubleValue();
		case TYPE_DECIMAL:
			return parseNumber(s, javaLocale);
		case TYPE_DATE:
			return new java.sql.Date(parseDate(s, javaLocale, new String[] { locale.getDatePattern() }, ISO_DATE).getTime());
		case TYPE_TIME:
			return new java.sql.Time(parseDate(s, javaLocale, new String[] { locale.getTimePattern() }, ISO_TIME).getTime());
		case TYPE_DATETIME:
			return parseDate(s, javaLocale, new String[] { locale.getDateTimePattern(), locale.getDatePattern() },
					ISO_DATETIME);
		default:
			return text;
		}
	}

	private static BigDecimal parseNumber(String s, Locale locale) throws ParseException
	{
		DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		format.setParseBigDecimal(true);
		ParsePosition pos = new ParsePosition(0);
		Number number = format.parse(s, pos);
		if (!(number instanceof BigDecimal) || pos.getIndex() != s.length())
		{
			throw new ParseException("Not a number: " + s);
		}
		return (BigDecimal) number;
	}

	private static Date parseDate(String s, Locale locale, String[] localePatterns, String[] isoPatterns)
			throws java.text.ParseException
	{
		List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();
		for (String pattern : localePatterns)
		{
			formats.add(new SimpleDateFormat(pattern, locale));
		}
		for (String pattern : isoPatterns)
		{
			formats.add(new SimpleDateFormat(pattern, Locale.ROOT));
		}
		for (SimpleDateFormat format : formats)
		{
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(s, pos);
			if (date != null && pos.getIndex() == s.length())
			{
				return date;
			}
		}
		throw new java.text.ParseException("Unparseable date/time: \"" + s + "\"", 0);
	}
}
