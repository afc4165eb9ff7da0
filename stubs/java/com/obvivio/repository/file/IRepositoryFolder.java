/* Stand-in for the maker's repository library (com.obvivio.repository.file): a repository folder. */
package com.obvivio.repository.file;

/**
 * A folder of the repository; only used as a type here.
 */
public interface IRepositoryFolder
{
}
