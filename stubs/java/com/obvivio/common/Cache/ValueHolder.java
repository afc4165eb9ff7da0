/* Stand-in for the maker's common library (com.obvivio.common.Cache): cache map entry. */
package com.obvivio.common.Cache;

/**
 * Holds a cached value; K is the key type of the cache.
 */
public class ValueHolder<K, V>
{
	private final V value;

	public ValueHolder(V value)
	{
		this.value = value;
	}

	public V getValue()
	{
		return value;
	}
}
