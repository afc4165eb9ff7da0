/* Stand-in for the report server's session information (ISessionInfo) that a host hands to the engine's tasks. */
package com.obvivio.host;

import com.obvivio.reportapi.enginemanager.ISessionInfo;

import java.util.Locale;

/**
 * Session information of a local host: a plain holder. The session is in
 * workgroup mode (not enterprise) unless set otherwise.
 */
public class LocalSessionInfo implements ISessionInfo
{
	private String volumeName;
	private String userName;
	private Locale locale;
	private String authID;
	private String runAsUser;
	private String appPath;
	private boolean enterprise = false;
	private String archiveFileId;
	private String objectId;
	private String workingFolder;

	public LocalSessionInfo( String volumeName, String userName, Locale locale )
	{
		this.volumeName = volumeName;
		this.userName = userName;
		this.locale = locale;
	}

	public String getVolumeName( )
	{
		return volumeName;
	}

	public String getUserName( )
	{
		return userName;
	}

	public Locale getLocale( )
	{
		return locale;
	}

	public String getAuthID( )
	{
		return authID;
	}

	public void setAuthID( String authID )
	{
		this.authID = authID;
	}

	public String getRunAsUser( )
	{
		return runAsUser;
	}

	public void setRunAsUser( String runAsUser )
	{
		this.runAsUser = runAsUser;
	}

	public String getAppPath( )
	{
		return appPath;
	}

	public void setAppPath( String appPath )
	{
		this.appPath = appPath;
	}

	public boolean isEnterprise( )
	{
		return enterprise;
	}

	public void setEnterprise( boolean enterprise )
	{
		this.enterprise = enterprise;
	}

	public String getArchiveFileId( )
	{
		return archiveFileId;
	}

	public void setArchiveFileId( String archiveFileId )
	{
		this.archiveFileId = archiveFileId;
	}

	public String getObjectId( )
	{
		return objectId;
	}

	public void setObjectId( String objectId )
	{
		this.objectId = objectId;
	}

	public String getWorkingFolder( )
	{
		return workingFolder;
	}

	public void setWorkingFolder( String workingFolder )
	{
		this.workingFolder = workingFolder;
	}
}
