package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Streams an embedded component (cached image) of a rendered document.
 */
public interface IGetEmbeddedComponentTask extends IReportDocumentOperationTask
{
	/**
	 * @param properties holds the component id under "compId"
	 */
	void setProperties(Properties properties);

	void setOutputStream(OutputStream output);
}
