/*
 * Builds BIRT exceptions whose messages come from this plugin's localized resource bundle under a
 * fixed plugin ID. Bundles are created once per Locale and kept in a static concurrent map shared
 * by all instances, while the no-argument and message-only constructors use no bundle.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.birt.i18n.JREMBirtResourceHandle;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.birt.core.exception.BirtException;

public class JREMBirtException extends BirtException
{
    
	private static final long serialVersionUID = -7609374269026835276L;
	protected static String PLUGIN_ID = "com.obvivio.reportapi.engine.birt";
	protected static ConcurrentMap<Locale,UResourceBundle> resourceBundles = new ConcurrentHashMap<Locale,UResourceBundle>();
	
	public JREMBirtException()
	{
		super();
	}

	/**
	 * @param messageID
	 * @param messageArgument
	 * @param locale
	 */
	public JREMBirtException( String messageID, Object messageArgument, Locale locale )
	{
		super( PLUGIN_ID, messageID, messageArgument, getResourceBundle(locale) );
	}

	/**
	 * @param messageID
	 * @param messageArguments
	 * @param locale
	 */
	public JREMBirtException( String messageID, Object[] messageArguments, Locale locale )
	{
		super( PLUGIN_ID, messageID,messageArguments, getResourceBundle(locale));
	}
	
	/**
	 * The locale must be non-null, since ConcurrentHashMap rejects null keys. The lookup and the
	 * put are separate steps, so two threads missing the same locale may each build a bundle, and
	 * the later put wins.
	 */
	static UResourceBundle getResourceBundle(Locale locale){
       // resource bundles are cached per locale
	   UResourceBundle rb = resourceBundles.get(locale);
	   if (rb == null){
	    rb = new JREMBirtResourceHandle( ULocale.forLocale(locale)).getUResourceBundle();  
	    resourceBundles.put(locale,rb);
	   }
	   return rb;
	   
	 }
	
	/**
	 * Same as the array form, but also keeps the underlying cause.
	 */
	public JREMBirtException( String messageID, Object[] messageArguments, Throwable cause,Locale locale){
	  super( PLUGIN_ID, messageID,messageArguments, getResourceBundle(locale),cause);
	}
	
	public JREMBirtException(String msg)
    {
        super(msg);
    }
}
