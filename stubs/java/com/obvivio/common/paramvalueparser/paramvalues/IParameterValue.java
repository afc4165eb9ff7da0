/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.paramvalues): a parsed parameter value. */
package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.util.AcLocale;

/**
 * A typed parameter value.
 */
public interface IParameterValue
{
	/**
	 * @return the value as text in the given locale, or null for a null value.
	 */
	String getValue(AcLocale locale);

	/**
	 * @return the Java value (String, Double, BigDecimal, Integer, Boolean, Date...), or null.
	 */
	Object getValueAsObject();
}
