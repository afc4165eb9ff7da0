package com.obvivio.reportapi.enginemanager;

import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Configuration of a report engine: its properties and, when it runs in a
 * web application, the servlet context.
 */
public class ReportEngineConfig
{

	private final Properties configProperties;
	private final ServletContext servletContext;

	/**
	 * @param configProperties the settings (null for none); values are
	 *            strings except a few objects such as "BirtClassLoader"
	 * @param servletContext the web application, may be null
	 */
	public ReportEngineConfig( Properties configProperties,
			ServletContext servletContext )
	{
		this.configProperties = configProperties == null ? new Properties( )
				: configProperties;
		this.servletContext = servletContext;
	}

	public Properties getConfigProperties( )
	{
		return configProperties;
	}

	/**
	 * The string value of a setting, null if absent.
	 */
	public String getProperty( String name )
	{
		return configProperties.getProperty( name );
	}

	/**
	 * May be null.
	 */
	public ServletContext getServletContext( )
	{
		return servletContext;
	}
}
