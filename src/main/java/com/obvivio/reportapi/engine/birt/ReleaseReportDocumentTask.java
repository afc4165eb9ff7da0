package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.IReleaseReportDocumentTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.ReportDocumentOperationTask;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.logging.Level;

/**
 * This task deletes the report document from the server cache.
 * It only works in workgroup mode.
 *
 */
public class ReleaseReportDocumentTask extends ReportDocumentOperationTask 
	implements IReleaseReportDocumentTask 
{		
	public ReleaseReportDocumentTask(IReportEngine engine)
	{
		super(engine, 21);
	}
	
	/**
	 * Task's main entry method 
	 * @throws JREMException 
	 */
	public void doTask() throws JREMException 
	{
		logger.log( Level.INFO,
				"Start BIRT ReleaseReportDocumentTask execution.\n" //$NON-NLS-1$
						+ "SoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}", //$NON-NLS-1$
				new Object[]
				{ getSoapRequestID( ),
						taskID,
						reportFile == null ? "" : reportFile.getLogicalPath( ), //$NON-NLS-1$
						getVolumeName( ),
						JremUtil.formatCurrentTime() } );
		
		try
		{
			// In enterprise mode nothing is removed from the cache; the request is only logged.
			if (sessionInfo.isEnterprise()) 
			{
				logger.info("ReleaseReportDocumentTask only works in workgroup mode.");
			}	
			else 
			{		
				// Generating caching key
				String cacheKey = JremUtil.constructKey(reportFile.getObjectID(), reportFile.getLogicalPath(), reportFile.getVersion(), null, sessionInfo.getVolumeName());	
		        // The key must be built exactly as when the document was cached, including the
		        // null fourth argument.
		        ReportDocumentManager docMgr = ReportDocumentManager.getInstance();
		        docMgr.removeReportDocumentFromCache(cacheKey);
			}
		}
		finally
		{
			// The end of the task is logged even when removal throws.
			JremUtil.logTimeOfTask("End BIRT " + //$NON-NLS-1$
				"ReleaseReportDocumentTask.");   //$NON-NLS-1$
		}
	}

	/**
	 * Dump the task detail info for purpose of logging.
	 */
	public String dumpTask()
	{
		String endLine = System.getProperty("line.separator"); //$NON-NLS-1$
		// Without a report file, the dump is empty instead of failing.
		if (reportFile == null)
		    return ""; //$NON-NLS-1$
		else
		{
		    return "release the report document " + reportFile.getObjectName( ) + endLine + dumpTaskGeneralInfo();
		}
	}

}
