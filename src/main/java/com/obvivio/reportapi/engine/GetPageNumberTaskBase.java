/*
 * Takes bookmark properties in and returns the page number as a string, which stays null until a
 * subclass sets it.
 */
package com.obvivio.reportapi.engine;

import java.util.Map;

/**
 * Base of page number tasks (task type 7).
 */
public abstract class GetPageNumberTaskBase extends ReportDocumentOperationTask implements IGetPageNumber
{
	protected Map properties = null;
	protected String pageNumber = null;

	public GetPageNumberTaskBase(IReportEngine engine)
	{
		super(engine, 7);
	}

	public void setProperties(Map properties)
	{
		this.properties = properties;
	}

	public String getPageNumber()
	{
		return pageNumber;
	}
}
