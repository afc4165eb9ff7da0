package com.obvivio.reportapi.enginemanager.security;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Caches the security ids (ACL) of each user of a volume for a time; a
 * timer drops the expired entries.
 */
public class UserACLCacheManager
{

	private static Logger logger = Logger.getLogger( UserACLCacheManager.class.getName( ) );

	/** default time an ACL is kept, in seconds */
	private static final int DEFAULT_TIMEOUT = 20 * 60;

	private static UserACLCacheManager instance;

	private final long timeoutMillis;
	private final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>( );
	private final Timer timer;

	private static class Entry
	{

		final List<String> acl;
		final long expiresAt;

		Entry( List<String> acl, long expiresAt )
		{
			this.acl = acl;
			this.expiresAt = expiresAt;
		}
	}

	private UserACLCacheManager( int timeoutSec )
	{
		this.timeoutMillis = timeoutSec * 1000L;
		this.timer = new Timer( "UserACLCache", true ); //$NON-NLS-1$
		long period = Math.max( timeoutMillis, 1000L );
		timer.schedule( new TimerTask( )
		{

			public void run( )
			{
				purge( );
			}
		}, period, period );
	}

	/**
	 * Creates the cache (replacing a previous one) with the time an ACL is
	 * kept, in seconds.
	 */
	public static synchronized UserACLCacheManager initializeUserACLCacheManager(
			int timeoutSec )
	{
		if ( instance != null )
		{
			instance.shutdown( );
		}
		instance = new UserACLCacheManager( timeoutSec );
		logger.fine( "User ACL cache timeout: " + timeoutSec + "s" ); //$NON-NLS-1$ //$NON-NLS-2$
		return instance;
	}

	/**
	 * The cache; one with the default timeout if none was initialized.
	 */
	public static synchronized UserACLCacheManager getInstance( )
	{
		if ( instance == null )
		{
			instance = new UserACLCacheManager( DEFAULT_TIMEOUT );
		}
		return instance;
	}

	private static String key( String userName, String volumeName )
	{
		return userName + "@" + volumeName; //$NON-NLS-1$
	}

	/**
	 * The cached ACL of the user in the volume, null if absent or expired.
	 */
	public List<String> getUserACL( String userName, String volumeName )
	{
		String key = key( userName, volumeName );
		Entry entry = cache.get( key );
		if ( entry == null )
		{
			return null;
		}
		if ( entry.expiresAt <= System.currentTimeMillis( ) )
		{
			cache.remove( key );
			return null;
		}
		return entry.acl;
	}

	/**
	 * Caches the ACL of the user in the volume; a null ACL removes the
	 * entry.
	 */
	public void updateUserACLCache( String userName, String volumeName,
			List<String> acl )
	{
		String key = key( userName, volumeName );
		if ( acl == null )
		{
			cache.remove( key );
		}
		else
		{
			cache.put( key, new Entry( acl, System.currentTimeMillis( )
					+ timeoutMillis ) );
		}
	}

	private void purge( )
	{
		long now = System.currentTimeMillis( );
		for ( Map.Entry<String, Entry> e : cache.entrySet( ) )
		{
			if ( e.getValue( ).expiresAt <= now )
			{
				cache.remove( e.getKey( ), e.getValue( ) );
			}
		}
	}

	/**
	 * Stops the timer and empties the cache.
	 */
	public void shutdown( )
	{
		timer.cancel( );
		cache.clear( );
		synchronized ( UserACLCacheManager.class )
		{
			if ( instance == this )
			{
				instance = null;
			}
		}
	}
}
