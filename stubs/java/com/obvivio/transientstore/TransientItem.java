/* Stand-in for the maker's transient store (com.obvivio.transientstore): base of the items the store expires. */
package com.obvivio.transientstore;

/**
 * Base of transient items. The item keeps its own expiration state, so
 * expireIn and touch also work on an item that is not registered; the store
 * expires only registered items.
 */
public abstract class TransientItem implements ITransientItem
{
	private String id;

	// expiration period in seconds, -1 = never
	private int expirationTime = -1;

	// when the item expires (ms), valid if armed
	private long expiresAt;

	private boolean armed;

	private ITransientItemEventHandler eventHandler;

	private boolean recurringCleanUp;

	public TransientItem( String id )
	{
		this.id = id;
	}

	public String getId( )
	{
		return id;
	}

	public synchronized void expireIn( int seconds )
	{
		if ( seconds < 0 )
		{
			noExpiration( );
			return;
		}
		expirationTime = seconds;
		expiresAt = System.currentTimeMillis( ) + seconds * 1000L;
		armed = true;
	}

	public synchronized void touch( )
	{
		if ( expirationTime >= 0 )
		{
			expiresAt = System.currentTimeMillis( ) + expirationTime * 1000L;
			armed = true;
		}
	}

	public synchronized void noExpiration( )
	{
		expirationTime = -1;
		armed = false;
	}

	public synchronized int getExpirationTime( )
	{
		return expirationTime;
	}

	public synchronized void setEventHandler( ITransientItemEventHandler handler )
	{
		this.eventHandler = handler;
	}

	synchronized ITransientItemEventHandler getEventHandler( )
	{
		return eventHandler;
	}

	public synchronized void setRecurringCleanUp( boolean recurring )
	{
		this.recurringCleanUp = recurring;
	}

	synchronized boolean isRecurringCleanUp( )
	{
		return recurringCleanUp;
	}

	/**
	 * True if the item is due to expire at the given time.
	 */
	synchronized boolean isDue( long now )
	{
		return armed && now >= expiresAt;
	}

	/**
	 * Takes the item off the timer; it stays off unless re-armed.
	 */
	synchronized void disarm( )
	{
		armed = false;
	}

	/**
	 * Called by the store when the item is registered, with the registered
	 * item (this item itself).
	 */
	public void setTransientItem( ITransientItem transientItem )
	{
	}

	/**
	 * Releases what the item holds once it expired. Returns false if that is
	 * not possible yet; the store then tries again later.
	 */
	public abstract boolean cleanUp( );
}
