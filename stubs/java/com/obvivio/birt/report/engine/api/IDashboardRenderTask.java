/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the dashboard render task. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.IRenderTask;

/**
 * Renders a gadget of a dashboard document.
 */
public interface IDashboardRenderTask extends IRenderTask
{

	void setDashboardDocument(IDashboardDocument document);

	void setDashboardRunnable(IDashboardRunnable runnable);

	void setGadget(String gadgetName);
}
