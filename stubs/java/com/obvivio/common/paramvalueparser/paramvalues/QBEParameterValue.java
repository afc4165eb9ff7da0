/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.paramvalues): multi-value (query by example) parameter value. */
package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.util.AcLocale;

import java.util.List;

/**
 * The values of a query-by-example text: values separated by '|', with '\' escaping the next character.
 */
public class QBEParameterValue implements IParameterValue
{
	private final List<Object> values;
	private final int dataType;

	public QBEParameterValue(List<Object> values, int dataType)
	{
		this.values = values;
		this.dataType = dataType;
	}

	public List<Object> getValues()
	{
		return values;
	}

	public int getDataType()
	{
		return dataType;
	}

	/**
	 * @return the values as a query-by-example text.
	 */
	public String getValue(AcLocale locale)
	{
		return ParameterUtil.escapeQBECharacters(ParameterUtil.getListOfStringValues(this, locale), dataType);
	}

	/**
	 * @return the values as an Object[].
	 */
	public Object getValueAsObject()
	{
		return values.toArray();
	}
}
