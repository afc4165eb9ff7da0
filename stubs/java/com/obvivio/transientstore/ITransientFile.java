/* Stand-in for the maker's transient store (com.obvivio.transientstore): a transient file. */
package com.obvivio.transientstore;

import com.obvivio.repository.file.RepositoryFileException;

/**
 * A file of the transient store; its deletion waits until no reference is
 * left.
 */
public interface ITransientFile extends ITransientItem
{

	String getPhysicalFilePath( ) throws RepositoryFileException;

	void addReference( );

	void removeReference( );
}
