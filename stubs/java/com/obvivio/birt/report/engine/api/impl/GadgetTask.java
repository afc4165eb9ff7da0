/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the base of the dashboard tasks. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardDocument;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * A dashboard task that hands its work on to open BIRT tasks over the
 * report documents of the gadgets.
 */
abstract class GadgetTask extends EngineTask
{
	protected DashboardDocument document;

	protected GadgetTask(ReportEngine engine, int taskType)
	{
		super(engine, taskType);
	}

	public void setDashboardDocument(IDashboardDocument document)
	{
		this.document = (DashboardDocument) document;
	}

	/**
	 * Gives the open BIRT task the context, locale, time zone and user ACL of
	 * this task.
	 */
	protected void handOn(IEngineTask task)
	{
		task.setAppContext(getAppContext());
		task.setLocale(getULocale());
		task.setTimeZone(getTimeZone());
		task.setUserACL(userAcls);
	}

	/**
	 * Takes over the errors of the open BIRT task.
	 */
	protected void takeErrors(IEngineTask task)
	{
		for (Object error : task.getErrors())
		{
			executionContext.addException((BirtException) error);
		}
	}
}
