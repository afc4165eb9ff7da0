/* Stand-in for the maker's transient store (com.obvivio.transientstore): expiry callback of a transient item. */
package com.obvivio.transientstore;

/**
 * Called by the store when a transient item expires.
 */
public interface ITransientItemEventHandler
{

	/**
	 * Returns true to let the store clean the item up (unless the item is set
	 * to recurring clean-up, in which case it stays registered); false keeps
	 * the item as it is. The handler may re-arm the item with expireIn.
	 */
	boolean onCleanup( ITransientItem item );
}
