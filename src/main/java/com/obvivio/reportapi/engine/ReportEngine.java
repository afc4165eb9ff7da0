package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.transientstore.IWorkspace;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base of the report engines: configuration, work area, started flag and
 * the table of supported (task type, file type) pairs.
 */
public abstract class ReportEngine implements IReportEngine
{

	private static Logger logger = Logger.getLogger( ReportEngine.class.getName( ) );

	protected String engineName;
	protected boolean isEngineStarted = false;
	protected ReportEngineConfig reportEngineConfig;
	protected IWorkspace workspace;
	protected ClassPathManager classPathManager;
	protected boolean allowTransientACL = false;

	private final Set<TaskInfo> supportedTasks = new HashSet<TaskInfo>( );

	/**
	 * Sets the configuration, and the class path settings read from it;
	 * called before initialize().
	 */
	public void setReportEngineConfig( ReportEngineConfig config )
	{
		this.reportEngineConfig = config;
		this.classPathManager = new ClassPathManager( config );
	}

	public ReportEngineConfig getReportEngineConfig( )
	{
		return reportEngineConfig;
	}

	/**
	 * Sets the engine's work area; called before startup().
	 */
	public void setWorkspace( IWorkspace workspace )
	{
		this.workspace = workspace;
	}

	/**
	 * Marks the engine started; engines call it at the end of their startup.
	 */
	public void startup( ) throws JREMException
	{
		isEngineStarted = true;
		logger.info( "Report engine " + engineName + " started." ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void shutdown( )
	{
		isEngineStarted = false;
		logger.info( "Report engine " + engineName + " shut down." ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Root folder of the engine installation: the current directory.
	 */
	public String getEngineRoot( )
	{
		return new File( "" ).getAbsolutePath( ); //$NON-NLS-1$
	}

	public IVolumeManager getVolumeManager( )
	{
		return ReportEngineManager.getInstance( ).getVolumeManager( );
	}

	public boolean allowTransientACL( )
	{
		return allowTransientACL;
	}

	/**
	 * Registers the tasks the engine supports (addSupportedTask); called by
	 * initialize().
	 */
	protected abstract void initSupportedTasks( ReportEngineConfig config );

	/**
	 * Registers a (task type, file type) pair; registering it again has no
	 * effect.
	 */
	protected void addSupportedTask( TaskInfo taskInfo )
	{
		supportedTasks.add( taskInfo );
	}

	public boolean isSupportedTask( TaskInfo taskInfo )
	{
		return supportedTasks.contains( taskInfo );
	}
}
