/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): an opened dashboard design. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * A dashboard design: open BIRT's runnable over the report design that holds
 * it.
 */
public class DashboardRunnable extends ReportRunnable implements IDashboardRunnable
{

	public DashboardRunnable(IReportEngine engine, ModuleHandle design)
	{
		super(engine, design);
	}

	public ReportDesignHandle getReportDesign()
	{
		return (ReportDesignHandle) getDesignHandle();
	}

	public IDashboardHandle getDashboardDesign()
	{
		return IDashboardHandle.getDashboard(getReportDesign());
	}
}
