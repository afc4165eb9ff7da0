/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app engine. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.IAppDataTask;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppEngine;
import com.obvivio.infoapp.engine.api.IAppRenderTask;
import com.obvivio.infoapp.engine.api.IAppRunTask;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.model.api.Project;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.model.api.ModuleOption;

/**
 * The InfoApp engine, on top of the report engine. A plain stand-in: its
 * documents keep the screen designs, its tasks read them.
 */
public class AppEngine implements IAppEngine
{
	private ReportEngine engine;

	public AppEngine(ReportEngine engine)
	{
		this.engine = engine;
	}

	public IAppRunnable openRunnable(Project project, ModuleOption options)
	{
		return new AppRunnable(project);
	}

	public IAppDocument createDocument(String name, IArchiveFile archive)
	{
		return new AppDocument(archive);
	}

	public IAppDocument openDocument(IArchiveFile archive)
	{
		return new AppDocument(archive);
	}

	public IAppRunTask createRunTask()
	{
		return new AppRunTask(engine);
	}

	public IAppRenderTask createRenderTask()
	{
		return new AppRenderTask(engine);
	}

	public IAppDataTask createDataTask()
	{
		return new AppDataTask(engine);
	}
}
