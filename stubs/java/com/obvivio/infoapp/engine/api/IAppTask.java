/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): the app tasks. */
package com.obvivio.infoapp.engine.api;

import org.eclipse.birt.report.engine.api.IEngineTask;

/**
 * A task on an application and its document.
 */
public interface IAppTask extends IEngineTask
{

	void setDocument(IAppDocument document);

	void setRunnable(IAppRunnable runnable);
}
