/* Stand-in for the maker's transient store (com.obvivio.transientstore): a file of the transient store. */
package com.obvivio.transientstore;

import com.obvivio.repository.file.RepositoryFileException;

import java.io.File;
import java.util.logging.Logger;

/**
 * A transient file on disk with a reference count of its open users.
 */
public class TransientFile extends TransientItem implements ITransientFile
{
	private static Logger logger = Logger.getLogger( TransientFile.class.getName( ) );

	private File file;

	private int references = 0;

	TransientFile( String id, File file )
	{
		super( id );
		this.file = file;
	}

	public String getPhysicalFilePath( ) throws RepositoryFileException
	{
		return file.getAbsolutePath( );
	}

	public synchronized void addReference( )
	{
		references++;
	}

	public synchronized void removeReference( )
	{
		if ( references > 0 )
			references--;
	}

	/**
	 * Deletes the file unless it is still referenced.
	 */
	public synchronized boolean cleanUp( )
	{
		if ( references > 0 )
			return false;
		if ( file.exists( ) && !file.delete( ) )
		{
			logger.warning( "Cannot delete transient file " + file );
			file.deleteOnExit( );
		}
		return true;
	}
}
