/*
 * Renders one screen of an app document that has already run to the output stream. doTask loads
 * the engine, runnable and document through AppViewTask and configures an engine render task with
 * the design, screen and device names. After rendering, it closes that task before releasing the
 * document, runnable and engine in that order.
 */
package com.obvivio.reportapi.engine.app;

import com.obvivio.reportapi.engine.IAppRenderTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.logging.Level;

/**
 * Task for rendering a screen of an app document
 */
public class AppRenderTask extends AppViewTask implements IAppRenderTask
{
	/**
	 * The constructor.
	 * 
	 * @param re
	 *            report engine.
	 */
	public AppRenderTask(IReportEngine re)
	{
		super(re, 24);
	}

	/**
	 * execute the task.
	 */
	public void doTask() throws JREMException
	{
		logger.log(Level.INFO, "Start BIRT APPRenderTask execution.\n"
				+ "TaskID: {0} Volume: {1}, AppName: {2}, ScreenDesign:{3}, Screen{4}",
				new Object[]
				{
						new Integer(taskID), 
						getVolumeName(),
						this.appName, 
						this.designName, 
						this.screenName
				});
		try
		{
			this.loadEngine();
			this.loadRunnable();
			this.loadDocument();

			// The engine task is closed in its own finally, so it is closed even when render
			// throws, and before the outer finally releases the document it was reading.
			com.obvivio.infoapp.engine.api.IAppRenderTask task = appEngine
					.createRenderTask();
			try
			{
				task.setDocument(document);
				task.setRunnable(runnable);
				task.setScreenDesignName(this.designName);
				task.setScreenName(this.screenName);
				task.setDeviceName(this.deviceName);
				task.setOutputStream(output);

				task.render();
			}
			finally
			{
				task.close();
			}
		}
		catch (JREMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JREMException(17030, e
					.getLocalizedMessage(), e, locale);
		}
		finally
		{
			this.releaseDocument();
			this.releaseRunnable();
			this.releaseEngine();
			logger.log(Level.INFO, "End BIRT AppRenderTask.");
		}
	}

	/**
	 * String representation of the current task
	 * 
	 * @return
	 */
	public String dumpTask()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("appRenderTask");
		return sb.toString();
	}

}
