package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IOutputRepositoryFile;

/**
 * Saves a transient report document to an output file.
 */
public interface ISaveTransientReportTask extends IReportDocumentOperationTask
{
	void setOutputFile(IOutputRepositoryFile outputFile);
}
