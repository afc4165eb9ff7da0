/* Stand-in for the report server's session information (ISessionInfo) that a host hands to the engine's tasks. */
package com.obvivio.host;

import com.obvivio.reportapi.enginemanager.ISessionInfo;

import java.util.Locale;

/**
 * Session information of a local host: a user of a volume in workgroup mode
 * (not enterprise), without authentication id, run-as user, application
 * path or working folder.
 */
public class LocalSessionInfo implements ISessionInfo
{
	private String volumeName;
	private String userName;
	private Locale locale;
	private String archiveFileId;
	private String objectId;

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
		return null;
	}

	public String getRunAsUser( )
	{
		return null;
	}

	public String getAppPath( )
	{
		return null;
	}

	public boolean isEnterprise( )
	{
		return false;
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
		return null;
	}
}
