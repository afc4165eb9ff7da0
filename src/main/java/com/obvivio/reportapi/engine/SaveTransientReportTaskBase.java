/*
 * Base for saving a transient document (task type 22); it only stores the output file for
 * subclasses to write to.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IOutputRepositoryFile;

/**
 * Base of save transient report tasks (task type 22).
 */
public abstract class SaveTransientReportTaskBase extends ReportDocumentOperationTask implements ISaveTransientReportTask
{
	protected IOutputRepositoryFile outputFile = null;

	public SaveTransientReportTaskBase(IReportEngine engine)
	{
		super(engine, 22);
	}

	public void setOutputFile(IOutputRepositoryFile outputFile)
	{
		this.outputFile = outputFile;
	}
}
