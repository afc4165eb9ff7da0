package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IRepositoryFile;

/**
 * Base of the tasks that operate on a report file: holds the file, the
 * reference path and the task's document references.
 */
public abstract class ReportDocumentOperationTask extends Task implements
		IReportDocumentOperationTask
{

	protected IInputRepositoryFile reportFile;
	protected String referencePath;

	public ReportDocumentOperationTask( IReportEngine reportEngine, int taskType )
	{
		super( reportEngine, taskType );
	}

	/**
	 * Sets the working folder from the report file unless the request gave
	 * one.
	 */
	public void doPrepare( ) throws JREMException
	{
		if ( workingFolder == null && reportFile != null )
		{
			setWorkingFolder( reportFile );
		}
		super.doPrepare( );
	}

	/**
	 * Sets the working folder for the file: by default the folder of its
	 * logical path. Tasks on transient documents look it up in the document
	 * cache instead.
	 */
	protected void setWorkingFolder( IRepositoryFile file )
	{
		if ( file != null && file.getLogicalPath( ) != null )
		{
			String folder = JremUtil.getBaseFolder( file.getLogicalPath( ) );
			workingFolder = folder.length( ) == 0 ? null : folder;
		}
	}

	public IInputRepositoryFile getReportFile( )
	{
		return reportFile;
	}

	public void setReportFile( IInputRepositoryFile reportFile )
	{
		this.reportFile = reportFile;
	}

	public String getReferencePath( )
	{
		return referencePath;
	}

	public void setReferencePath( String referencePath )
	{
		this.referencePath = referencePath;
	}

	public void addJREMDocument( IJREMReportDocument document )
	{
		jremContext.addJREMDocument( document );
	}

	public void removeJREMDocumentRef( IJREMReportDocument document )
	{
		jremContext.removeJREMDocumentRef( document );
	}

	/**
	 * Also releases the document references the task still holds.
	 */
	public void destroy( )
	{
		jremContext.destroyDocRefs( );
		super.destroy( );
	}

	public String dumpTask( )
	{
		return ( reportFile == null ? "" : reportFile.getFileInfo( ) //$NON-NLS-1$
				+ System.getProperty( "line.separator" ) ) //$NON-NLS-1$
				+ dumpTaskGeneralInfo( );
	}
}
