/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.paramvalues): typing and formatting of parameter values. */
package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.common.util.AcLocale;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Parser data types, and conversion of parameter values to locale text and query-by-example texts.
 */
public class ParameterUtil
{
	/** Parser data type: String. */
	public static final int TYPE_STRING = 0;
	/** Parser data type: date and time, java.util.Date. */
	public static final int TYPE_DATETIME = 1;
	/** Parser data type: floating point, Double. */
	public static final int TYPE_FLOAT = 2;
	/** Parser data type: decimal, BigDecimal. */
	public static final int TYPE_DECIMAL = 3;
	/** Parser data type: Integer. */
	public static final int TYPE_INTEGER = 4;
	/** Parser data type: Boolean. */
	public static final int TYPE_BOOLEAN = 6;
	/** Parser data type: date, java.sql.Date. */
	public static final int TYPE_DATE = 7;
	/** Parser data type: time, java.sql.Time. */
	public static final int TYPE_TIME = 8;

	private ParameterUtil()
	{
	}

	public static IParameterValue getIParameterValueFromObject(Object value, int dataType)
	{
		return new ParameterValue(value, dataType);
	}

	public static IParameterValue getIParameterValueFromObject(Object value)
	{
		return new ParameterValue(value, getParameterDataTypeFromObject(value));
	}

	/**
	 * @return the parser data type matching the Java class of the value; TYPE_STRING for anything else.
	 */
	public static int getParameterDataTypeFromObject(Object value)
	{
		if (value instanceof java.sql.Date)
			return TYPE_DATE;
		if (value instanceof java.sql.Time)
			return TYPE_TIME;
		if (value instanceof Date)
			return TYPE_DATETIME;
		if (value instanceof BigDecimal)
			return TYPE_DECIMAL;
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
				|| value instanceof BigInteger)
			return TYPE_INTEGER;
		if (value instanceof Number)
			return TYPE_FLOAT;
		if (value instanceof Boolean)
			return TYPE_BOOLEAN;
		return TYPE_STRING;
	}

	/**
	 * Formats a value in the locale: numbers without grouping, dates with the patterns of the locale.
	 * @return the text, or null for a null value
	 */
	static String format(Object value, int dataType, AcLocale locale)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Date)
		{
			String pattern = locale.getDateTimePattern();
			if (dataType == TYPE_DATE || value instanceof java.sql.Date)
				pattern = locale.getDatePattern();
			else if (dataType == TYPE_TIME || value instanceof java.sql.Time)
				pattern = locale.getTimePattern();
			return new SimpleDateFormat(pattern, locale.getLocale()).format((Date) value);
		}
		if (value instanceof Number)
		{
			DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale.getLocale()));
			format.setMaximumFractionDigits(Integer.MAX_VALUE);
			return format.format(value);
		}
		return value.toString();
	}

	public static String[] getStringArrayFromObjectArray(Object[] values, int dataType, AcLocale locale)
	{
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			texts[i] = format(values[i], dataType, locale);
		}
		return texts;
	}

	/**
	 * @return the values as one query-by-example text.
	 */
	public static String getStringValueFromObjectArray(Object[] values, int dataType, AcLocale locale)
			throws IOException, ParseException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, java.text.ParseException
	{
		return escapeQBECharacters(Arrays.asList(getStringArrayFromObjectArray(values, dataType, locale)), dataType);
	}

	/**
	 * Joins value texts into a query-by-example text: escaped values separated by '|'; null counts as empty.
	 * @param dataType parser data type of the values; every type is escaped the same way
	 */
	public static String escapeQBECharacters(List<String> values, int dataType)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.size(); i++)
		{
			if (i > 0)
			{
				text.append('|');
			}
			String value = values.get(i);
			text.append(value == null ? "" : escapeQBESpecialCharsForString(value));
		}
		return text.toString();
	}

	/**
	 * Escapes the query-by-example special characters '\' and '|' with a '\'.
	 */
	public static String escapeQBESpecialCharsForString(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\").replace("|", "\\|");
	}

	/**
	 * @return the values as texts in the locale.
	 */
	public static List<String> getListOfStringValues(QBEParameterValue qbe, AcLocale locale)
	{
		List<String> texts = new ArrayList<String>();
		for (Object value : qbe.getValues())
		{
			texts.add(format(value, qbe.getDataType(), locale));
		}
		return texts;
	}

	/**
	 * @return the values, which must have been parsed as the given data type.
	 */
	public static Object[] getValueAsObjectArray(QBEParameterValue qbe, int dataType) throws ParamValuesException
	{
		if (qbe.getDataType() != dataType)
		{
			throw new ParamValuesException("Values of data type " + qbe.getDataType() + " asked as data type " + dataType);
		}
		return qbe.getValues().toArray();
	}
}
