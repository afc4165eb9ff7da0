/* Stand-in for the vendor's BIRT model extension (com.obvivio.birt.report.model.api.dashboard): a dashboard element. */
package com.obvivio.birt.report.model.api.dashboard;

import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.elements.ReportDesign;

/**
 * The dashboard of a design; open BIRT's model has no dashboard element, so
 * the stand-in dashboard is the design itself.
 */
public class DashboardHandle extends ReportDesignHandle implements IDashboardHandle
{

	public DashboardHandle(ReportDesign design)
	{
		super(design);
	}
}
