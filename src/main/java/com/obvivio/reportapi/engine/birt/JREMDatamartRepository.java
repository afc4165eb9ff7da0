/*
 * Lets the report engine fetch datamart designs and data documents for one
 * IReportDocumentOperationTask, using that task's engine, session and locale. Designs come from
 * the design cache. Data documents are opened through ReportDocumentManager, and their references
 * are kept in a map keyed by the returned storage, so releaseDatamartStorage can give the same
 * reference back to the task. Each lookup failure is logged with its stack trace and rethrown as a
 * JREMBirtException with a message ID and the datamart name.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.DatamartInfo;
import com.obvivio.birt.report.engine.api.IDatamartRepository;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.reportapi.engine.IGetParameterPickListTask;
import com.obvivio.reportapi.engine.IGetReportParameterTask;
import com.obvivio.reportapi.engine.IJREMContext;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.repository.file.IInputRepositoryFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IRunnable;

/**
 * 
 * Implements the DatamartRepository interface.
 * 
 * Used by the engine APIs when a datamart needs to be retrieved.
 * 
 */
public class JREMDatamartRepository implements IDatamartRepository
{
	private IReportDocumentOperationTask task;
	private static Logger logger = Logger.getLogger( JREMDatamartRepository.class.getName( ) );
	/**
	 * IDatamartStorage's document reference map.<br>
	 */
	private Map<IDatamartStorage,DocumentReference> datamartDocumentRefMap = new ConcurrentHashMap<IDatamartStorage, DocumentReference>();

	/**
	 * Constructor
	 * 
	 * @param task
	 *            IReportDocumentOperationTask
	 */
	public JREMDatamartRepository( IReportDocumentOperationTask task )
	{
		this.task = task;
	}

	/**
	 * Gets the design object of a Datamart.
	 * 
	 * @param name
	 *            Name of the datamart.
	 * @return Authoring Object defining the data mart
	 * @throws BirtException
	 */
	public IDatamartRunnable getDatamartDesign( String name )
			throws BirtException
	{
		IRunnable datamart = null;

		IVolumeManager volumeManager = task.getReportEngine()
				.getVolumeManager( );
		try
		{
			IInputRepositoryFile datamartDesignFile = volumeManager
					.getDatamartDesignFile( name, task.getSessionInfo( ) );
			datamart = ReportDesignCacheManager
					.getInstance( ).getReportDesign( task,
							datamartDesignFile, false );
		}
		catch ( Exception e )
		{
			logger.severe( "Error getting datamart design " + name + " \r\n"
					+ e.getLocalizedMessage( ) );
			logger.severe( ExceptionUtil.getStackTrace( e ) );
			throw new JREMBirtException( "Error.repository.getDatamartDesign",
					new Object[]
					{ name }, e, task.getLocale( ) );
		}

		// The cast is outside the try block, so a design of another type throws ClassCastException
		// unwrapped; null passes through.
		return (IDatamartRunnable) datamart;
	}

	/**
	 * Gets the storage information of a Datamart.
	 * 
	 * @param name
	 *            Name of the datamart.
	 * @param versionType
	 *            "specificVersion" or "latest".
	 * @param version
	 *            Version number of the datamart document
	 * @return DatamartInfo for the data mart
	 * @throws BirtException
	 * 
	 */
	public DatamartInfo getDatamartStorage( String name, String versionType,
			int version ) throws BirtException
	{

		IDatamartStorage datamartStorage = null;
		DatamartInfo datamartInfo = null; 
		IVolumeManager volumeManager = task.getReportEngine()
				.getVolumeManager( );
		
		boolean specificVersion = false;
		try
		{
			// Any versionType other than specificVersion, in any case, means the latest version; a
			// null versionType throws inside the try block and is wrapped.
			if ( versionType.equalsIgnoreCase( "specificVersion" ) )
			{
				specificVersion = true;
			}

			ISessionInfo sessionInfo = task.getSessionInfo( );
			IInputRepositoryFile dmDataFile = volumeManager.getDatamartDataFile( name, sessionInfo, specificVersion, version );
			boolean isRunningInIV = true;

			// isRunningInIV stays true for report-generation and parameter tasks with a non-empty
			// user ACL; otherwise BirtUtil.isPLSReport decides from the data file.
			boolean isReport = task instanceof ReportGenerationTask;
			boolean isParameter = task instanceof IGetReportParameterTask||task instanceof IGetParameterPickListTask;
			List originalUserACL = task.getUserACL();
			if (( isReport || isParameter) && originalUserACL != null && !originalUserACL.isEmpty()){
				isRunningInIV = true;
			}else{
				isRunningInIV = BirtUtil.isPLSReport(dmDataFile, task.getReportEngine());
			}
			IJREMContext jremContext = task.getJREMContext();
			DocumentReference jremDocumentRef = ReportDocumentManager.getInstance().getReportDocumentByTask(jremContext,dmDataFile, sessionInfo.getVolumeName());
			datamartStorage = jremDocumentRef.getDatamartDocument(task);
			// Keyed by the storage object, because the release call receives only the storage.
			datamartDocumentRefMap.put(datamartStorage, jremDocumentRef);
            
			// The repository version is a long; a value outside int range throws here, and the
			// catch wraps it.
			datamartInfo = new DatamartInfo(datamartStorage, isRunningInIV,  safeLongToInt(dmDataFile.getVersion()));
		}
		catch ( Exception e )
		{
			// For example, version 5 requested with versionType latest is reported as latest, not
			// 5.
			String versionText = Integer.toString( version );
			if ( !specificVersion )
			{
				versionText = "latest";
			}
			logger.severe( "Error getting datamart document " + name
					+ "(version:" + versionText + ")" + " \r\n"
					+ e.getLocalizedMessage( ) );
			logger.severe( ExceptionUtil.getStackTrace( e ) );
			throw new JREMBirtException(
					"Error.repository.getDatamartDocument", new Object[]
					{ name, versionText }, e, task.getLocale( ) );
		}
		return datamartInfo;
	}

	/**
	 * Only storages handed out by this instance are released; any other storage just logs a
	 * warning. The entry is removed after the task drops the reference, so a failure there leaves
	 * it in the map.
	 */
	public void releaseDatamartStorage( IDatamartStorage datamartStorage ) throws BirtException
	{
		if ( datamartDocumentRefMap.containsKey( datamartStorage ) )
        {
            DocumentReference documentRef = datamartDocumentRefMap.get( datamartStorage );
            if ( documentRef != null )
            {
                task.removeJREMDocumentRef(documentRef);
                datamartDocumentRefMap.remove( datamartStorage );
            }
        }  
		else
		{
			logger.warning( "datamartDocumentRefMap does not contain the key: " + datamartStorage.getName());
		}
	}

	
/** 
 * Convert the long value to an int type value.
 * If the parameter value is a invalid value, throw an IllegalArgumentException.
 * 
 * @param value the long value.
 * @return the converted int value.
 */
    private static int safeLongToInt(long value) {
    	// For example, 2147483648 is one above Integer.MAX_VALUE and throws, while 42 returns 42.
    	if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
    		throw new IllegalArgumentException
    		(value + "The file version cannot be cast to int without changing its value.");
    	}
    	return (int) value;
    }
    	

}
