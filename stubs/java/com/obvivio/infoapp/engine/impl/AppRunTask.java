/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app run task. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppRunTask;
import com.obvivio.infoapp.model.api.ApplicationHandle;

import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Generates an application document: the stand-in writes the project's screen
 * designs into it, read through the project's entry handle.
 */
public class AppRunTask extends AppTask implements IAppRunTask
{
	private static Logger logger = Logger.getLogger(AppRunTask.class.getName());

	public AppRunTask(ReportEngine engine)
	{
		super(engine, TASK_RUN);
	}

	public void run() throws AppException
	{
		ApplicationHandle application = runnable.getApplication();
		logger.fine("run app " + application.getProject().getRoot());
		changeStatusToRunning();
		try
		{
			String[] designs = application.getProject().getDocuments();
			if (designs.length == 0)
				throw new AppException("no screen design to run in " + application.getProject().getRoot(), null);
			for (String name : designs)
			{
				byte[] design = application.readScreenDesign(name);
				ApplicationHandle.parse(name, design);
				document.writeScreenDesign(name, design);
			}
		}
		finally
		{
			changeStatusToStopped();
		}
	}
}
