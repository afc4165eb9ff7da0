package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.ConfigurationChange;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;

import java.util.Set;

/**
 * A report engine: its lifecycle, its configuration and the factories of
 * its tasks.
 */
public interface IReportEngine
{

	/**
	 * Registers the supported tasks and reads the configuration.
	 */
	void initialize( );

	void startup( ) throws JREMException;

	void shutdown( );

	void onConfigurationChange( ConfigurationChange change );

	/**
	 * Drops the cached files of volumes that went offline.
	 */
	void notifyOfflineVolumes( Set<String> volumeNames );

	IVolumeManager getVolumeManager( );

	ReportEngineConfig getReportEngineConfig( );

	/**
	 * True if a transient security id may replace the user's ACL.
	 */
	boolean allowTransientACL( );

	/**
	 * True if the engine registered the task type for the file type.
	 */
	boolean isSupportedTask( TaskInfo taskInfo );

	/**
	 * Creates a task of a type without a dedicated factory method, null if
	 * the engine has none.
	 */
	ITask createTask( TaskInfo taskInfo ) throws JREMException;

	IReportGenerationTask createReportGenerationTask( ) throws JREMException;

	IViewReportTask createViewReportTask( ) throws JREMException;

	IGetReportTOCTask createGetTOCTask( ) throws JREMException;

	IGetReportParameterTask createGetReportParameterTask( );

	IGetParameterPickListTask createGetParameterPickListTask( )
			throws JREMException;

	IDataExtractionTask createDataExtractionTask( ) throws JREMException;

	IGetPageNumber createGetPageNumberTask( ) throws JREMException;

	IGetPageCount createGetPageCountTask( ) throws JREMException;

	IGetEmbeddedComponentTask createGetEmbeddedComponentTask( )
			throws JREMException;

	IGetResultSetMetaDataTask createGetResultSetMetaDataTask( );

	IGetReportDesignTask createGetReportDesignTask( ) throws JREMException;

	IGetDocumentConversionOptionsTask createGetReportConversionOptionsTask( );

	IGetBookmarkTask createGetBookmarkTask( ) throws JREMException;

	IGetDataExtractionFormatsTask createGetDataExtractionFormatsTask( )
			throws JREMException;

	ICubeExtractionTask createCubeExtractionTask( ) throws JREMException;

	IGetResultSetMetaDataTask createGetCubeResultSetMetaDataTask( );

	IWaitGadgetGenerationTask createGadgetGenerationTask( );

	IDatasetPreviewTask createDatasetPreviewTask( ) throws JREMException;

	IDatamartDataExtractionTask createDatamartDataExtractionTask( )
			throws JREMException;

	IGetInstanceIdTask createGetInstanceIdTask( ) throws JREMException;

	IReleaseReportDocumentTask createReleaseReportDocumentTask( )
			throws JREMException;

	ISaveTransientReportTask createSaveTransientReportTask( )
			throws JREMException;
}
