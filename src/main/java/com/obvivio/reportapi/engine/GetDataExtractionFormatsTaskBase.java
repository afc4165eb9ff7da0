/*
 * Takes no inputs; a subclass fills formatList, and getFormatList returns it directly, or null
 * before that happens.
 */
package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Base of data extraction format tasks (task type 14).
 */
public abstract class GetDataExtractionFormatsTaskBase extends Task implements IGetDataExtractionFormatsTask
{
	protected List<DataExtractionFormat> formatList = null;

	public GetDataExtractionFormatsTaskBase(IReportEngine engine)
	{
		super(engine, 14);
	}

	public List<DataExtractionFormat> getFormatList()
	{
		return formatList;
	}
}
