/* Stand-in for the maker's repository library (com.obvivio.repository.file): a repository file. */
package com.obvivio.repository.file;

/**
 * A file of the repository (or of the transient store).
 */
public interface IRepositoryFile
{

	/**
	 * Path of the file in the volume, or its transient id.
	 */
	String getLogicalPath( );

	/**
	 * Physical file on disk, may be null.
	 */
	String getPhysicalFilePath( ) throws RepositoryFileException;

	/**
	 * File type: the extension without the dot.
	 */
	String getFileType( );

	String getObjectID( );

	String getObjectName( );

	long getVersion( );

	String getVersionName( );

	boolean isTransient( );
}
