/* Stand-in for the maker's repository library (com.obvivio.repository.file): a file a task writes. */
package com.obvivio.repository.file;

/**
 * A repository file opened for writing.
 */
public interface IOutputRepositoryFile extends IRepositoryFile
{

	/**
	 * Records the page count of the written document.
	 */
	void setPageCount( long pageCount ) throws RepositoryFileException;
}
