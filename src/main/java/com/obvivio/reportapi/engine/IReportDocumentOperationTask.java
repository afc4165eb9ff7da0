package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

/**
 * A task that operates on a report document (or design) file and keeps
 * references to the cached documents it opened.
 */
public interface IReportDocumentOperationTask extends ITask
{

	IInputRepositoryFile getReportFile( );

	void setReportFile( IInputRepositoryFile reportFile );

	/**
	 * Path of the document the report file refers to, if any.
	 */
	String getReferencePath( );

	void setReferencePath( String referencePath );

	/**
	 * Records a document reference held by this task.
	 */
	void addJREMDocument( IJREMReportDocument document );

	/**
	 * Releases a document reference held by this task.
	 */
	void removeJREMDocumentRef( IJREMReportDocument document );
}
