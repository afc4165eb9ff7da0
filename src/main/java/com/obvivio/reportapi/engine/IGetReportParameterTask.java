package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Gets the parameter definitions of a design or document.
 */
public interface IGetReportParameterTask extends IReportDocumentOperationTask
{
	/**
	 * @param paramsWithDynamicPickListOnly return only parameters with a
	 *            dynamic selection list
	 */
	void setParamsWithDynamicPickListOnly(boolean paramsWithDynamicPickListOnly);

	/**
	 * @param withoutDynamicPickList do not fetch dynamic selection lists
	 */
	void setWithoutDynamicPickList(boolean withoutDynamicPickList);

	List<ReportParameter> getExecutionParam();
}
