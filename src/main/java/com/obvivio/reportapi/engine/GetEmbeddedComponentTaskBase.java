/*
 * Stores component lookup properties and the destination stream for a subclass that writes the
 * component.
 */
package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Base of embedded component tasks (task type 9).
 */
public abstract class GetEmbeddedComponentTaskBase extends ReportDocumentOperationTask implements IGetEmbeddedComponentTask
{
	/**
	 * The component id is read from the "compId" key.
	 */
	protected Properties properties = null;
	protected OutputStream output = null;

	public GetEmbeddedComponentTaskBase(IReportEngine engine)
	{
		super(engine, 9);
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	public void setOutputStream(OutputStream output)
	{
		this.output = output;
	}
}
