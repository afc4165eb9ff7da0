/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the dashboard render task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;

import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.ITOCTree;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Renders a gadget of a dashboard document. The stand-in gadget is one empty
 * page: rendering writes nothing.
 */
public class DashboardRenderTask extends EngineTask implements IDashboardRenderTask
{
	private static Logger logger = Logger.getLogger(DashboardRenderTask.class.getName());

	private IDashboardDocument document;

	private String gadget;

	public DashboardRenderTask(ReportEngine engine)
	{
		super(engine, TASK_RENDER);
	}

	public void setDashboardDocument(IDashboardDocument document)
	{
		this.document = document;
		if (document.getDashboardRunnable() != null)
		{
			setReportRunnable(document.getDashboardRunnable());
		}
	}

	public void setDashboardRunnable(IDashboardRunnable runnable)
	{
		setReportRunnable(runnable);
	}

	public void setGadget(String gadgetName)
	{
		this.gadget = gadgetName;
	}

	public void setPageNumber(long pageNumber)
	{
	}

	public void setInstanceID(InstanceID iid)
	{
	}

	public void setInstanceID(String iid)
	{
	}

	public void setPageRange(String pageRange)
	{
	}

	public void setBookmark(String bookmark)
	{
	}

	public void setReportlet(String bookmark)
	{
	}

	public void render() throws EngineException
	{
		logger.fine("render gadget " + gadget + " of " + document.getName());
		changeStatusToRunning();
		changeStatusToStopped();
	}

	public void render(long pageNumber) throws EngineException
	{
		render();
	}

	public void render(String pageRange) throws EngineException
	{
		render();
	}

	public void render(InstanceID iid) throws EngineException
	{
		render();
	}

	public long getPageCount()
	{
		return 1;
	}

	public long getTotalPage()
	{
		return 1;
	}

	public long getPageNumber(String bookmark)
	{
		return 1;
	}

	public ITOCTree getTOCTree()
	{
		return null;
	}
}
