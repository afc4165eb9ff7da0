package com.obvivio.reportapi.engine;

import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.transientstore.IWorkspace;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A unit of work of a report engine. Lifecycle: created by the engine,
 * initialize(), setters, doPrepare(), doTask(), destroy(); cancel() at any
 * time.
 */
public interface ITask
{

	/** Names of the task types, indexed by task type id. */
	static final String[] taskTypeNames = new String[]{
			"UnknownTask", //$NON-NLS-1$ 0
			"ReportGenerationTask", //$NON-NLS-1$ 1
			"ViewReportTask", //$NON-NLS-1$ 2
			"GetReportTOCTask", //$NON-NLS-1$ 3
			"GetReportParameterTask", //$NON-NLS-1$ 4
			"GetParameterPickListTask", //$NON-NLS-1$ 5
			"DataExtractionTask", //$NON-NLS-1$ 6
			"GetPageNumberTask", //$NON-NLS-1$ 7
			"GetPageCountTask", //$NON-NLS-1$ 8
			"GetEmbeddedComponentTask", //$NON-NLS-1$ 9
			"GetResultSetMetaDataTask", //$NON-NLS-1$ 10
			"GetReportDesignTask", //$NON-NLS-1$ 11
			"GetDocumentConversionOptionsTask", //$NON-NLS-1$ 12
			"GetBookmarkTask", //$NON-NLS-1$ 13
			"GetDataExtractionFormatsTask", //$NON-NLS-1$ 14
			"CubeExtractionTask", //$NON-NLS-1$ 15
			"GetCubeResultSetMetaDataTask", //$NON-NLS-1$ 16
			"WaitGadgetGenerationTask", //$NON-NLS-1$ 17
			"DatasetPreviewTask", //$NON-NLS-1$ 18
			"DatamartDataExtractionTask", //$NON-NLS-1$ 19
			"GetInstanceIdTask", //$NON-NLS-1$ 20
			"ReleaseReportDocumentTask", //$NON-NLS-1$ 21
			"SaveTransientReportTask", //$NON-NLS-1$ 22
			"AppRunTask", //$NON-NLS-1$ 23
			"AppRenderTask", //$NON-NLS-1$ 24
			"AppDataTask", //$NON-NLS-1$ 25
			"AppGetImageTask", //$NON-NLS-1$ 26
			"AppGetDataViewMetaDataTask" //$NON-NLS-1$ 27
	};

	/** getState(): the task was cancelled */
	static final int TASK_STATE_CANCELLED = 4;
	/** getState(): the BIRT engine task ended cancelled */
	static final int TASK_STATE_ENGINE_CANCELLED = 5;

	void initialize( ) throws JREMException;

	void doPrepare( ) throws JREMException;

	void doTask( ) throws JREMException;

	void cancel( );

	void destroy( );

	String dumpTask( );

	int getTaskID( );

	int getTaskType( );

	int getState( );

	IReportEngine getReportEngine( );

	Locale getLocale( );

	void setLocale( Locale locale );

	void setTimeZone( TimeZone timeZone );

	String getTimeZoneID( );

	ISessionInfo getSessionInfo( );

	void setSessionInfo( ISessionInfo sessionInfo );

	String getUserName( );

	void setUserName( String userName );

	List<String> getUserACL( );

	void setUserACL( List<String> userACL );

	String getVolumeName( );

	String getAuthID( );

	String getSOAPDispatcherURL( );

	void setSOAPDispatcherURL( String dispatcherSOAPURL );

	String getServerURI( );

	void setServerURI( String serverURI );

	String getSoapRequestID( );

	void setRequestID( String requestID );

	void setRequestType( String requestType );

	void setFileType( FileType fileType );

	void setWorkingFolder( String workingFolder );

	void setWorkspace( IWorkspace workspace );

	/**
	 * The viewer's HttpServletRequest, may be null.
	 */
	Object getHttpServletRequest( );

	void setHttpServletRequest( Object request );

	/**
	 * True if non-fatal BIRT errors are collected instead of thrown.
	 */
	boolean isIgnoreNonFatalError( );

	void setIgnoreNonFatalError( boolean ignore );

	/**
	 * Records the error that ended the task.
	 */
	void setError( JREMException error );

	JREMException getError( );

	/**
	 * Notification of a task event, e.g. 102: a page of the document is
	 * available.
	 */
	void onTaskEvent( int event );

	IJREMContext getJREMContext( );
}
