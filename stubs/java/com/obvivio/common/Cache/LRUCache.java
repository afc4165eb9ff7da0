/* Stand-in for the maker's common library (com.obvivio.common.Cache): LRU cache with a timed purge of expired items. */
package com.obvivio.common.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache of {@link LRUCacheItem}s kept in least-recently-used order. A daemon thread named after the cache raises an
 * {@link ICacheEvent} every purge period; by default the event purges the expired items.
 */
public class LRUCache
{
	private static final Logger logger = Logger.getLogger(LRUCache.class.getName());

	/** Longest purge period, in seconds. */
	private static final int PURGE_INTERVAL = 60;

	private static final ICacheEvent PURGE_EVENT = new ICacheEvent()
	{
	};

	/** Entries by key, least recently used first. */
	protected Map<String, ValueHolder<String, LRUCacheItem>> map =
			Collections.synchronizedMap(new LinkedHashMap<String, ValueHolder<String, LRUCacheItem>>());

	/** Largest item timeout seen, in seconds. */
	protected int maxExpirationTime = 0;

	/** Smallest item timeout seen, in seconds; when positive and under a minute it is the purge period. */
	protected int minExpirationTime = Integer.MAX_VALUE;

	private final String name;
	private volatile boolean running = true;
	private final Thread purgeThread;

	public LRUCache(String name)
	{
		this.name = name;
		purgeThread = new Thread(this::runPurgeTimer, name);
		purgeThread.setDaemon(true);
		purgeThread.start();
	}

	private void runPurgeTimer()
	{
		while (running)
		{
			int seconds = minExpirationTime > 0 && minExpirationTime < PURGE_INTERVAL ? minExpirationTime : PURGE_INTERVAL;
			try
			{
				Thread.sleep(seconds * 1000L);
			}
			catch (InterruptedException e)
			{
				break;
			}
			try
			{
				handleCacheEvent(PURGE_EVENT);
			}
			catch (IOException | RuntimeException e)
			{
				logger.log(Level.WARNING, "Purge of cache " + name + " failed", e);
			}
		}
	}

	/**
	 * Called by the purge timer; purges the expired items.
	 */
	public void handleCacheEvent(ICacheEvent cacheEvent) throws IOException
	{
		purge();
	}

	/**
	 * Removes every expired item through {@link #remove(String)}.
	 */
	public void purge()
	{
		for (String key : new ArrayList<String>(map.keySet()))
		{
			LRUCacheItem item = getQuiet(key);
			if (item != null && item.isExpired())
			{
				logger.fine("Cache " + name + " purges expired item " + key);
				remove(key);
			}
		}
	}

	/**
	 * Adds an item as the most recently used one, replacing an item with the same key.
	 * @return the replaced item, or null
	 */
	public synchronized LRUCacheItem put(LRUCacheItem item)
	{
		ValueHolder<String, LRUCacheItem> old = map.remove(item.getKey());
		map.put(item.getKey(), new ValueHolder<String, LRUCacheItem>(item));
		return old == null ? null : old.getValue();
	}

	/**
	 * Returns an item, marking it as the most recently used and recording the access.
	 * @return the item, or null if absent
	 */
	public synchronized LRUCacheItem get(String key)
	{
		ValueHolder<String, LRUCacheItem> vh = map.get(key);
		if (vh == null)
		{
			return null;
		}
		touch(key, vh);
		vh.getValue().updateAccessStatistics();
		return vh.getValue();
	}

	/**
	 * Returns an item without touching it.
	 * @return the item, or null if absent
	 */
	public synchronized LRUCacheItem getQuiet(String key)
	{
		ValueHolder<String, LRUCacheItem> vh = map.get(key);
		return vh == null ? null : vh.getValue();
	}

	/**
	 * Takes an item out of the cache; subclasses clean it up.
	 * @return the removed item, or null if absent
	 */
	public synchronized LRUCacheItem remove(String key)
	{
		ValueHolder<String, LRUCacheItem> vh = map.remove(key);
		return vh == null ? null : vh.getValue();
	}

	/**
	 * Moves an entry to the most recently used end.
	 */
	protected synchronized void touch(String key, ValueHolder<String, LRUCacheItem> item)
	{
		if (map.remove(key) != null)
		{
			map.put(key, item);
		}
	}

	/**
	 * Stops the purge timer.
	 */
	public void shutDown()
	{
		running = false;
		purgeThread.interrupt();
	}
}
