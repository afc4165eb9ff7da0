/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): an opened dashboard design. */
package com.obvivio.birt.report.engine.api;

import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * An opened dashboard design.
 */
public interface IDashboardRunnable extends IReportRunnable
{

	/**
	 * The report design that holds the dashboard.
	 */
	ReportDesignHandle getReportDesign();

	/**
	 * The dashboard element of the design (a DesignElementHandle).
	 */
	IDashboardHandle getDashboardDesign();
}
