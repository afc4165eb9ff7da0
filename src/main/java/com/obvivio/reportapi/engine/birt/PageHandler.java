/*
 * Receives BIRT page callbacks during report generation and passes progress to the owning
 * ReportGenerationTask. Only checkpoint calls for a run without recorded errors take effect. When
 * ACL filtering applies to a synchronous job, the page count is taken from a render task opened
 * with the user's ACL. Otherwise the callback's page number is used directly.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IPageHandler;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportDocumentInfo;

/**
 * PageHandler
 */
public class PageHandler implements IPageHandler
{
    private static Logger logger = Logger.getLogger(PageHandler.class.getName());
	/**
	 * The task whose page number and events this handler updates; its ACL, user and volume choose
	 * the filtering path.
	 */
	ReportGenerationTask task; 
	boolean isEnableACL = false;
	
	PageHandler(ReportGenerationTask task, boolean isEnableACL)
	{
		this.task = task;
		this.isEnableACL = isEnableACL;
	}
	
	/**
	 * Updates the task's current page number at each check point and
	 * signals that a page is available.
	 */
	public void onPage(int pageNumber, boolean checkPoint,
			IReportDocumentInfo documentInfo)
	{
        // Non-checkpoint calls are ignored, so the page number moves only at checkpoints.
        if (!checkPoint)
        	return;
        
        if (logger.isLoggable(Level.FINEST))
        {
        	logger.finest("OnPage called for report " + (task.getOutputFile() == null? "" : task.getOutputFile().getLogicalPath()) + " Page number: " + pageNumber + " Check Point: " + checkPoint);
        }
        
         IReportDocument reportDoc = null;  
		try {
			List errList = null;
			if (documentInfo != null)
			{
				// check if there is any errors in running report
				errList = documentInfo.getErrors();
				// When the run has recorded errors, the page number is not updated and no event is
				// fired.
				if (errList != null && errList.size() > 0)
					return;
			}
			List secList = task.getUserACL();
			if (secList == null)
			{
				// Falls back to the cached ACL for the task's user and volume when the task
				// carries none.
				secList = UserACLCacheManager.getInstance().getUserACL(task.getUserName(), task.getVolumeName());
			}
			if (isEnableACL && task.getIsSynchronousJob() && secList != null && !secList.isEmpty())
			{
				// The document is opened here and closed in the outer finally, even when creating
				// the render task fails.
				reportDoc = documentInfo.openReportDocument();
				try
				{
					IRenderTask rtask = BirtUtil.getBIRTEngine(task).createRenderTask(reportDoc);
					try
					{
						String[] tmparray = new String[secList.size()];
						// Copies the list into a String array for setUserACL; this assumes every
						// element is a String.
						System.arraycopy(secList.toArray(), 0, tmparray, 0, secList.size()); 
						
						rtask.setUserACL(tmparray);
						if(rtask.getTotalPage() > 0)
						{
							task.onTaskEvent(102);
						}
						// Under ACL filtering, the current page is the total number of pages
						// visible to this user, not the callback's page number.
						task.setCurrentPageNumber((int)rtask.getTotalPage());
					}
					finally
					{
						// Closed before the outer finally closes the document it was created from.
						rtask.close();
					}
				}
				catch (JREMException e)
				{
					logger.severe(e.getLocalizedMessage());
			        String trace = ExceptionUtil.getStackTrace(e);
			        logger.severe(trace);
				}
				catch (EngineException e)
				{
					logger.severe(e.getLocalizedMessage());
			        String trace = ExceptionUtil.getStackTrace(e);
			        logger.severe(trace);
				}			
			} else {
				task.setCurrentPageNumber(pageNumber);
				// Without ACL filtering, the event is fired only while the document is still
				// incomplete.
				if(!documentInfo.isComplete())
				{
					task.onTaskEvent(102);
				}
			}
		} catch (BirtException e) {
			logger.severe(e.getLocalizedMessage());
	        String trace = ExceptionUtil.getStackTrace(e);
	        logger.severe(trace);
		}
		finally
		{
			if (reportDoc != null)
			{
				reportDoc.close();
			}
		}
     }

 }
