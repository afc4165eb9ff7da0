/* Stand-in for the maker's common library (com.obvivio.common.Cache): cache map entry. */
package com.obvivio.common.Cache;

/**
 * Holds a cached value with its key.
 */
public class ValueHolder<K, V>
{
	private final K key;
	private final V value;

	public ValueHolder(K key, V value)
	{
		this.key = key;
		this.value = value;
	}

	public K getKey()
	{
		return key;
	}

	public V getValue()
	{
		return value;
	}
}
