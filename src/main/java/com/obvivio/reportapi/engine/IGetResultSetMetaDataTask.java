package com.obvivio.reportapi.engine;

import java.util.Map;
import java.util.Vector;

/**
 * Gets the result set (or cube) metadata of a document.
 */
public interface IGetResultSetMetaDataTask extends IReportDocumentOperationTask
{
	/**
	 * @param component selects the result sets: "bookMark", "objectId",
	 *            "isFromDataObject"
	 */
	void setComponent(Map component);

	Vector<ResultSetMetaData> getResultSetSchema();
}
