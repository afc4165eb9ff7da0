/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app tasks. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.engine.api.IAppTask;
import com.obvivio.infoapp.model.api.ApplicationHandle;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.w3c.dom.Element;

/**
 * A task on an application document, and on a screen for the screen tasks.
 */
public abstract class AppTask extends EngineTask implements IAppTask
{
	protected IAppRunnable runnable;

	protected AppDocument document;

	protected OutputStream out;

	protected String screenDesignName;

	protected String screenName;

	protected String deviceName;

	protected AppTask(ReportEngine engine, int taskType)
	{
		super(engine, taskType);
	}

	public void setDocument(IAppDocument document)
	{
		this.document = (AppDocument) document;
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

	public void setOutputStream(OutputStream out)
	{
		this.out = out;
	}

	/**
	 * The data view of that name on the screen.
	 */
	protected Element getDataView(Element screen, String name) throws AppException
	{
		Element dataView = ApplicationHandle.find(screen, "dataView", name);
		if (dataView == null)
			throw new AppException("no data view " + name + " on screen " + screenName, null);
		return dataView;
	}

	protected void write(CharSequence text) throws AppException
	{
		try
		{
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new AppException("cannot write the output of " + screenDesignName, e);
		}
	}
}
