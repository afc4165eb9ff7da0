/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the data mart run task. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IEngineTask;

/**
 * Generates a data mart into a storage.
 */
public interface IDatamartRunTask extends IEngineTask
{

	void setDatamartRunnable(IDatamartRunnable runnable);

	/**
	 * Generates into the archive file at the given path.
	 */
	void setDatamartStorage(String archivePath);

	void setDatamartStorage(IDatamartStorage storage);

	/**
	 * True to update the existing archive instead of replacing it.
	 */
	void setUpdatable(boolean updatable);

	void run() throws EngineException;
}
