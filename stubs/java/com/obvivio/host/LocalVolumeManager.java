/* Stand-in for the report server's volume manager (IVolumeManager) that a host hands to the engine: a volume in a local folder. */
package com.obvivio.host;

import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileInvalidItemException;

import java.io.File;
import java.util.ArrayList;

/**
 * A volume whose files are the files under a local folder: the logical path
 * "/a/b.rptdesign" (optionally ending with ";version") is the file a/b.rptdesign
 * of the folder. Every file has the single version 1. The resource folder is a
 * folder of the volume. Any session with a user may read the files of this
 * volume.
 */
public class LocalVolumeManager implements IVolumeManager
{
	private String volumeName;
	private File volumeFolder;
	private String resourceFolder;
	private String iPortalURL;

	/**
	 * @param volumeName name of the volume
	 * @param volumeFolder the local folder holding the volume's files
	 * @param resourceFolder logical path of the resource folder, e.g. "/Resources"
	 * @param iPortalURL base URL of the viewer for hyperlinks, may be null
	 */
	public LocalVolumeManager( String volumeName, String volumeFolder,
			String resourceFolder, String iPortalURL )
	{
		this.volumeName = volumeName;
		this.volumeFolder = new File( volumeFolder ).getAbsoluteFile( );
		this.resourceFolder = resourceFolder;
		this.iPortalURL = iPortalURL;
	}

	public ResourceFileMetaData getPhysicalPath( ISessionInfo sessionInfo,
			String logicalPath ) throws RepositoryException
	{
		checkUser( sessionInfo );
		File file = getFile( logicalPath );
		return new ResourceFileMetaData( file.getAbsolutePath( ), logicalPath,
				LocalRepositoryFile.VERSION );
	}

	public ResourceFileMetaData getPhysicalPath( ISessionInfo sessionInfo,
			String logicalPath, String authID, String volumeName )
			throws RepositoryException
	{
		if ( volumeName != null && !volumeName.equals( this.volumeName ) )
			throw new RepositoryException( "Unknown volume " + volumeName );
		return getPhysicalPath( sessionInfo, logicalPath );
	}

	public void getFilesPermission( ISessionInfo sessionInfo,
			ArrayList<ResourceFileMetaData> resources )
			throws RepositoryException
	{
		checkUser( sessionInfo );
		for ( ResourceFileMetaData resource : resources )
		{
			if ( !new File( resource.getAbsolutePath( ) ).canRead( ) )
				throw new RepositoryFileInvalidItemException(
						LocalRepositoryFile.ITEM_NOT_FOUND,
						resource.getLogicalpath( ), null );
		}
	}

	public IInputRepositoryFile getDatamartDataFile( String name,
			ISessionInfo sessionInfo, boolean specificVersion, int version )
			throws RepositoryException
	{
		String logicalPath = name + ".data";
		if ( specificVersion )
			logicalPath += ";" + version;
		return getInputFile( sessionInfo, logicalPath );
	}

	public IInputRepositoryFile getDatamartDesignFile( String name,
			ISessionInfo sessionInfo ) throws RepositoryException
	{
		return getInputFile( sessionInfo, name + ".datadesign" );
	}

	public String getBIRTResourcePath( )
	{
		return new File( volumeFolder, resourceFolder ).getAbsolutePath( );
	}

	public String getBIRTResourcePath( ISessionInfo sessionInfo )
	{
		return getBIRTResourcePath( );
	}

	/**
	 * Resources are looked up as files of the volume first.
	 */
	public boolean isResourcePathLogical( ISessionInfo sessionInfo )
	{
		return true;
	}

	/**
	 * The volume has no application folder.
	 */
	public String getVolumeAppPath( ISessionInfo sessionInfo )
	{
		return null;
	}

	public String getVolumeReourcePath( ISessionInfo sessionInfo )
	{
		return resourceFolder;
	}

	public String getIPortalURL( String volumeName )
	{
		return iPortalURL;
	}

	/**
	 * An input file of the volume for the logical path.
	 */
	public LocalRepositoryFile getInputFile( ISessionInfo sessionInfo,
			String logicalPath ) throws RepositoryException
	{
		checkUser( sessionInfo );
		File file = getFile( logicalPath );
		return new LocalRepositoryFile( stripVersion( logicalPath ),
				file.getAbsolutePath( ) );
	}

	private void checkUser( ISessionInfo sessionInfo ) throws RepositoryException
	{
		if ( sessionInfo == null || sessionInfo.getUserName( ) == null )
			throw new RepositoryException( "No user to access volume " + volumeName );
	}

	/**
	 * The existing file of a logical path; a version other than 1 does not
	 * exist.
	 */
	private File getFile( String logicalPath ) throws RepositoryException
	{
		String path = stripVersion( logicalPath );
		int semicolon = logicalPath.lastIndexOf( ';' );
		if ( semicolon >= 0 && !logicalPath.substring( semicolon + 1 ).equals(
				Long.toString( LocalRepositoryFile.VERSION ) ) )
			throw new RepositoryFileInvalidItemException(
					LocalRepositoryFile.ITEM_NOT_FOUND, logicalPath, null );
		File file = volumeFolder.toPath( ).resolve(
				path.startsWith( "/" ) ? path.substring( 1 ) : path ).normalize( ).toFile( );
		if ( !file.isFile( ) )
			throw new RepositoryFileInvalidItemException(
					LocalRepositoryFile.ITEM_NOT_FOUND, logicalPath, null );
		return file;
	}

	private static String stripVersion( String logicalPath )
	{
		int semicolon = logicalPath.lastIndexOf( ';' );
		return semicolon < 0 ? logicalPath : logicalPath.substring( 0, semicolon );
	}
}
