/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the data mart lookup. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Resolves the data marts a design refers to. The host puts it in the task
 * app context under this interface's full name.
 */
public interface IDatamartRepository
{

	IDatamartRunnable getDatamartDesign(String name) throws BirtException;

	/**
	 * @param versionType "specificVersion" or "latest"
	 */
	DatamartInfo getDatamartStorage(String name, String versionType, int version) throws BirtException;

	void releaseDatamartStorage(IDatamartStorage storage) throws BirtException;
}
