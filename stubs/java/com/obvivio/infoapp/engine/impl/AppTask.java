/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app tasks. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.engine.api.IAppTask;

import java.io.OutputStream;

import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * A task on an application document, and on a screen for the screen tasks.
 */
public abstract class AppTask extends EngineTask implements IAppTask
{
	protected IAppRunnable runnable;

	protected String screenDesignName;

	protected String screenName;

	protected String deviceName;

	protected AppTask(ReportEngine engine, int taskType)
	{
		super(engine, taskType);
	}

	/**
	 * Ignored: the stand-in writes no document content.
	 */
	public void setDocument(IAppDocument document)
	{
	}

	public void setRunnable(IAppRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void setScreenDesignName(String name)
	{
		this.screenDesignName = name;
	}

	public void setScreenName(String name)
	{
		this.screenName = name;
	}

	public void setDeviceName(String name)
	{
		this.deviceName = name;
	}

	/**
	 * Ignored: the stand-in tasks write nothing.
	 */
	public void setOutputStream(OutputStream out)
	{
	}
}
