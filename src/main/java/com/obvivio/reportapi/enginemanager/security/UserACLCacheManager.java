package com.obvivio.reportapi.enginemanager.security;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the security ids (ACL) of each user of a volume for a time.
 */
public class UserACLCacheManager
{

	private static volatile UserACLCacheManager instance;

	private final long timeoutMillis;
	private final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>( );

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
	}

	/**
	 * Creates the cache (replacing a previous one) with the time an ACL is
	 * kept, in seconds.
	 */
	public static UserACLCacheManager initializeUserACLCacheManager(
			int timeoutSec )
	{
		instance = new UserACLCacheManager( timeoutSec );
		return instance;
	}

	/**
	 * The cache, null before initializeUserACLCacheManager.
	 */
	public static UserACLCacheManager getInstance( )
	{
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
			cache.remove( key, entry );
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

	/**
	 * Empties the cache.
	 */
	public void shutdown( )
	{
		cache.clear( );
	}
}
