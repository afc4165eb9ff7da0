/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the dashboard render task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.ITOCTree;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Renders a gadget of a dashboard document (the whole dashboard if none is
 * chosen): open BIRT renders the gadget's report document with what was set
 * on this task.
 */
public class DashboardRenderTask extends GadgetTask implements IDashboardRenderTask
{
	private static Logger logger = Logger.getLogger(DashboardRenderTask.class.getName());

	private String gadget;

	/** the pages or the part to render, set on open BIRT's render task */
	private List<Setting> settings = new ArrayList<Setting>();

	private interface Setting
	{
		void apply(IRenderTask task) throws EngineException;
	}

	public DashboardRenderTask(ReportEngine engine)
	{
		super(engine, TASK_RENDER);
	}

	public void setDashboardDocument(IDashboardDocument document)
	{
		super.setDashboardDocument(document);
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
		settings.add(task -> task.setPageNumber(pageNumber));
	}

	public void setInstanceID(InstanceID iid)
	{
		settings.add(task -> task.setInstanceID(iid));
	}

	public void setInstanceID(String iid)
	{
		settings.add(task -> task.setInstanceID(iid));
	}

	public void setPageRange(String pageRange)
	{
		settings.add(task -> task.setPageRange(pageRange));
	}

	public void setBookmark(String bookmark)
	{
		settings.add(task -> task.setBookmark(bookmark));
	}

	public void setReportlet(String bookmark)
	{
		settings.add(task -> task.setReportlet(bookmark));
	}

	public void render() throws EngineException
	{
		logger.fine("render gadget " + gadget + " of " + document.getName());
		changeStatusToRunning();
		IReportDocument gadgetDocument = document.openGadget(engine, gadget);
		try
		{
			IRenderTask task = engine.createRenderTask(gadgetDocument);
			try
			{
				handOn(task);
				task.setRenderOption(getRenderOption());
				for (Setting setting : settings)
				{
					setting.apply(task);
				}
				task.render();
				takeErrors(task);
			}
			finally
			{
				task.close();
			}
		}
		finally
		{
			gadgetDocument.close();
			changeStatusToStopped();
		}
	}

	public void render(long pageNumber) throws EngineException
	{
		setPageNumber(pageNumber);
		render();
	}

	public void render(String pageRange) throws EngineException
	{
		setPageRange(pageRange);
		render();
	}

	public void render(InstanceID iid) throws EngineException
	{
		setInstanceID(iid);
		render();
	}

	public long getPageCount() throws EngineException
	{
		return getTotalPage();
	}

	/**
	 * The page count of the gadget's report document.
	 */
	public long getTotalPage() throws EngineException
	{
		IReportDocument gadgetDocument = document.openGadget(engine, gadget);
		try
		{
			return gadgetDocument.getPageCount();
		}
		finally
		{
			gadgetDocument.close();
		}
	}

	public long getPageNumber(String bookmark) throws EngineException
	{
		IReportDocument gadgetDocument = document.openGadget(engine, gadget);
		try
		{
			return gadgetDocument.getPageNumber(bookmark);
		}
		finally
		{
			gadgetDocument.close();
		}
	}

	public ITOCTree getTOCTree()
	{
		return null;
	}
}
