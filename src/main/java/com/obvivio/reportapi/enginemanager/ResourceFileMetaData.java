package com.obvivio.reportapi.enginemanager;

/**
 * A repository resource resolved to its physical file.
 */
public class ResourceFileMetaData
{

	private final String absolutePath;
	private final String logicalPath;
	private final long version;

	/**
	 * @param absolutePath physical file path
	 * @param logicalPath repository path, optionally ending with ";version"
	 * @param version file version
	 */
	public ResourceFileMetaData( String absolutePath, String logicalPath,
			long version )
	{
		this.absolutePath = absolutePath;
		this.logicalPath = logicalPath;
		this.version = version;
	}

	public String getAbsolutePath( )
	{
		return absolutePath;
	}

	public String getLogicalpath( )
	{
		return logicalPath;
	}

	public long getVersion( )
	{
		return version;
	}
}
