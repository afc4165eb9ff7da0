/* Stand-in for the maker's common library (com.obvivio.common.localization): message bundle look-up. */
package com.obvivio.common.localization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Reads localized strings from resource bundles.
 */
public class LocalUtil
{
	private static final Logger logger = Logger.getLogger(LocalUtil.class.getName());

	private LocalUtil()
	{
	}

	/**
	 * @param bundleName base name of the bundle, e.g. "com.obvivio.reportapi.resources.Messages"
	 * @return the localized text, or the key itself when the bundle or the key is missing
	 */
	public static String getLocalizedString(String bundleName, String key, Locale locale)
	{
		try
		{
			return ResourceBundle.getBundle(bundleName, locale).getString(key);
		}
		catch (MissingResourceException e)
		{
			logger.warning("Missing message " + key + " in " + bundleName + ": " + e.getMessage());
			return key;
		}
	}
}
