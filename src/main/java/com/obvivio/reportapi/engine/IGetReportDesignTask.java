package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Gets the design runnable of a design or document, or the library handle
 * of a library.
 */
public interface IGetReportDesignTask extends IReportDocumentOperationTask
{
	/**
	 * @return the design runnable (IReportRunnable, IDashboardRunnable or
	 *         IDatamartRunnable)
	 */
	Object getReportDesignRunnable();

	/**
	 * @return the library handle when the file is a library
	 */
	Object getLibrary();

	List<String> getDesignACL();
}
