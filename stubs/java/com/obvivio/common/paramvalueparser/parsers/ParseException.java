/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.parsers): value syntax error. */
package com.obvivio.common.paramvalueparser.parsers;

/**
 * Thrown when a parameter value text does not fit its data type.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException(String message)
	{
		super(message);
	}
}
