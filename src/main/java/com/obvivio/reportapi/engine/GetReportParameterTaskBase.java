/*
 * Holds two flags that narrow which parameter definitions a subclass gathers, and exposes the
 * gathered list. Both flags default to false, which asks for all parameters along with their
 * dynamic lists.
 */
package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of get report parameter tasks (task type 4).
 */
public abstract class GetReportParameterTaskBase extends ReportDocumentOperationTask implements IGetReportParameterTask
{
	protected ArrayList<ReportParameter> executionParam = null;
	/**
	 * If both flags are set, only dynamic-list parameters are requested without their lists, and
	 * nothing here rejects that.
	 */
	protected boolean paramsWithDynamicPickListOnly = false;
	protected boolean withoutDynamicPickList = false;

	public GetReportParameterTaskBase(IReportEngine engine)
	{
		super(engine, 4);
	}

	public void setParamsWithDynamicPickListOnly(boolean paramsWithDynamicPickListOnly)
	{
		this.paramsWithDynamicPickListOnly = paramsWithDynamicPickListOnly;
	}

	public void setWithoutDynamicPickList(boolean withoutDynamicPickList)
	{
		this.withoutDynamicPickList = withoutDynamicPickList;
	}

	public List<ReportParameter> getExecutionParam()
	{
		return executionParam;
	}
}
