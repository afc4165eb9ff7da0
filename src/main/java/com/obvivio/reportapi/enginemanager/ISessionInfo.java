package com.obvivio.reportapi.enginemanager;

import java.util.Locale;

/**
 * Information on the session a task runs in.
 */
public interface ISessionInfo
{

	String getVolumeName( );

	String getUserName( );

	Locale getLocale( );

	String getAuthID( );

	String getRunAsUser( );

	/**
	 * Application folder of the current request, may be empty.
	 */
	String getAppPath( );

	/**
	 * False in workgroup mode.
	 */
	boolean isEnterprise( );

	/**
	 * Transient id of the current document or design.
	 */
	String getArchiveFileId( );

	void setArchiveFileId( String archiveFileId );

	String getObjectId( );

	void setObjectId( String objectId );

	String getWorkingFolder( );
}
