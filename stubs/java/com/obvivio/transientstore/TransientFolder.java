/* Stand-in for the maker's transient store (com.obvivio.transientstore): a folder / workspace of the transient store. */
package com.obvivio.transientstore;

import java.io.File;
import java.util.logging.Logger;

/**
 * A transient folder on disk, deleted with its content when it expires.
 */
class TransientFolder extends TransientItem implements IWorkspace
{
	private static Logger logger = Logger.getLogger( TransientFolder.class.getName( ) );

	private File folder;

	TransientFolder( String id, File folder )
	{
		super( id );
		this.folder = folder;
	}

	public String getPhysicalPath( )
	{
		return folder.getAbsolutePath( );
	}

	public File createTemporaryFolder( String name )
	{
		File sub = new File( folder, name );
		sub.mkdirs( );
		return sub;
	}

	public boolean cleanUp( )
	{
		if ( !delete( folder ) )
			logger.warning( "Cannot delete transient folder " + folder );
		return true;
	}

	private static boolean delete( File f )
	{
		File[] children = f.listFiles( );
		if ( children != null )
		{
			for ( File child : children )
				delete( child );
		}
		return f.delete( ) || !f.exists( );
	}
}
