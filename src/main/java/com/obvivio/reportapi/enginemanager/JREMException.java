package com.obvivio.reportapi.enginemanager;

import java.util.Locale;
import java.util.MissingResourceException;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;
import com.obvivio.reportapi.engine.birt.i18n.JREMBirtResourceHandle;

/**
 * Report engine error: a 17xxx error code whose message, with the given
 * arguments, is read from the JREM message bundle in the task's locale.
 */
public class JREMException extends Exception
{

	private static final long serialVersionUID = 4815726348162531157L;

	/** message key prefix of the error codes in the bundle */
	private static final String KEY_PREFIX = "JREM.";

	public JREMException( int errorCode, Locale locale )
	{
		this( errorCode, new Object[0], null, locale );
	}

	public JREMException( int errorCode, String arg, Locale locale )
	{
		this( errorCode, new Object[]{ arg }, null, locale );
	}

	/**
	 * The message of the cause is the message argument.
	 */
	public JREMException( int errorCode, Throwable cause, Locale locale )
	{
		this( errorCode, new Object[]{ cause == null ? null
				: cause.getLocalizedMessage( ) }, cause, locale );
	}

	public JREMException( int errorCode, String arg, Throwable cause,
			Locale locale )
	{
		this( errorCode, new Object[]{ arg }, cause, locale );
	}

	public JREMException( int errorCode, String arg1, String arg2,
			Locale locale )
	{
		this( errorCode, new Object[]{ arg1, arg2 }, null, locale );
	}

	public JREMException( int errorCode, String arg1, String arg2,
			String arg3, Locale locale )
	{
		this( errorCode, new Object[]{ arg1, arg2, arg3 }, null, locale );
	}

	private JREMException( int errorCode, Object[] args, Throwable cause,
			Locale locale )
	{
		super( buildMessage( errorCode, args, locale ), cause );
	}

	/**
	 * "&lt;code&gt;: &lt;text&gt;" with the arguments put into the text; the
	 * arguments themselves when the code has no message.
	 */
	private static String buildMessage( int errorCode, Object[] args,
			Locale locale )
	{
		// missing or null arguments print as empty text
		Object[] values = new Object[]{ "", "", "" };
		for ( int i = 0; i < args.length; i++ )
		{
			values[i] = args[i] == null ? "" : args[i];
		}
		String text = null;
		try
		{
			// a null locale is the default one
			text = MessageFormat.format( new JREMBirtResourceHandle(
					locale == null ? null : ULocale.forLocale( locale ) )
					.getUResourceBundle( )
					.getString( KEY_PREFIX + errorCode ), values ).trim( );
		}
		catch ( MissingResourceException e )
		{
			// no message for the code: the raw arguments are used
		}
		if ( text == null )
		{
			StringBuilder sb = new StringBuilder( );
			for ( Object arg : args )
			{
				if ( arg != null )
				{
					sb.append( sb.length( ) > 0 ? ", " : "" ).append( arg );
				}
			}
			text = sb.toString( );
		}
		return errorCode + ": " + text;
	}
}
