package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Lists the output formats and their conversion options for a file type.
 */
public interface IGetDocumentConversionOptionsTask extends ITask
{
	/**
	 * @param outputFormat output format; null or "" for all formats
	 */
	void setOutputFormat(String outputFormat);

	List<DocumentConversionOption> getConversionOptions();
}
