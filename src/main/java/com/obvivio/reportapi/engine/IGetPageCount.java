package com.obvivio.reportapi.engine;

/**
 * Gets the total page count of a report or dashboard document.
 */
public interface IGetPageCount extends IReportDocumentOperationTask
{
	/**
	 * @param gadget dashboard gadget to count, or null
	 */
	void setGadget(String gadget);

	long getPageCount();

	/**
	 * @return true when the document generation has finished
	 */
	boolean isReportCompleted();
}
