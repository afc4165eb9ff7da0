/*
 * Exposes the count and completion flag a subclass sets, so a caller sees 0 and false before that.
 */
package com.obvivio.reportapi.engine;

/**
 * Base of page count tasks (task type 8).
 */
public abstract class GetPageCountBase extends ReportDocumentOperationTask implements IGetPageCount
{
	protected long pageCount = 0;
	protected boolean reportCompleted = false;

	public GetPageCountBase(IReportEngine engine)
	{
		super(engine, 8);
	}

	public long getPageCount()
	{
		return pageCount;
	}

	public boolean isReportCompleted()
	{
		return reportCompleted;
	}
}
