/* Stand-in for the maker's transient store (com.obvivio.transientstore): an item of the transient store. */
package com.obvivio.transientstore;

/**
 * An item of the transient store with a sliding expiration.
 */
public interface ITransientItem
{

	String getId( );

	/**
	 * Expires the item the given number of seconds from now; 0 expires it
	 * now, a negative value never.
	 */
	void expireIn( int seconds );

	/**
	 * Restarts the expiration period.
	 */
	void touch( );

	/**
	 * The expiration period in seconds, -1 if the item never expires.
	 */
	int getExpirationTime( );

	/**
	 * Sets the handler called on expiry, null for none.
	 */
	void setEventHandler( ITransientItemEventHandler handler );

	/**
	 * If set, the item stays registered after its handler accepts a clean-up.
	 */
	void setRecurringCleanUp( boolean recurring );
}
