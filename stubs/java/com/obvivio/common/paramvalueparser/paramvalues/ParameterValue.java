/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.paramvalues): a single parameter value. */
package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.util.AcLocale;

/**
 * One value of a parser data type (see the TYPE_ constants of {@link ParameterUtil}).
 */
public class ParameterValue implements IParameterValue
{
	private final Object value;
	private final int dataType;

	public ParameterValue(Object value, int dataType)
	{
		this.value = value;
		this.dataType = dataType;
	}

	public String getValue(AcLocale locale)
	{
		return ParameterUtil.format(value, dataType, locale);
	}

	public Object getValueAsObject()
	{
		return value;
	}
}
