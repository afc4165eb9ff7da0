/*
 * A mutable holder of request state whose accessors simply store and return references. The only
 * behaviour is the job status text, which appendToJobStatus grows and getJobStatus snapshots.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.transientstore.IWorkspace;

/**
 * The server state a BIRT engine task can reach through its app context
 * (key "ServerContext"): volume, user, session, work area, and the job
 * status text.
 */
public class ServerContext
{

	private String volumeName;
	private String userName;
	private String authenticationId;
	private String userAgentString;
	private IWorkspace workspace;
	private IVolumeManager volumeManager;
	private ISessionInfo sessionInformation;
	/**
	 * Final, so the status is only ever added to, never replaced; StringBuffer synchronizes each
	 * append and toString call.
	 */
	private final StringBuffer jobStatus = new StringBuffer( );

	public String getVolumeName( )
	{
		return volumeName;
	}

	public void setVolumeName( String volumeName )
	{
		this.volumeName = volumeName;
	}

	public String getUserName( )
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	public String getAuthenticationId( )
	{
		return authenticationId;
	}

	public void setAuthenticationId( String authenticationId )
	{
		this.authenticationId = authenticationId;
	}

	public String getUserAgentString( )
	{
		return userAgentString;
	}

	public void setUserAgentString( String userAgentString )
	{
		this.userAgentString = userAgentString;
	}

	public IWorkspace getWorkspace( )
	{
		return workspace;
	}

	public void setWorkspace( IWorkspace workspace )
	{
		this.workspace = workspace;
	}

	public IVolumeManager getVolumeManager( )
	{
		return volumeManager;
	}

	public void setVolumeManager( IVolumeManager volumeManager )
	{
		this.volumeManager = volumeManager;
	}

	public ISessionInfo getSessionInformation( )
	{
		return sessionInformation;
	}

	public void setSessionInformation( ISessionInfo sessionInformation )
	{
		this.sessionInformation = sessionInformation;
	}

	/**
	 * Appends text (e.g. an error and its stack trace) to the job status.
	 */
	public void appendToJobStatus( String text )
	{
		// Null is skipped; StringBuffer would otherwise append the four letters "null".
		if ( text != null )
		{
			jobStatus.append( text );
		}
	}

	public String getJobStatus( )
	{
		// Returns a snapshot of the text so far: later appends do not change a string already
		// returned, and it is empty before the first append.
		return jobStatus.toString( );
	}
}
