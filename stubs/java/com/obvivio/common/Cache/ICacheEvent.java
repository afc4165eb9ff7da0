/* Stand-in for the maker's common library (com.obvivio.common.Cache): event raised by a cache's purge timer. */
package com.obvivio.common.Cache;

/**
 * Event handed to {@link LRUCache#handleCacheEvent(ICacheEvent)} each time the purge timer fires.
 */
public interface ICacheEvent
{
}
