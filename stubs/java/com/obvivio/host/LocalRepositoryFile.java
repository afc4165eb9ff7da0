/* Stand-in for the report server's repository files (IInputRepositoryFile / IOutputRepositoryFile) that a host hands to a task. */
package com.obvivio.host;

import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.repository.file.RepositoryFileInvalidItemException;
import com.obvivio.transientstore.TransientManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * A repository file backed by a local file, for reading or writing. It has a
 * single version (1); its object id and name are the file name without the
 * extension; the owner has every permission on it. The page count is
 * recorded as set. A logical path that is a transient id makes the file
 * transient.
 */
public class LocalRepositoryFile implements IInputRepositoryFile, IOutputRepositoryFile
{
	// "item not found"
	static final int ITEM_NOT_FOUND = 19007;

	static final long VERSION = 1;

	private String logicalPath;
	private File file;
	private long pageCount = -1;

	public LocalRepositoryFile( String logicalPath, String physicalPath )
	{
		this.logicalPath = logicalPath;
		this.file = new File( physicalPath );
	}

	public String getLogicalPath( )
	{
		return logicalPath;
	}

	public void setLogicalPath( String logicalPath )
	{
		this.logicalPath = logicalPath;
	}

	public String getPhysicalFilePath( ) throws RepositoryFileException
	{
		return file.getAbsolutePath( );
	}

	public String getFileType( )
	{
		int dot = logicalPath.lastIndexOf( '.' );
		return dot < 0 ? "" : logicalPath.substring( dot + 1 );
	}

	public String getObjectID( )
	{
		return getObjectName( );
	}

	public String getObjectName( )
	{
		String name = logicalPath.substring( logicalPath.lastIndexOf( '/' ) + 1 );
		int dot = name.lastIndexOf( '.' );
		return dot < 0 ? name : name.substring( 0, dot );
	}

	public long getVersion( )
	{
		return VERSION;
	}

	public String getVersionName( )
	{
		return null;
	}

	public boolean isTransient( )
	{
		return TransientManager.isTransientFile( logicalPath );
	}

	/**
	 * The file has no access control list.
	 */
	public List<String> getUserACL( )
	{
		return null;
	}

	public Calendar getLastModificationTime( )
	{
		Calendar time = Calendar.getInstance( );
		time.setTimeInMillis( file.lastModified( ) );
		return time;
	}

	public void checkPermission( String perms ) throws RepositoryFileException
	{
		if ( !file.canRead( ) )
			throw new RepositoryFileInvalidItemException( ITEM_NOT_FOUND, logicalPath, null );
	}

	public boolean hasPermission( String perm ) throws RepositoryFileException
	{
		return file.canRead( );
	}

	public String getFileInfo( )
	{
		return logicalPath + ";" + VERSION + " (" + file.getAbsolutePath( ) + ")";
	}

	public void setPageCount( long pageCount ) throws RepositoryFileException
	{
		this.pageCount = pageCount;
	}

	/**
	 * The page count a task set, -1 if none.
	 */
	public long getPageCount( )
	{
		return pageCount;
	}
}
