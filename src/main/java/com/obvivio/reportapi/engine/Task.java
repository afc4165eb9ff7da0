package com.obvivio.reportapi.engine;

import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.transientstore.IWorkspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of all tasks: the request settings every task reads, the task
 * identity and state, and the lifecycle defaults.
 */
public abstract class Task implements ITask
{

	protected static Logger logger = Logger.getLogger( Task.class.getName( ) );

	private static final AtomicInteger nextTaskID = new AtomicInteger( 0 );

	protected IReportEngine reportEngine;
	protected int taskID;
	protected int taskType;
	/** 0, or TASK_STATE_CANCELLED / TASK_STATE_ENGINE_CANCELLED */
	protected volatile int taskState;
	protected JREMContext jremContext;

	protected Locale locale = Locale.getDefault( );
	protected TimeZone timeZone;
	protected ISessionInfo sessionInfo;
	protected String userName;
	protected List<String> userACL;
	protected String workingFolder;
	protected IWorkspace workspace;
	protected ServerContext serverContext;
	protected FileType fileType;

	protected String requestID;
	protected String requestType;
	protected String serverURI;
	protected String dispatcherSOAPURL;
	protected Object httpServletRequest;
	protected boolean ignoreNonFatalError = false;
	protected JREMException error;

	public Task( IReportEngine reportEngine, int taskType )
	{
		this.reportEngine = reportEngine;
		this.taskType = taskType;
		this.taskID = nextTaskID.incrementAndGet( );
		this.jremContext = new JREMContext( this );
	}

	/**
	 * Called before the setters; nothing to set up here.
	 */
	public void initialize( ) throws JREMException
	{
	}

	/**
	 * Called after the setters, before doTask; nothing to prepare here.
	 */
	public void doPrepare( ) throws JREMException
	{
	}

	public abstract void doTask( ) throws JREMException;

	/**
	 * Marks the task cancelled; subclasses also cancel their engine task.
	 */
	public void cancel( )
	{
		taskState = TASK_STATE_CANCELLED;
		if ( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( "Task " + taskID + " (" + getTaskTypeName( ) + ") cancelled." );
		}
	}

	/**
	 * Called when the task is done; subclasses release their document
	 * references.
	 */
	public void destroy( )
	{
	}

	public String dumpTask( )
	{
		return getTaskTypeName( ) + System.getProperty( "line.separator" ) //$NON-NLS-1$
				+ dumpTaskGeneralInfo( );
	}

	/**
	 * The request settings common to all tasks, one per line.
	 */
	protected String dumpTaskGeneralInfo( )
	{
		String ln = System.getProperty( "line.separator" ); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder( );
		sb.append( "taskID=" ).append( taskID ).append( ln ); //$NON-NLS-1$
		sb.append( "taskType=" ).append( getTaskTypeName( ) ).append( ln ); //$NON-NLS-1$
		sb.append( "volume=" ).append( getVolumeName( ) ).append( ln ); //$NON-NLS-1$
		sb.append( "user=" ).append( getUserName( ) ).append( ln ); //$NON-NLS-1$
		sb.append( "locale=" ).append( locale ).append( ln ); //$NON-NLS-1$
		sb.append( "timeZone=" ).append( getTimeZoneID( ) ).append( ln ); //$NON-NLS-1$
		sb.append( "workingFolder=" ).append( workingFolder ).append( ln ); //$NON-NLS-1$
		sb.append( "requestID=" ).append( requestID ); //$NON-NLS-1$
		return sb.toString( );
	}

	/**
	 * Logs an exception with its stack trace.
	 */
	protected void logException( Exception e )
	{
		logger.log( Level.SEVERE, "Task " + taskID + " (" + getTaskTypeName( ) //$NON-NLS-1$ //$NON-NLS-2$
				+ "), SoapRequestID " + getSoapRequestID( ) + ": " //$NON-NLS-1$ //$NON-NLS-2$
				+ e.getLocalizedMessage( ), e );
	}

	/**
	 * Splits a security id list ("id1,id2;id3") into the ACL list.
	 */
	protected List<String> convertACLStringToList( String aclString )
	{
		List<String> acl = new ArrayList<String>( );
		if ( aclString != null )
		{
			for ( String id : aclString.split( "[,;]" ) ) //$NON-NLS-1$
			{
				id = id.trim( );
				if ( id.length( ) > 0 )
				{
					acl.add( id );
				}
			}
		}
		return acl;
	}

