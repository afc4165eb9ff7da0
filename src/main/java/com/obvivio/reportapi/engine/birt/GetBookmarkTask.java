/*
 * Opens the task's report document through ReportDocumentManager and copies its bookmark names
 * into a list that getBookmarks returns after doTask. Task type 13 is passed to
 * ReportDocumentOperationTask, and BirtUtil picks the working folder from the file, task type and
 * context. Any failure is logged and rethrown as JREMException 17016 carrying the cause's message.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.IGetBookmarkTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.ReportDocumentOperationTask;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.IReportDocument;

/**
 * Lists the bookmarks of a report document.
 */
public class GetBookmarkTask extends ReportDocumentOperationTask implements
		IGetBookmarkTask
{
	private static Logger logger = Logger.getLogger( GetBookmarkTask.class.getName( ) );
	/**
	 * Null until a doTask run succeeds; a failed run leaves the earlier value in place.
	 */
	private List<String> bookmarks = null;

	public GetBookmarkTask( IReportEngine engine )
	{
		super( engine, 13 );
	}

	protected void setWorkingFolder( IRepositoryFile file )
	{
		workingFolder = BirtUtil.getWorkingFolder( file, taskType, jremContext );
	}

	public void doTask( ) throws JREMException
	{
		logger.log( Level.INFO,
				"Start BIRT GetBookmarkTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
				new Object[]{getSoapRequestID( ), Integer.valueOf( taskID ),
						reportFile == null ? "" : reportFile.getLogicalPath( ),
						getVolumeName( ), JremUtil.formatCurrentTime( )} );
		try
		{
			DocumentReference documentRef = ReportDocumentManager.getInstance( )
					.getReportDocumentByTask( jremContext, reportFile, sessionInfo.getVolumeName( ) );
			IReportDocument document = documentRef.getReportDocument( this );

			JremUtil.logTimeOfTask( "Engine Task IReportDocument getBookmarks start." );
			// The new ArrayList gives this task a list apart from the collection the document
			// returns.
			bookmarks = new ArrayList<String>( document.getBookmarks( ) );
			JremUtil.logTimeOfTask( "Engine Task IReportDocument getBookmarks end." );
		}
		catch ( Exception e )
		{
			logger.log( Level.WARNING, "GetBookmarkTask: " + e.getClass( ).toString( ), e );
			// Every exception, JREMException included, is wrapped under code 17016.
			throw new JREMException( 17016, e.getLocalizedMessage( ), e, locale );
		}
		finally
		{
			JremUtil.logTimeOfTask( "End BIRT GetBookmarkTask." );
		}
	}

	public List<String> getBookmarks( )
	{
		// Returns the stored list itself, so a caller's changes show in later calls.
		return bookmarks;
	}
}
