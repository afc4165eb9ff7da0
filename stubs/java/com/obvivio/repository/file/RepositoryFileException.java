/* Stand-in for the maker's repository library (com.obvivio.repository.file): error on a repository file. */
package com.obvivio.repository.file;

import com.obvivio.repository.RepositoryException;

import java.util.Locale;

/**
 * Error raised while accessing a repository file: an error code and the
 * item concerned.
 */
public class RepositoryFileException extends RepositoryException
{
	private static final long serialVersionUID = 1L;

	public RepositoryFileException( int code, String item, Locale locale )
	{
		super( "Repository error " + code + ": " + item );
	}
}
