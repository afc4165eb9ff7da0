/*
 * Collects result set metadata for the cubes of a BIRT report or dashboard document. doTask looks
 * up the document for the request. It then creates a cube extraction task or a dashboard
 * extraction task, depending on the document type, and configures it with app context, locale,
 * time zone and an instance or data object from the component map. Each returned result set item
 * becomes a ResultSetMetaData added to vectorResultSetSchema. The task and documentRef fields are
 * shared with the setter methods, which need them assigned first, while closeTask clears them and
 * cancel forwards to whichever task exists.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.ICubeExtractionTask;
import com.obvivio.birt.report.engine.api.IDashboardExtractTask;
import com.obvivio.reportapi.engine.GetResultSetMetaDataTaskBase;
import com.obvivio.reportapi.engine.IGetResultSetMetaDataTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.ResultSetMetaData;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;
import com.ibm.icu.util.TimeZone;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IExtractionTask;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.InstanceID;

public class GetCubeResultSetMetaDataTask extends GetResultSetMetaDataTaskBase
	implements IGetResultSetMetaDataTask
{
	private static Logger logger = Logger.getLogger (GetCubeResultSetMetaDataTask.class.getName());
	
	protected DocumentReference documentRef = null;
	protected ICubeExtractionTask task = null;
	protected IDashboardExtractTask  dashboardTask = null;

	public GetCubeResultSetMetaDataTask (IReportEngine reportEngine)
	{
		super (reportEngine);
	}
	
	public void doTask() throws JREMException
	{
		String time = JremUtil.formatCurrentTime();
		
		logger.log (Level.INFO, "Start BIRT GetCubeResultSetMetaDataTask execution.\nTaskID: {0} ReportFile: {1} Volume: {2} Start Time: {3}", 
				new Object[] {taskID, (reportFile == null) ? "" : reportFile.getLogicalPath(), getVolumeName(), time});
		
		// The cast runs before the try block, so a reportEngine that is not a BIRTEngine fails
		// with ClassCastException rather than being wrapped as error 17016.
		IActuateReportEngine rptEngine = ((BIRTEngine)reportEngine).getReportEngine();
		if (rptEngine == null)
		{
			logger.log (Level.WARNING, "GetResultMetaDataTask: engine is null");
			throw new JREMException(17024,
					GetCubeResultSetMetaDataTask.class.getName(), locale);
		}
	
		try
		{	
	   		// get report/dashboard document to open
			documentRef = ReportDocumentManager.getInstance().getReportDocumentByTask (jremContext, reportFile, sessionInfo.getVolumeName());
			List list = null;
			boolean isReport = false;
			
			// If the document type is neither REPORT nor DASHBOARD, list stays null, no metadata
			// is added and both task fields stay null.
			if (documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.REPORT)
			{
				isReport = true;
				task = (ICubeExtractionTask) rptEngine.createEngineTask ("actuate.cubeExtract");
				// Context, document and instance must be set on the task before getCubes is
				// called, since the cube list is read from that configured state.
				setExtractionTaskProperties(task);
				setReportExtractionProperties();
				JremUtil.logTimeOfTask("Engine Task CubeExtractionTask getCubes start.");
				list = task.getCubes();
				JremUtil.logTimeOfTask("Engine Task CubeExtractionTask getCubes end.");
			}
			else if (documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.DASHBOARD)
			{
				dashboardTask = rptEngine.createDashboardExtractTask();
				setExtractionTaskProperties(dashboardTask);
				setDashboardExtractionProperties();
				JremUtil.logTimeOfTask("Engine Task DashboardExtractTask getResultSetList start.");
				list = dashboardTask.getResultSetList();
				JremUtil.logTimeOfTask("Engine Task DashboardExtractTask getResultSetList end.");
			}
			
			// A null or empty list leaves vectorResultSetSchema unchanged and is not treated as an
			// error here.
			if(list != null)
			{
				int numberOfResultSet = list.size();
				if (numberOfResultSet > 0){
					for (int i=0;i<numberOfResultSet;i++){
						IResultSetItem rsItem = null;
						com.obvivio.birt.report.engine.api.IResultSetItem rsDashboardItem = null;
						
						// Dashboard items are read as the obvivio IResultSetItem and then cast to
						// the BIRT interface, so an item lacking either type throws
						// ClassCastException, which the catch below reports as 17016.
						if (isReport)
							rsItem = (IResultSetItem) list.get(i);
						else
						{
							rsDashboardItem = (com.obvivio.birt.report.engine.api.IResultSetItem) list.get(i);
							rsItem = (IResultSetItem) rsDashboardItem;
						}
						
						if (rsItem != null){
							ResultSetMetaData rSMetaData = new ResultSetMetaData();
							rSMetaData.setQueryName(rsItem.getResultSetName());
							rSMetaData.setDisplayName(rsItem.getResultSetDisplayName());
							rSMetaData.setArraryOfDataColumn(BirtUtil.convertBIRTColumnToJREMColumnSchema(rsItem.getResultMetaData(),
									locale));
							vectorResultSetSchema.add(rSMetaData);
						}else{
							// Null items are skipped, so three list entries with one null yield
							// two schema entries.
							logger.config(GetCubeResultSetMetaDataTask.class.getName() + ": resultSetItem is null");
						}
					}
				}
			}

			// Whichever task was created is checked for engine errors; when neither was, the null
			// dashboardTask is passed.
			BirtUtil.checkTaskError(task == null ? dashboardTask : task, this, 
					17023);
		}
		catch (Exception e)
		{
			// Every exception, including any JREMException raised by checkTaskError above, is
			// rewrapped as error 17016 carrying its localized message.
			logger.log (Level.WARNING, "GetResultSetMetaDataTask: " + e.getClass().toString(), e);
			throw new JREMException(17016,
					e.getLocalizedMessage(),e, locale);
		}
		finally
		{
			// Runs on success and failure, so extraction tasks are closed even when getCubes or
			// the metadata conversion throws.
			closeTask();
			JremUtil.logTimeOfTask("End BIRT GetCubeResultSetMetaDataTask.");
		}
	}

	private void closeTask()
	{
		if (task != null)
		{
			task.close();
			task = null;
		}
		if (dashboardTask != null)
		{
			dashboardTask.close();
			dashboardTask = null;
		}
		if (documentRef != null)
		{
			// The document reference is only dropped here; no close call is made on it.
			documentRef = null;
		}

	}

	
    /**
     * Set a IReportDocument object to task
     * @throws IOException 
     * @throws BirtException 
     */
    public void setReportExtractionProperties() throws IOException, BirtException
    {
        // Gets the report document object of the task
        task.setReportDocument(this.documentRef.getReportDocument(this));
        
        // InstanceId is used to set context for report cube extraction
        if (component != null)
        {
        	// A non-blank bookmark takes precedence over objectId; if both are blank or absent, no
        	// instance ID is set and the task keeps its default context.
        	InstanceID instanceID = null;
            String bookmarkString = (String) component.get("bookMark");
            if ((bookmarkString != null) && (bookmarkString.trim().length() > 0))
            {
            	instanceID = this.documentRef.getReportDocument(this).getBookmarkInstance(
            			bookmarkString);
            }
            else
            {
	            String objectId = (String) component.get("objectId");
	
	            if ((objectId != null) && (objectId.trim().length() > 0))
	            {
	            	instanceID = InstanceID.parse (objectId);
	            }
            }
            
            if (instanceID != null)
            {
            	task.setInstanceID(instanceID);
            }
        }
    }
    
    /**
     * Requires dashboardTask and documentRef to be assigned first, as doTask does. Unlike the
     * report path, objectId is not checked for blanks: it becomes a CUBE data object when
     * isFromDataObject is "true" in any letter case, and is otherwise parsed as an instance ID.
     */
    public void setDashboardExtractionProperties() throws IOException, BirtException
    {
        // Gets the dashboard document object of the task
        dashboardTask.setDashboardDocument(this.documentRef.getDashboardDocument(this));
        
        // DataObject is used to set context for Dashboard extraction
        if (component != null)
        {
            String objectId = (String) component.get("objectId");
            String isDataObject = (String) component.get("isFromDataObject");
    
            if ((isDataObject != null) && (isDataObject.equalsIgnoreCase("true")))
            {
            	dashboardTask.setDataObject("CUBE", objectId);   
            }
            else
            {
            	dashboardTask.setInstanceID(InstanceID.parse(objectId));
            }
        }

    }

	/**
	 * The parameter shadows the task field, so this configures whichever extraction task doTask
	 * passes in. The app context gains a JREMDatamartRepository bound to this task. The time zone
	 * is rebuilt by ID as an ICU TimeZone, and only when one is set.
	 */
	public void setExtractionTaskProperties(IExtractionTask task)
	{
		Map appContext = BirtUtil.prepareAppContext(this);
		appContext.put ("com.obvivio.birt.report.engine.api.IDatamartRepository",
				new JREMDatamartRepository(this));
		task.setAppContext (appContext);
		task.setLocale(locale);
		if (this.timeZone != null)
		{
			task.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));
		}
		
	}

	/**
	 * Derives the working folder from the report file, the task type and the shared context.
	 */
	@Override
	protected void setWorkingFolder(IRepositoryFile reportFile)
	{
		workingFolder = BirtUtil.getWorkingFolder(reportFile,
				taskType, jremContext);
	}
	
	/**
	 * Both task fields are passed because either one may be the one running, before the base
	 * class's own cancel runs.
	 */
	@Override
	public void cancel ()
	{
		BirtUtil.cancel(task);
		BirtUtil.cancel(dashboardTask);
		super.cancel ();
	}
}
