/*
 * Previews one data set of a module and writes its rows through the output code of
 * DataExtractionTask. doTask reads the data set name, finds the data set in the module from
 * getDesign, and wraps BIRT's preview task so the start row's rows are skipped. It then applies
 * filters, sorting and row range through setExtractionProperties and setQueryOptions, and extracts
 * the data. previewTask is shared by doTask, setQueryOptions and cancel, and lives only for one
 * doTask run.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.engine.IDatasetPreviewTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * Extracts the rows of a data set of a design, or of the design of a report or
 * dashboard document, through BIRT's data set preview, with the output
 * options of DataExtractionTask.
 */
public class DatasetPreviewTask extends DataExtractionTask implements IDatasetPreviewTask
{
	private static Logger logger = Logger.getLogger( DatasetPreviewTask.class.getName( ) );
	/**
	 * Assigned in doTask before setQueryOptions or cancel can use it; set back to null in doTask's
	 * finally block.
	 */
	private org.eclipse.birt.report.engine.api.IDatasetPreviewTask previewTask = null;

	public DatasetPreviewTask( IReportEngine engine )
	{
		// The public constructor uses task type 18; subclasses pass their own type through the
		// protected one.
		this( engine, 18 );
	}

	protected DatasetPreviewTask( IReportEngine engine, int taskType )
	{
		super( engine );
		// Assigned after super(engine), so the type passed in is the one the task keeps.
		this.taskType = taskType;
	}

	public void doTask( ) throws JREMException
	{
		String taskName = getClass( ).getSimpleName( );
		logger.log( Level.INFO, "Start BIRT " + taskName
				+ " execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
				new Object[]{getSoapRequestID( ), Integer.valueOf( taskID ),
						reportFile == null ? "" : reportFile.getLogicalPath( ),
						getVolumeName( ), JremUtil.formatCurrentTime( )} );
		try
		{
			// The component's resultSetName wins over the DataObject property; with neither, the
			// task fails with 17037 before any design is loaded.
			String dataSetName = component == null ? null : (String) component.get( "resultSetName" );
			if ( dataSetName == null && properties != null )
				dataSetName = (String) properties.get( "DataObject" );
			if ( dataSetName == null )
				throw new JREMException( 17037, locale );
			// getDesign is overridable, so subclasses change only where the module comes from; an
			// unknown name fails with 17035 naming the data set.
			DataSetHandle dataSet = getDesign( ).findDataSet( dataSetName );
			if ( dataSet == null )
				throw new JREMException( 17035, dataSetName, locale );

			previewTask = new org.eclipse.birt.report.engine.api.impl.DatasetPreviewTask(
					(ReportEngine) BirtUtil.getBIRTEngine( this ) )
			{
				// BIRT skips no rows of a data set; skip the start row's rows here
				protected IExtractionResults extractQuery( DataSetHandle handle ) throws BirtException
				{
					IExtractionResults results = super.extractQuery( handle );
					// Calls nextResultIterator().next() up to startRowNumber times and stops at
					// the first false; with startRowNumber 0 nothing is skipped.
					for ( int i = 0; i < startRowNumber && results.nextResultIterator( ).next( ); i++ )
						;
					return results;
				}
			};
			previewTask.setDataSet( dataSet );
			// previewTask must already be assigned here, since setQueryOptions, reached from this
			// call, uses it.
			setExtractionProperties( previewTask );
			previewTask.selectColumns( columnNames );

			extractData( previewTask );
		}
		catch ( Exception e )
		{
			logger.log( Level.WARNING, taskName + ": " + e.getClass( ).toString( ), e );
			// JREMExceptions such as 17035 or 17037 pass through unchanged; any other exception is
			// wrapped as 17011 with its message.
			if ( e instanceof JREMException )
				throw (JREMException) e;
			throw new JREMException( 17011, e.getLocalizedMessage( ), e, locale );
		}
		finally
		{
			// Closing in finally frees the BIRT task whether extraction succeeded or failed.
			if ( previewTask != null )
			{
				previewTask.close( );
				previewTask = null;
			}
			JremUtil.logTimeOfTask( "End BIRT " + taskName + "." );
		}
	}

	/**
	 * Filters, sorts and the row range of the preview; called by
	 * setExtractionProperties.
	 */
	@Override
	protected void setQueryOptions( ) throws JREMException
	{
		setFilterAndSorter( previewTask );
		previewTask.setStartRow( startRowNumber );
		String maxRows = properties == null ? null : (String) properties.get( "BIRTDataExtractionMaxRows" );
		// The property is a row count turned into an end row: start row 10 with
		// BIRTDataExtractionMaxRows 50 gives setMaxRow(60). Zero or less leaves the maximum unset;
		// a non-numeric value throws NumberFormatException from parseInt.
		if ( maxRows != null && Integer.parseInt( maxRows ) > 0 )
			previewTask.setMaxRow( startRowNumber + Integer.parseInt( maxRows ) );
	}

	/**
	 * The module holding the data set: the design file, or the design of the
	 * report or dashboard document.
	 */
	protected ModuleHandle getDesign( ) throws Exception
	{
		FileType fileType = FileType.getFileType( reportFile.getFileType( ) );
		IReportRunnable runnable;
		// A null FileType falls to the design branch. A document's runnable comes from its
		// dashboard or report form, chosen by its BIRT report type.
		if ( fileType != null && fileType.isReportDocument( ) )
		{
			DocumentReference documentRef = ReportDocumentManager.getInstance( ).getReportDocumentByTask(
					jremContext, reportFile, sessionInfo.getVolumeName( ) );
			if ( documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.DASHBOARD )
				runnable = documentRef.getDashboardDocument( this ).getDashboardRunnable( );
			else
				runnable = documentRef.getReportDocument( this ).getReportRunnable( );
		}
		else
		{
			toAbsolutePath( reportFile );
			runnable = (IReportRunnable) ReportDesignCacheManager.getInstance( ).getReportDesign(
					this, reportFile, false );
		}
		return (ModuleHandle) runnable.getDesignHandle( );
	}

	@Override
	public void cancel( )
	{
		// Cancels the BIRT preview first, then the task state kept by the superclass.
		BirtUtil.cancel( previewTask );
		super.cancel( );
	}
}
