/* Stand-in for the maker's common library (com.obvivio.common.util): cache of locale formatting contexts. */
package com.obvivio.common.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one {@link AcLocale} per locale name.
 */
public class LocaleManager
{
	private static final LocaleManager instance = new LocaleManager();

	private final Map<String, AcLocale> locales = new ConcurrentHashMap<String, AcLocale>();

	private LocaleManager()
	{
	}

	public static LocaleManager instance()
	{
		return instance;
	}

	/**
	 * @param name a locale name "ll_CC"; the country part may be empty or missing
	 */
	public AcLocale getLocale(String name)
	{
		return locales.computeIfAbsent(name, key ->
		{
			String[] parts = key.split("_", 3);
			return new AcLocale(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
		});
	}
}
