/* Stand-in for the maker's common library (com.obvivio.common.paramvalueparser.parsers): lexical error of the QBE scanner. */
package com.obvivio.common.paramvalueparser.parsers;

/**
 * Thrown when a query-by-example text cannot be split into tokens.
 */
public class TokenMgrError extends Error
{
	private static final long serialVersionUID = 1L;

	public TokenMgrError(String message)
	{
		super(message);
	}
}
