package com.obvivio.reportapi.engine;

import java.util.Map;

/**
 * Gets the instance id of a bookmark in a report document.
 */
public interface IGetInstanceIdTask extends IReportDocumentOperationTask
{
	/**
	 * @param properties holds the bookmark under "bookMark"
	 */
	void setProperties(Map properties);

	String getInstanceId();
}
