/*
 * Copies an opened report document into the task's output file and registers the copy with the
 * report document manager. doTask fetches the document for reportFile in the session's volume,
 * clones it only when its BIRT type is REPORT, and turns any failure into a JREMException with
 * code 17057. cloneReportDocument writes the copy through DocumentUtil with the design from the
 * design cache, then registers the output under a key built from its identity and volume.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.ISaveTransientReportTask;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.SaveTransientReportTaskBase;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocument;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.transientstore.TransientStoreException;

import java.io.IOException;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.DocumentUtil;
import org.eclipse.birt.report.engine.api.IReportRunnable;

public class SaveTransientReportTask extends SaveTransientReportTaskBase
		implements
			ISaveTransientReportTask
{

	public SaveTransientReportTask( IReportEngine engine )
	{
		super( engine );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.ISaveTransientReportTask#doTask()
	 */
	public void doTask( ) throws JREMException
	{
		logger
				.log(
						Level.INFO,
						"Start BIRT SaveTransientReportTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
						new Object[]{
								getSoapRequestID( ),
								taskID,
								( reportFile != null ) ? reportFile
										.getLogicalPath( ) : "",
								getVolumeName( ),
								JremUtil.formatCurrentTime( ) } );

		DocumentReference docRef = null;
		try
		{
			docRef = ReportDocumentManager.getInstance( )
					.getReportDocumentByTask( jremContext, reportFile,
							sessionInfo.getVolumeName( ) );
			ReportDocument reportDocument = docRef.getReportDocument( );
			// Documents of other types are left as they are, and the task ends without writing
			// output.
			if ( reportDocument.getBIRTReportType( ) == BIRTReportType.REPORT )
			{
				cloneReportDocument( docRef );
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.WARNING, "SaveTransientReportTask: "
					+ e.getClass( ).toString( ), e );
			// The original exception is kept as the cause, and its localized message becomes the
			// text.
			throw new JREMException(
					17057, e
							.getLocalizedMessage( ), e, this.locale );
		}

		finally
		{
			if ( docRef != null )
			{
				docRef = null;
			}
			// Runs on success and on failure, so the end of the task is timed in both cases.
			JremUtil.logTimeOfTask( "End BIRT SaveTransientReportTask." );
		}
	}

	/**
	 * Copies the report document into the output file and registers the copy
	 * with the document manager.
	 */
	private void cloneReportDocument( DocumentReference docRef )
			throws TransientStoreException, RepositoryFileException,
			RepositoryException, IOException, BirtException
	{
		ReportDocument reportDocument = docRef.getReportDocument( );
		ArchiveFile dst = null;
		try
		{
			// Opened read-write at the output file's physical path, so outputFile must be set
			// before this runs.
			dst = new ArchiveFile( outputFile.getPhysicalFilePath( ), "rw" ); //$NON-NLS-1$
			// The design for the copy comes from the cache, looked up with this task, the document
			// reference and the output file type.
			IReportRunnable design = (IReportRunnable) ReportDesignCacheManager
					.getInstance( ).getReportDesign( this, docRef,
							outputFile.getFileType( ) );
			JremUtil.logTimeOfTask( "Engine Task DocumentUtil copy start." );
			DocumentUtil.copy( reportDocument.getArchiveFile( ), dst, design );
			JremUtil.logTimeOfTask( "Engine Task DocumentUtil copy end." );
			// Closed here on success and then cleared, so the finally block does not close it
			// twice; on failure the finally block closes it and drops any IOException from that
			// close.
			dst.close( );
			dst = null;
		}
		finally
		{
			if ( dst != null )
			{
				try
				{
					dst.close( );
				}
				catch ( IOException ignoreIOException )
				{

				}
			}
		}
		{
			// The key combines the output file's object ID, logical path, version and volume name;
			// the copy is registered for reading ("r") from its physical path.
			String volumeName = sessionInfo.getVolumeName( );
			String key = JremUtil.constructKey( outputFile.getObjectID( ),
					outputFile.getLogicalPath( ), outputFile.getVersion( ),
					null, volumeName );
			ReportDocumentManager
					.getInstance( ).createReportDocumentByTask( key, outputFile
							.getLogicalPath( ),
							outputFile.getPhysicalFilePath( ),
							"r", //$NON-NLS-1$
							null, getVolumeName( ), true, outputFile
									.getFileType( ), jremContext );
		}

		logger.log( Level.INFO, "End BIRT SaveTransientReportTask." ); //$NON-NLS-1$

	}

	/**
	 * The working folder comes from BirtUtil, based on the file, the task type and the context.
	 */
	protected void setWorkingFolder( IRepositoryFile file )
	{
		workingFolder = BirtUtil.getWorkingFolder( file, taskType, jremContext );
	}

}
