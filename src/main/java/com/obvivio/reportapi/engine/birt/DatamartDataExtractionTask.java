/*
 * Narrows DatasetPreviewTask to data marts under task type 19. Only the choice of module changes;
 * the inherited doTask then finds the data set in that module and extracts its rows. A data
 * document is opened through ReportDocumentManager; any other file is loaded as a design through
 * ReportDesignCacheManager.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.engine.IDatamartDataExtractionTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;

import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * Extracts the rows of a data set of a data mart, from its data design or
 * from the design kept in its data document.
 */
public class DatamartDataExtractionTask extends DatasetPreviewTask implements
		IDatamartDataExtractionTask
{
	public DatamartDataExtractionTask( IReportEngine engine )
	{
		super( engine, 19 );
	}

	protected ModuleHandle getDesign( ) throws Exception
	{
		IDatamartRunnable runnable;
		// Only FileType.DATA takes the document branch; every other type, report documents
		// included, goes to the design cache.
		if ( FileType.getFileType( reportFile.getFileType( ) ) == FileType.DATA )
		{
			DocumentReference documentRef = ReportDocumentManager.getInstance( ).getReportDocumentByTask(
					jremContext, reportFile, sessionInfo.getVolumeName( ) );
			// The runnable comes from the datamart document opened for this task rather than from
			// a design file.
			runnable = documentRef.getDatamartDocument( this ).getDatamartRunnable( );
		}
		else
		{
			toAbsolutePath( reportFile );
			runnable = (IDatamartRunnable) ReportDesignCacheManager.getInstance( ).getReportDesign(
					this, reportFile, false );
		}
		return runnable.getDatamartDesign( );
	}
}
