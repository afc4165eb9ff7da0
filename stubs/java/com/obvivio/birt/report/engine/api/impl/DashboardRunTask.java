/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the dashboard run task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IGadgetHandler;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Runs a dashboard: stores its design in the document and reports each
 * selected gadget to the handler. The stand-in generates no gadget content.
 */
public class DashboardRunTask extends EngineTask implements IDashboardRunTask
{
	private static Logger logger = Logger.getLogger(DashboardRunTask.class.getName());

	private DashboardDocument document;

	private IDashboardRunnable runnable;

	private String[] gadgets;

	private IGadgetHandler handler;

	private boolean refreshData;

	private Set<String> cancelledGadgets = ConcurrentHashMap.newKeySet();

	public DashboardRunTask(ReportEngine engine)
	{
		super(engine, TASK_RUN);
	}

	public void setDashboardDocument(IDashboardDocument document)
	{
		this.document = (DashboardDocument) document;
	}

	public void setDashboardRunnable(IDashboardRunnable runnable)
	{
		this.runnable = runnable;
		setReportRunnable(runnable);
	}

	public void setGadget(String[] gadgetNames)
	{
		this.gadgets = gadgetNames;
	}

	public void setGadgetHandler(IGadgetHandler handler)
	{
		this.handler = handler;
	}

	public void setRefreshData(boolean refreshData)
	{
		this.refreshData = refreshData;
	}

	public void cancelGadget(String[] gadgetNames)
	{
		cancelledGadgets.addAll(Arrays.asList(gadgetNames));
	}

	public void run() throws EngineException
	{
		logger.fine("run dashboard " + document.getName() + " gadgets " + Arrays.toString(gadgets) + " refreshData "
				+ refreshData);
		changeStatusToRunning();
		try
		{
			if (runnable != null)
			{
				document.setDashboardRunnable(runnable);
			}
			if (gadgets != null)
			{
				for (String gadget : gadgets)
				{
					handler.onGadgetStatus(gadget, IGadgetHandler.STATUS_GENERATING);
					handler.onGadgetStatus(gadget, cancelFlag || cancelledGadgets.contains(gadget)
							? IGadgetHandler.STATUS_CANCELLED : IGadgetHandler.STATUS_FINISHED);
				}
			}
		}
		finally
		{
			handler.onDashboardFinished();
			changeStatusToStopped();
		}
	}
}
