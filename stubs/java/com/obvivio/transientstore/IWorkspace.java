/* Stand-in for the maker's transient store (com.obvivio.transientstore): a transient work folder. */
package com.obvivio.transientstore;

import java.io.File;

/**
 * A transient folder used as a work area.
 */
public interface IWorkspace extends ITransientFolder
{

	/**
	 * Creates (if needed) and returns the named sub-folder of the workspace.
	 */
	File createTemporaryFolder( String name );
}