	/**
	 * Gives a non-transient input file with a relative logical path the
	 * absolute repository path, resolved against the working folder.
	 */
	protected void toAbsolutePath( IInputRepositoryFile file )
			throws JREMException
	{
		if ( file == null || file.isTransient( ) )
		{
			return;
		}
		String path = file.getLogicalPath( );
		if ( path != null && !JremUtil.isAbsolutePath( path ) )
		{
			String base = workingFolder != null ? workingFolder : JremUtil
					.getWorkingFolder( sessionInfo );
			String absolutePath = JremUtil.resolvePath( base, path );
			if ( !JremUtil.isAbsolutePath( absolutePath ) )
			{
				absolutePath = "/" + absolutePath; //$NON-NLS-1$
			}
			file.setLogicalPath( absolutePath );
		}
	}

	private String getTaskTypeName( )
	{
		return taskTypeNames[taskType];
	}

	public int getTaskID( )
	{
		return taskID;
	}

	public int getTaskType( )
	{
		return taskType;
	}

	public int getState( )
	{
		return taskState;
	}

	public IReportEngine getReportEngine( )
	{
		return reportEngine;
	}

	public IJREMContext getJREMContext( )
	{
		return jremContext;
	}

	public Locale getLocale( )
	{
		return locale;
	}

	public void setLocale( Locale locale )
	{
		this.locale = locale;
	}

	public void setTimeZone( TimeZone timeZone )
	{
		this.timeZone = timeZone;
	}

	public String getTimeZoneID( )
	{
		return timeZone == null ? null : timeZone.getID( );
	}

	public ISessionInfo getSessionInfo( )
	{
		return sessionInfo;
	}

	public void setSessionInfo( ISessionInfo sessionInfo )
	{
		this.sessionInfo = sessionInfo;
	}

	/**
	 * The user of the request, else the session's user.
	 */
	public String getUserName( )
	{
		if ( userName == null && sessionInfo != null )
		{
			return sessionInfo.getUserName( );
		}
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	public List<String> getUserACL( )
	{
		return userACL;
	}

	public void setUserACL( List<String> userACL )
	{
		this.userACL = userACL;
	}

	public String getVolumeName( )
	{
		return sessionInfo == null ? null : sessionInfo.getVolumeName( );
	}

	public String getAuthID( )
	{
		return sessionInfo == null ? null : sessionInfo.getAuthID( );
	}

	public String getSOAPDispatcherURL( )
	{
		return dispatcherSOAPURL;
	}

	public void setSOAPDispatcherURL( String dispatcherSOAPURL )
	{
		this.dispatcherSOAPURL = dispatcherSOAPURL;
	}

	public String getServerURI( )
	{
		return serverURI;
	}

	public void setServerURI( String serverURI )
	{
		this.serverURI = serverURI;
	}

	public String getSoapRequestID( )
	{
		return requestID;
	}

	public void setRequestID( String requestID )
	{
		this.requestID = requestID;
	}

	public void setRequestType( String requestType )
	{
		this.requestType = requestType;
	}

	public void setFileType( FileType fileType )
	{
		this.fileType = fileType;
	}

	public void setWorkingFolder( String workingFolder )
	{
		this.workingFolder = workingFolder;
	}

	public void setWorkspace( IWorkspace workspace )
	{
		this.workspace = workspace;
	}

	public Object getHttpServletRequest( )
	{
		return httpServletRequest;
	}

	public void setHttpServletRequest( Object request )
	{
		this.httpServletRequest = request;
	}

	public boolean isIgnoreNonFatalError( )
	{
		return ignoreNonFatalError;
	}

	public void setIgnoreNonFatalError( boolean ignore )
	{
		this.ignoreNonFatalError = ignore;
	}

	public void setError( JREMException error )
	{
		this.error = error;
	}

	public JREMException getError( )
	{
		return error;
	}

	/**
	 * Wakes up the threads waiting on the task (e.g. for the first page).
	 */
	public synchronized void onTaskEvent( int event )
	{
		notifyAll( );
	}
}
