package com.obvivio.reportapi.engine;

/**
 * Base of get report design tasks (task type 11).
 */
public abstract class GetReportDesignTaskBase extends ReportDocumentOperationTask implements IGetReportDesignTask
{
	protected Object designRunnable = null;

	public GetReportDesignTaskBase(IReportEngine engine)
	{
		super(engine, 11);
	}
}
