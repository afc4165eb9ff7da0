package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IGadgetHandler;

/**
 * Forwards the gadget events of a dashboard generation to the
 * DashboardGenerationManager (codes 0 generating, 1 finished, 2 cancelled,
 * 3 error).
 */
public class GadgetGenerationEventHandler implements IGadgetHandler
{
	private String dashboardFile;

	/**
	 * @param dashboardFile logical path of the dashboard document generated
	 */
	public GadgetGenerationEventHandler( String dashboardFile )
	{
		this.dashboardFile = dashboardFile;
	}

	public void onGadgetStatus( String gadgetName, int status )
	{
		DashboardGenerationManager manager = DashboardGenerationManager.getInstatnce( );
		// gadgets are tracked only for a generation that registered them
		if ( manager.checkGadgetGeneration( dashboardFile, gadgetName ).intValue( ) != Integer.MIN_VALUE )
			manager.notifyGadgetGeneration( dashboardFile, gadgetName, status );
	}

	public void onDashboardFinished( )
	{
		DashboardGenerationManager.getInstatnce( ).notifyDashboardGeneration( dashboardFile );
	}
}
