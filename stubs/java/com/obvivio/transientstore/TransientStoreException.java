/* Stand-in for the maker's transient store (com.obvivio.transientstore): error of the transient store. */
package com.obvivio.transientstore;

import com.obvivio.repository.RepositoryException;

/**
 * Error raised by the transient store.
 */
public class TransientStoreException extends RepositoryException
{
	private static final long serialVersionUID = 1L;

	public TransientStoreException( String message )
	{
		super( message );
	}
}
