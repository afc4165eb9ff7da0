package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.ReportEngineConfig;

/**
 * Class path settings of an engine, read from its configuration.
 */
public class ClassPathManager
{

	/** configuration key of the folder of the script library jars */
	public static final String BIRT_SCRIPT_LIB_PATH = "BIRTScriptLibPath"; //$NON-NLS-1$

	private final String birtScriptLibPath;

	public ClassPathManager( ReportEngineConfig config )
	{
		this.birtScriptLibPath = config.getProperty( BIRT_SCRIPT_LIB_PATH );
	}

	/**
	 * Folder of the jars added to the report scripts' class path; may be
	 * relative to the web application, or null.
	 */
	public String getBIRTScriptLibPath( )
	{
		return birtScriptLibPath;
	}
}
