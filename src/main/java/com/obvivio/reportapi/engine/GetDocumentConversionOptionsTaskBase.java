/*
 * A subclass reads outputFormat and fills conversionOptions, which the getter returns without
 * copying.
 */
package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Base of document conversion option tasks (task type 12).
 */
public abstract class GetDocumentConversionOptionsTaskBase extends Task implements IGetDocumentConversionOptionsTask
{
	/**
	 * A null or empty value asks for every format, and null is the default.
	 */
	protected String outputFormat = null;
	protected List<DocumentConversionOption> conversionOptions = null;

	public GetDocumentConversionOptionsTaskBase(IReportEngine engine)
	{
		super(engine, 12);
	}

	public void setOutputFormat(String outputFormat)
	{
		this.outputFormat = outputFormat;
	}

	public List<DocumentConversionOption> getConversionOptions()
	{
		return conversionOptions;
	}
}
