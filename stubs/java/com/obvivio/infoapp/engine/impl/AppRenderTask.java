/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app render task. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.IAppRenderTask;

import java.util.Arrays;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Renders an application screen; the stand-in writes nothing.
 */
public class AppRenderTask extends AppTask implements IAppRenderTask
{
	private static Logger logger = Logger.getLogger(AppRenderTask.class.getName());

	private String[] dataViewNames;

	public AppRenderTask(ReportEngine engine)
	{
		super(engine, TASK_RENDER);
	}

	public void setDataViewNames(String[] names)
	{
		this.dataViewNames = names;
	}

	public void render()
	{
		logger.fine("render screen " + screenDesignName + "/" + screenName + " on " + deviceName + " data views "
				+ Arrays.toString(dataViewNames));
		changeStatusToRunning();
		changeStatusToStopped();
	}
}
