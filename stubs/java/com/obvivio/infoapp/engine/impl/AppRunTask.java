/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app run task. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.IAppRunTask;

import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Generates an application document; the stand-in writes no content.
 */
public class AppRunTask extends AppTask implements IAppRunTask
{
	private static Logger logger = Logger.getLogger(AppRunTask.class.getName());

	public AppRunTask(ReportEngine engine)
	{
		super(engine, TASK_RUN);
	}

	public void run()
	{
		logger.fine("run app " + runnable.getApplication().getProject().getRoot());
		changeStatusToRunning();
		changeStatusToStopped();
	}
}
