/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the dashboard run task. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IEngineTask;

/**
 * Generates gadgets of a dashboard into a dashboard document.
 */
public interface IDashboardRunTask extends IEngineTask
{

	void setDashboardDocument(IDashboardDocument document);

	void setDashboardRunnable(IDashboardRunnable runnable);

	/**
	 * The gadgets to generate.
	 */
	void setGadget(String[] gadgetNames);

	void setGadgetHandler(IGadgetHandler handler);

	void setRefreshData(boolean refreshData);

	void run() throws EngineException;

	/**
	 * Cancels the generation of the given gadgets only.
	 */
	void cancelGadget(String[] gadgetNames);
}
