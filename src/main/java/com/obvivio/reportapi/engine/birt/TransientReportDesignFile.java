/*
 * Holds a BIRT runnable design in the transient store, with its volume, report type, modification
 * time, access list and the resource files it read. Its id doubles as the design-cache key.
 * cleanUp uses that key to drop the cached design, calling removeReportDesign for persistent
 * designs and removeTransientReportDesign for the others.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.TransientItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.engine.api.IRunnable;

public class TransientReportDesignFile extends TransientItem
{
	IRunnable design = null;
	String volumeName = null;
	String key = null;
	ArrayList<ResourceFileMetaData> resourceList = null;
	/**
	 * Selects which cache removal cleanUp performs; it can be changed after construction.
	 */
	private boolean isPersistentDesign;
	BIRTReportType birtReportType = null;
	long lastModifiedTime = 0;
	private List<String> acl;

	protected ITransientItem transientItem = null;

	public TransientReportDesignFile( String id, long lastModifiedTime,
			IRunnable design, String volumeName,
			ArrayList<ResourceFileMetaData> resourceList,
			boolean isPersistentDesign, BIRTReportType reportType,
			List<String> acl )
	{
		super( id );
		this.design = design;
		this.volumeName = volumeName;
		this.key = id;
		this.resourceList = resourceList;
		this.isPersistentDesign = isPersistentDesign;
		this.birtReportType = reportType;
		this.lastModifiedTime = lastModifiedTime;
		this.acl = acl;
	}

	public long getLastModifiedTime( )
	{
		return lastModifiedTime;
	}

	public BIRTReportType getSubFileType( )
	{
		return birtReportType;
	}

	public void setIsPersistentDesign(boolean isPersistentDesign )
	{
		this.isPersistentDesign = isPersistentDesign;
	}

	public boolean getIsPersistentDesign(  )
	{
		return this.isPersistentDesign;
	}

	public long getSize( )
	{
		// Reports a size of 0, whatever the design holds.
		return 0;
	}

	@Override
	public void setTransientItem( ITransientItem transientItem )
	{
		this.transientItem = transientItem;
	}

	public IRunnable getReportDesignFile( )
	{
		return this.design;
	}

	public List<String> getACL( )
	{
		return this.acl;
	}

	/**
	 * Returns true once the cached design for this key has been removed.
	 */
	public boolean cleanUp( )
	{
		
		if ( isPersistentDesign )
		{
			ReportDesignCacheManager.getInstance( ).removeReportDesign( key );
		}
		else
		{
			ReportDesignCacheManager.getInstance( )
					.removeTransientReportDesign( key );
		}
		return true;
	}

	public String getVolumeName( )
	{
		return volumeName;
	}
	
	public ArrayList<ResourceFileMetaData> getResourceList()
	{
		return resourceList;
	}

}
