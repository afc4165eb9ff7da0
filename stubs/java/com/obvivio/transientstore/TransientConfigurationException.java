/* Stand-in for the maker's transient store (com.obvivio.transientstore): the store's root folder is unusable. */
package com.obvivio.transientstore;

/**
 * The transient store is not configured correctly (its root folder cannot be
 * used).
 */
public class TransientConfigurationException extends TransientStoreException
{
	private static final long serialVersionUID = 1L;

	public TransientConfigurationException( String message )
	{
		super( message );
	}
}
