/* Stand-in for the maker's transient store (com.obvivio.transientstore): a transient folder. */
package com.obvivio.transientstore;

/**
 * A folder of the transient store.
 */
public interface ITransientFolder extends ITransientItem
{

	String getPhysicalPath( );

	/**
	 * The folder no longer expires.
	 */
	void noExpiration( );
}
