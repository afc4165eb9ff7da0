/* Stand-in for the maker's repository library (com.obvivio.repository.file): a file a task reads. */
package com.obvivio.repository.file;

import java.util.Calendar;
import java.util.List;

/**
 * A repository file opened for reading.
 */
public interface IInputRepositoryFile extends IRepositoryFile
{

	/**
	 * Security ids of the file's access control list, may be null.
	 */
	List<String> getUserACL( );

	Calendar getLastModificationTime( );

	/**
	 * Throws unless the user has every permission letter in perms (e.g. "RSE").
	 */
	void checkPermission( String perms ) throws RepositoryFileException;

	/**
	 * True if the user has the permission letter.
	 */
	boolean hasPermission( String perm ) throws RepositoryFileException;

	/**
	 * Description of the file for logs.
	 */
	String getFileInfo( );

	void setLogicalPath( String logicalPath );
}
