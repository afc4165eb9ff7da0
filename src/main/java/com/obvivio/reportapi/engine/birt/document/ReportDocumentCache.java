/*
 * Keeps cached report documents in a least-recently-used cache keyed by document key, storing
 * DocumentCacheItem entries that wrap DocumentReference objects. Adding an item records the widest
 * and narrowest expiration times seen and returns the reference that already occupies the key, or
 * null when the item was inserted. Removing a key cleans up the removed item.
 * ReportDocumentManager drives the class through addItem, remove, get, touch and getKeys.
 */
package com.obvivio.reportapi.engine.birt.document;

import com.obvivio.common.Cache.ICacheEvent;
import com.obvivio.common.Cache.LRUCache;
import com.obvivio.common.Cache.LRUCacheItem;
import com.obvivio.common.Cache.ValueHolder;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

public class ReportDocumentCache extends LRUCache {
	private static final Logger logger = Logger.getLogger(ReportDocumentCache.class.getName());
	
	public ReportDocumentCache(String name) {
		super(name);
	}
	
	/**
	 * Any cache event, whatever its kind, triggers the parent cache's purge.
	 */
	public void handleCacheEvent(ICacheEvent cacheEvent) throws IOException {
		super.purge();
	}
	
	/**
	 * The removed item's cleanUp runs here, so callers that remove a key do not clean up its
	 * document themselves.
	 */
	public LRUCacheItem remove(String pKey) {
		DocumentCacheItem docCacheItem = (DocumentCacheItem) super.remove(pKey);
		if (docCacheItem != null)
		{		
			docCacheItem.cleanUp();
		}
		return docCacheItem;
	}
	
	/**
	 * Keeps the expiration range before inserting. For example, with a maximum of 3600 and a
	 * minimum of 900, an item expiring in 600 lowers the minimum to 600.
	 */
	public synchronized DocumentReference addItem(DocumentCacheItem docCacheItem) {	
		DocumentReference docReference = null;
		int expTime = docCacheItem.getExpirationTime(); 
		if (expTime > this.maxExpirationTime) {
			this.maxExpirationTime = expTime;
		} else if (expTime < this.minExpirationTime) {
			this.minExpirationTime = expTime;
		}
		docReference = put(docCacheItem);
		return docReference;
	}
	
	/**
	 * Returns null for a null key or a new insert. For an existing key it marks that key as
	 * recently used and returns its reference without replacing it; the caller then decides
	 * whether to reuse that reference.
	 */
	public synchronized DocumentReference put(DocumentCacheItem docCacheItem) {
		DocumentReference existDocRef = null;
		String key = docCacheItem.getKey();

		if (key == null) {
			return null;
		}
		
		ValueHolder<String, LRUCacheItem> vh = (ValueHolder<String, LRUCacheItem>) map.get(key);
		
		if (vh != null) {
			touch(key, vh);
			DocumentCacheItem docItem = (DocumentCacheItem) ((ValueHolder) map.get(key)).getValue();
			existDocRef = docItem.getValue();
		} else {
			super.put(docCacheItem);
		}
		
		return existDocRef;
	}
	
	protected void touch(String key, ValueHolder<String, LRUCacheItem> item) {
		super.touch(key,item);
	}
	
	/**
	 * Package-level touch also updates the entry's access statistics; an unknown or null key does
	 * nothing.
	 */
	void touch(String key) {
		if (key != null) {
			ValueHolder<String, LRUCacheItem> item = (ValueHolder<String, LRUCacheItem>) map.get(key);
			if (item != null) {
				touch(key,item);
				((LRUCacheItem)item.getValue()).updateAccessStatistics();
			}
		}
	
	}

	/**
	 * Returns a copy of the current keys, so callers can remove entries while they loop over the
	 * array.
	 */
	public String[] getKeys() {
		String[] keys = new String[0];
		Set<String> keySet = map.keySet();
		if (keySet != null) {
			keys = keySet.toArray(keys);
		}
		return keys;
	}
}
