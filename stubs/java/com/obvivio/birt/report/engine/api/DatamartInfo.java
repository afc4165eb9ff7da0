/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): a resolved data mart storage. */
package com.obvivio.birt.report.engine.api;

/**
 * A data mart storage returned by the repository, with its version. The
 * stand-in engine reads no data marts, so it keeps nothing.
 */
public class DatamartInfo
{

	/**
	 * @param applyACL true if the data is read under the user's ACL
	 */
	public DatamartInfo(IDatamartStorage storage, boolean applyACL, int version)
	{
	}
}
