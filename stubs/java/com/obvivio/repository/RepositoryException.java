/* Stand-in for the maker's repository library (com.obvivio.repository): base checked exception of repository access. */
package com.obvivio.repository;

/**
 * Error raised while accessing the repository.
 */
public class RepositoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryException( String message )
	{
		super( message );
	}
}
