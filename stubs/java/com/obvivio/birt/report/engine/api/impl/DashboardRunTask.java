/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the dashboard run task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IGadgetHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.api.impl.ReportRunnable;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

/**
 * Runs a dashboard: stores its design in the document and runs each chosen
 * gadget, a named report item of the design, with open BIRT into the
 * document (the whole design if none is chosen). All chosen gadgets are
 * reported generating first, then generated one after the other; a gadget
 * cancelled before its turn is skipped.
 */
public class DashboardRunTask extends GadgetTask implements IDashboardRunTask
{
	private static Logger logger = Logger.getLogger(DashboardRunTask.class.getName());

	private IDashboardRunnable runnable;

	private String[] gadgets;

	private IGadgetHandler handler;

	private boolean refreshData;

	private Set<String> cancelledGadgets = ConcurrentHashMap.newKeySet();

	public DashboardRunTask(ReportEngine engine)
	{
		super(engine, TASK_RUN);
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
			if (gadgets == null)
			{
				generate(null);
			}
			else
			{
				for (String gadget : gadgets)
				{
					handler.onGadgetStatus(gadget, IGadgetHandler.STATUS_GENERATING);
				}
				for (String gadget : gadgets)
				{
					handler.onGadgetStatus(gadget, cancelFlag || cancelledGadgets.contains(gadget)
							? IGadgetHandler.STATUS_CANCELLED
							: generate(gadget) ? IGadgetHandler.STATUS_FINISHED : IGadgetHandler.STATUS_ERROR);
				}
			}
		}
		finally
		{
			handler.onDashboardFinished();
			changeStatusToStopped();
		}
	}

	/**
	 * Runs the design, with the gadget's item alone in its body (whole for
	 * null), into the gadget's part of the document.
	 * 
	 * @return false if the gadget failed; its messages are the document's
	 *         errors of the gadget
	 */
	private boolean generate(String gadget) throws EngineException
	{
		List<String> errors = new ArrayList<String>();
		document.getDocumentErrors().put(gadget, errors);
		ReportRunnable design = ((ReportRunnable) document.getDashboardRunnable()).cloneRunnable();
		if (gadget != null)
		{
			ReportDesignHandle report = design.getReport();
			DesignElementHandle item = report.findElement(gadget);
			if (!(item instanceof ReportItemHandle))
			{
				errors.add("The dashboard " + document.getName() + " has no gadget " + gadget + ".");
				return false;
			}
			try
			{
				if (item.getContainer() != report)
				{
					item.moveTo(report, ReportDesignHandle.BODY_SLOT);
				}
				for (Object other : new ArrayList<Object>(report.getBody().getContents()))
				{
					if (other != item)
					{
						((DesignElementHandle) other).drop();
					}
				}
			}
			catch (SemanticException e)
			{
				throw new EngineException("cannot take gadget {0} out of {1}", new Object[] {gadget, document.getName()}, e);
			}
		}
		IRunTask task = engine.createRunTask(design);
		try
		{
			handOn(task);
			task.setParameterValues(getParameterValues());
			task.run(new ArchiveWriter(document.getArchive(gadget)));
			for (Object error : task.getErrors())
			{
				errors.add(((Exception) error).getLocalizedMessage());
			}
		}
		catch (IOException e)
		{
			throw new EngineException("cannot write gadget {0} of {1}", new Object[] {gadget, document.getName()}, e);
		}
		finally
		{
			task.close();
		}
		if (errors.isEmpty())
		{
			document.getDocumentErrors().remove(gadget);
		}
		return errors.isEmpty();
	}
}
