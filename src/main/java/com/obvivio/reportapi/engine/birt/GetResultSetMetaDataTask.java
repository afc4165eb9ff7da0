/*
 * Collects result-set metadata for a stored report or dashboard. doTask opens the document through
 * ReportDocumentManager and creates either a data-extraction task for a report or a
 * dashboard-extract task for a dashboard. It applies the shared app context, locale and time zone,
 * then the per-type target, and turns each listed result set into a ResultSetMetaData appended to
 * vectorResultSetSchema. The tasks and document reference live in fields, so cancel can reach a
 * running task and closeTask can release them in the finally block. Exceptions inside the try
 * block are rethrown as JREMException 17016.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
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
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IExtractionTask;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.InstanceID;

public class GetResultSetMetaDataTask extends GetResultSetMetaDataTaskBase implements IGetResultSetMetaDataTask {

  private static Logger logger = Logger.getLogger(GetResultSetMetaDataTask.class.getName());

  /**
   * Set during doTask and cleared by closeTask; each run creates at most one of task and
   * dashboardTask, chosen by the document type.
   */
  protected DocumentReference documentRef = null;    
  protected IDataExtractionTask task = null;
  protected IDashboardExtractTask dashboardTask = null;


  public GetResultSetMetaDataTask(IReportEngine reportEngine) {
    super(reportEngine);
  }

  /**
   * The method run the birt task and populate the resultset metadata to Vector.
   */
  public void doTask() throws JREMException {
      
    // reportFile may be null, so the log falls back to an empty path.
    logger.log( Level.INFO,"Start BIRT GetResultSetMetaDataTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}"
        , new Object[]{ getSoapRequestID(),taskID, reportFile == null ? "" : reportFile.getLogicalPath(), this.getVolumeName(), JremUtil.formatCurrentTime()} );

    IActuateReportEngine actuateEngine = ((BIRTEngine)reportEngine).getReportEngine();
    // Checked before the try block, so this error keeps code 17024 instead of being rewrapped as
    // 17016.
    if (actuateEngine == null){
      logger.log( Level.WARNING,"GetResultMetaDataTask: engine is null");
      throw new JREMException(17024, GetResultSetMetaDataTask.class.getName(), locale);
    }

    try{
      documentRef = ReportDocumentManager.getInstance().getReportDocumentByTask (this.jremContext, this.reportFile, this.sessionInfo.getVolumeName());

      List metaListObj = null;
      // Tells the loop below which IResultSetItem type the list holds.
      boolean isReportBirtRef = false;
      // A document type that is neither REPORT nor DASHBOARD creates no task and leaves
      // metaListObj null, so no metadata is added.
      if ( documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.REPORT ){
    	isReportBirtRef = true;
        task = actuateEngine.createDataExtractionTask(documentRef.getReportDocument(this));
        // setReportExtractionProperties reads the task field, so the assignment above must come
        // before it, and both must run before getResultSetList.
        setExtractionTaskProperties(task);
        setReportExtractionProperties();
        JremUtil.logTimeOfTask("Engine Task DataExtractionTask getResultSetList start.");
        metaListObj = task.getResultSetList();
        JremUtil.logTimeOfTask("Engine Task DataExtractionTask getResultSetList end.");
      }else if ( documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.DASHBOARD ){
        dashboardTask = actuateEngine.createDashboardExtractTask();
        setExtractionTaskProperties(dashboardTask);
        // Reads the dashboardTask field and attaches the dashboard document, so it must follow the
        // assignment above.
        setDashboardExtractionProperties();
        JremUtil.logTimeOfTask("Engine Task DashboardExtractTask getResultSetList start.");
        metaListObj = dashboardTask.getResultSetList();
        JremUtil.logTimeOfTask("Engine Task DashboardExtractTask getResultSetList end.");
      }

      if (metaListObj != null){
        int resultSetSize = metaListObj.size();
        if (resultSetSize > 0){
          for(int i =0; i < resultSetSize;i++){
            IResultSetItem birtResultSetItem = null;
            com.obvivio.birt.report.engine.api.IResultSetItem dashboardResultSetItem = null;
            Object resultSetItem = null;
            if ( isReportBirtRef){
              birtResultSetItem=(IResultSetItem)metaListObj.get(i);
              resultSetItem = birtResultSetItem;
            }else{
              dashboardResultSetItem=(com.obvivio.birt.report.engine.api.IResultSetItem)metaListObj.get(i);
              resultSetItem = dashboardResultSetItem;
            }
            if (resultSetItem != null){
              ResultSetMetaData resultSetSchema = new ResultSetMetaData();
              // Both branches are cast to the BIRT IResultSetItem here, so a dashboard item that
              // does not implement it causes a ClassCastException, which is caught and wrapped as
              // 17016.
              resultSetSchema.setQueryName(((IResultSetItem)resultSetItem).getResultSetName());
              resultSetSchema.setDisplayName(((IResultSetItem)resultSetItem).getResultSetDisplayName());

              // Column types and labels are converted using the task locale.
              resultSetSchema.setArraryOfDataColumn(BirtUtil.convertBIRTColumnToJREMColumnSchema(((IResultSetItem)resultSetItem).getResultMetaData(),locale));
              // Items are appended in list order; the inherited vector is not cleared here.
              vectorResultSetSchema.add(resultSetSchema);
            }else{
              logger.config(GetResultSetMetaDataTask.class.getName()+": resultSetItem is null" );
            }
          }

        } 
      }
      // Checks whichever task was created; task takes precedence whenever it is non-null.
      BirtUtil.checkTaskError( (null==task) ? dashboardTask: task,this,17023);

    }catch(Exception e){
      logger.log( Level.WARNING,"GetResultSetMetaDataTask: " + e.getClass().toString(),e);
      throw new JREMException( 17016, e.getLocalizedMessage(),e, locale);



    }finally{
      // Runs on success and on failure, so engine tasks are closed even when extraction throws.
      closeTask();
      JremUtil.logTimeOfTask("End BIRT GetResultSetMetaDataTask.");
    }
  }
  
  /**
   * Closes whichever tasks exist and nulls the fields, so a second close or a later cancel skips
   * them. The document reference is only dropped, not closed.
   */
  private void closeTask() {
    if (task != null){
      task.close();
      task = null;
    }
    if (this.dashboardTask != null){
      dashboardTask.close();
      dashboardTask = null;

    }
    if (documentRef != null){
      documentRef = null;
    }
  }

  /**
   * With a non-blank bookMark, it resolves the instance through the document. Otherwise a
   * non-blank objectId is parsed. With neither, or a null component, no instance ID is set.
   */
  private void setReportExtractionProperties() throws IOException,BirtException{

    if ( component != null ){
      InstanceID instanceID = null;
      String bookMark = (String)component.get("bookMark");
      if (bookMark != null && bookMark.trim().length() > 0){
        instanceID = documentRef.getReportDocument(this).getBookmarkInstance(bookMark);

      }else{
        String objectId =(String)component.get("objectId");
        if (objectId != null && objectId.trim().length() > 0){
          instanceID = InstanceID.parse(objectId);
        }
      }
      if (instanceID != null){
        task.setInstanceID(instanceID);
      }


    }
  }
  
  /**
   * Shared by both task types through IExtractionTask. It adds a JREMDatamartRepository bound to
   * this task, so datamarts requested during extraction use this task's session and locale.
   */
  private void setExtractionTaskProperties(IExtractionTask task){
    Map appContext = BirtUtil.prepareAppContext(this);
    appContext.put("com.obvivio.birt.report.engine.api.IDatamartRepository", new JREMDatamartRepository(this));
    task.setAppContext(appContext);

    if (this.locale != null) {
      task.setLocale(locale);
    }
    if (this.timeZone != null) {
      // Rebuilt by ID as an ICU TimeZone for the engine task.
      task.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));
    }
  }
  
  /**
   * After attaching the document, a component picks the target. isFromDataObject equal to "true"
   * in any case selects a DATASET data object named by objectId. Otherwise objectId goes straight
   * to InstanceID.parse, with no blank check.
   */
  private void setDashboardExtractionProperties()throws IOException,BirtException{
    dashboardTask.setDashboardDocument(documentRef.getDashboardDocument(this));

    if ( component != null ){
      String objectId =(String)component.get("objectId");
      String isFromDataObject = (String)component.get("isFromDataObject");
      if (isFromDataObject != null && isFromDataObject.equalsIgnoreCase("true") ){
        dashboardTask.setDataObject("DATASET",objectId);
      }else{
        dashboardTask.setInstanceID(InstanceID.parse(objectId));
      }
    }

  }

  protected void setWorkingFolder(IRepositoryFile file){
    // The folder depends on the file, the task type and the context.
    workingFolder = BirtUtil.getWorkingFolder(file,this.taskType,this.jremContext);
  }

  /**
   * Passes both task fields, null or not, to BirtUtil.cancel before the base cancel.
   */
  public void cancel(){
    
    BirtUtil.cancel(this.task);
    BirtUtil.cancel(this.dashboardTask);
    
    super.cancel();
  }
  
}
