/* Stand-in for the maker's common library (com.obvivio.common.Cache): item of an LRUCache with an idle timeout. */
package com.obvivio.common.Cache;

/**
 * A cached item that expires after a number of idle seconds; a negative timeout never expires.
 * Subclasses hold the value and release it when they leave the cache.
 */
public abstract class LRUCacheItem
{
	private final String key;
	private final int expirationTime;
	private volatile long lastAccessTime = System.currentTimeMillis();

	/**
	 * @param timeout idle seconds before the item expires, -1 for never
	 */
	public LRUCacheItem(String key, int timeout)
	{
		this.key = key;
		this.expirationTime = timeout;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * @return the idle timeout in seconds, negative for never.
	 */
	public int getExpirationTime()
	{
		return expirationTime;
	}

	/**
	 * Records an access: the idle time starts again.
	 */
	public void updateAccessStatistics()
	{
		lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * @return true if the item has been idle longer than its timeout.
	 */
	public boolean isExpired()
	{
		return expirationTime >= 0 && System.currentTimeMillis() - lastAccessTime > expirationTime * 1000L;
	}
}
