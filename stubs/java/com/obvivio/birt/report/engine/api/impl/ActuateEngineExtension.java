/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the "actuate" engine extension. */
package com.obvivio.birt.report.engine.api.impl;

import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.extension.engine.IDataExtension;
import org.eclipse.birt.report.engine.extension.engine.IDocumentExtension;
import org.eclipse.birt.report.engine.extension.engine.IGenerateExtension;
import org.eclipse.birt.report.engine.extension.engine.IRenderContext;
import org.eclipse.birt.report.engine.extension.engine.IRenderExtension;
import org.eclipse.birt.report.engine.extension.engine.IReportDocumentExtension;
import org.eclipse.birt.report.engine.extension.engine.IReportEngineExtension;
import org.eclipse.birt.report.engine.extension.engine.IReportEngineExtensionFactory;
import org.eclipse.birt.report.engine.extension.engine.IRunContext;

/**
 * The engine extension "actuate" (registered in plugin.xml): it serves
 * createEngineTask("actuate.cubeExtract") and takes no part in running or
 * rendering reports.
 */
public class ActuateEngineExtension implements IReportEngineExtensionFactory, IReportEngineExtension
{
	/** name of the extension */
	private static final String NAME = "actuate";

	/** name of the cube extraction task */
	private static final String CUBE_EXTRACT = "cubeExtract";

	private IReportEngine engine;

	/**
	 * Factory instance, created by the platform.
	 */
	public ActuateEngineExtension()
	{
	}

	private ActuateEngineExtension(IReportEngine engine)
	{
		this.engine = engine;
	}

	public IReportEngineExtension createExtension(IReportEngine engine)
	{
		return new ActuateEngineExtension(engine);
	}

	public String getExtensionName()
	{
		return NAME;
	}

	public IReportEngine getReportEngine()
	{
		return engine;
	}

	public IEngineTask createEngineTask(String taskName)
	{
		if (CUBE_EXTRACT.equals(taskName))
		{
			return new CubeExtractionTask((ReportEngine) engine);
		}
		return null;
	}

	public boolean needExtension(IReportRunnable runnable)
	{
		return false;
	}

	public IReportDocumentExtension createDocumentExtension(IReportDocument document)
	{
		return null;
	}

	public IGenerateExtension createGenerateExtension(IRunContext context)
	{
		return null;
	}

	public IDataExtension createDataExtension(IRunContext context)
	{
		return null;
	}

	public IDocumentExtension createDocumentExtension(IRunContext context)
	{
		return null;
	}

	public IRenderExtension createRenderExtension(IRenderContext context)
	{
		return null;
	}

	public void close()
	{
	}
}
