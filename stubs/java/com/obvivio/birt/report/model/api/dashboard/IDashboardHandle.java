/* Stand-in for the vendor's BIRT model extension (com.obvivio.birt.report.model.api.dashboard): a dashboard element. */
package com.obvivio.birt.report.model.api.dashboard;

/**
 * The dashboard element of a design; implementations are DesignElementHandles.
 */
public interface IDashboardHandle
{

	/**
	 * Stands in for the vendor model's ReportDesignHandle.getDashboard().
	 */
	static IDashboardHandle getDashboard(org.eclipse.birt.report.model.api.ReportDesignHandle design)
	{
		return new DashboardHandle((org.eclipse.birt.report.model.elements.ReportDesign) design.getModule());
	}
}
