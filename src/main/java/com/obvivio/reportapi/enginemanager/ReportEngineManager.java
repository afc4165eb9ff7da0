package com.obvivio.reportapi.enginemanager;

/**
 * Holds the engine-wide services shared by the report engines.
 */
public class ReportEngineManager
{

	private static final ReportEngineManager instance = new ReportEngineManager( );

	private volatile IVolumeManager volumeManager;

	private ReportEngineManager( )
	{
	}

	public static ReportEngineManager getInstance( )
	{
		return instance;
	}

	/**
	 * The volume manager of the host, null until it is set.
	 */
	public IVolumeManager getVolumeManager( )
	{
		return volumeManager;
	}

	public void setVolumeManager( IVolumeManager volumeManager )
	{
		this.volumeManager = volumeManager;
	}
}
