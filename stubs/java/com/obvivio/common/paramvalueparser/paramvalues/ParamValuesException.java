/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.paramvalues): parameter value error. */
package com.obvivio.common.paramvalueparser.paramvalues;

/**
 * Thrown when parsed parameter values cannot be used as asked.
 */
public class ParamValuesException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParamValuesException(String message)
	{
		super(message);
	}
}
