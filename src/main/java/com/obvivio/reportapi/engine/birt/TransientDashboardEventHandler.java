/*
 * On cleanup of a transient item, resets the generation status of the dashboard whose file is the
 * item's id, and always returns true.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.ITransientItemEventHandler;

public class TransientDashboardEventHandler implements
		ITransientItemEventHandler
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.transientstore.ITransientItemEventHandler#onCleanup(com.obvivio.transientstore.ITransientItem)
	 */
	public boolean onCleanup( ITransientItem cacheItem )
	{
		String dashboardFile = cacheItem.getId( );
		DashboardGenerationManager.getInstatnce( ).resetDashboardGenerationStatus(dashboardFile);
		return true;
	}

}
