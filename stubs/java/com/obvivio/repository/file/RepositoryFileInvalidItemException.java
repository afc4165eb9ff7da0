/* Stand-in for the maker's repository library (com.obvivio.repository.file): "item not found" error. */
package com.obvivio.repository.file;

import java.util.Locale;

/**
 * The requested repository item does not exist.
 */
public class RepositoryFileInvalidItemException extends RepositoryFileException
{
	private static final long serialVersionUID = 1L;

	public RepositoryFileInvalidItemException( int code, String item, Locale locale )
	{
		super( code, item, locale );
	}
}
