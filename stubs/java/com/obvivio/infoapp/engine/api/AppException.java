/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): the error of the app API. */
package com.obvivio.infoapp.engine.api;

/**
 * Thrown by the InfoApp engine.
 */
public class AppException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AppException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
