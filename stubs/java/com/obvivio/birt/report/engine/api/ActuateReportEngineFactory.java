/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the engine factory. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

/**
 * Creates the vendor engine; registered in plugin.xml as the FactoryService
 * "com.obvivio.birt.report.engine.ActuateReportEngineFactory".
 */
public class ActuateReportEngineFactory implements IReportEngineFactory
{

	public IReportEngine createReportEngine(EngineConfig config)
	{
		return new ActuateReportEngine(config);
	}
}
