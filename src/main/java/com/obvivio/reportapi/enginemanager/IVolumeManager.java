package com.obvivio.reportapi.enginemanager;

import java.util.ArrayList;

import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;

/**
 * Maps the logical repository paths of a volume to physical files and
 * checks the permissions of the session's user.
 */
public interface IVolumeManager
{

	/**
	 * Gets the physical file of a logical path (optionally ending with
	 * ";version"). Throws if the file does not exist or cannot be read.
	 */
	ResourceFileMetaData getPhysicalPath( ISessionInfo sessionInfo,
			String logicalPath ) throws RepositoryException;

	/**
	 * Gets the physical file of a logical path for an explicit
	 * authentication id and volume.
	 */
	ResourceFileMetaData getPhysicalPath( ISessionInfo sessionInfo,
			String logicalPath, String authID, String volumeName )
			throws RepositoryException;

	/**
	 * Throws if the session's user cannot read every listed resource.
	 */
	void getFilesPermission( ISessionInfo sessionInfo,
			ArrayList<ResourceFileMetaData> resources )
			throws RepositoryException;

	/**
	 * Gets the data (.data) file of a datamart; the latest version unless
	 * specificVersion is set.
	 */
	IInputRepositoryFile getDatamartDataFile( String name,
			ISessionInfo sessionInfo, boolean specificVersion, int version )
			throws RepositoryException;

	/**
	 * Gets the design (.datadesign) file of a datamart.
	 */
	IInputRepositoryFile getDatamartDesignFile( String name,
			ISessionInfo sessionInfo ) throws RepositoryException;

	/**
	 * Folder on disk that holds the BIRT resources.
	 */
	String getBIRTResourcePath( );

	/**
	 * BIRT resource path for the session.
	 */
	String getBIRTResourcePath( ISessionInfo sessionInfo );

	/**
	 * True if the resource path is a logical repository path.
	 */
	boolean isResourcePathLogical( ISessionInfo sessionInfo );

	/**
	 * Application (home) folder of the volume for the session.
	 */
	String getVolumeAppPath( ISessionInfo sessionInfo );

	/**
	 * Logical resource folder of the volume.
	 */
	String getVolumeReourcePath( ISessionInfo sessionInfo );

	/**
	 * Base URL of the viewer for the volume.
	 */
	String getIPortalURL( String volumeName );
}
