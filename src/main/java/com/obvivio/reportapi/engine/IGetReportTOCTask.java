package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Map;

/**
 * Gets a table of contents subtree of a report document, serialised to a
 * stream.
 */
public interface IGetReportTOCTask extends IReportDocumentOperationTask
{
	/**
	 * @param component holds the start node under "nodeId" or "nodeName"
	 */
	void setComponent(Map component);

	/**
	 * @param recursiveFlag true for the whole subtree, false for two levels
	 */
	void setRecursiveFlag(boolean recursiveFlag);

	void setOutputStream(OutputStream output);

	/**
	 * @return the output stream, or null when serialising failed
	 */
	OutputStream getOutputStream();
}
