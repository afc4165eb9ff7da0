package com.obvivio.reportapi.engine;

import java.util.Map;

/**
 * Gets the page number of a bookmark in a report document.
 */
public interface IGetPageNumber extends IReportDocumentOperationTask
{
	/**
	 * @param properties holds the bookmark under "bookMark"
	 */
	void setProperties(Map properties);

	String getPageNumber();
}
