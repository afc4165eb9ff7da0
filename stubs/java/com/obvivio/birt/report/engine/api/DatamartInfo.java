/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): a resolved data mart storage. */
package com.obvivio.birt.report.engine.api;

/**
 * A data mart storage returned by the repository, with its version.
 */
public class DatamartInfo
{
	private IDatamartStorage storage;

	private boolean applyACL;

	private int version;

	/**
	 * @param applyACL true if the data is read under the user's ACL
	 */
	public DatamartInfo(IDatamartStorage storage, boolean applyACL, int version)
	{
		this.storage = storage;
		this.applyACL = applyACL;
		this.version = version;
	}

	public IDatamartStorage getDatamartStorage()
	{
		return storage;
	}

	public boolean isApplyACL()
	{
		return applyACL;
	}

	public int getVersion()
	{
		return version;
	}
}
