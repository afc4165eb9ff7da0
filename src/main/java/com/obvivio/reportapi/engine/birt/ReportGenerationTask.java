package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IDatamartRunTask;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.paramvalues.ParamValuesException;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.common.paramvalueparser.paramvalues.QBEParameterValue;
import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.common.paramvalueparser.parsers.ParserManager;
import com.obvivio.common.paramvalueparser.parsers.TokenMgrError;
import com.obvivio.common.util.AcLocale;
import com.obvivio.common.util.FileType;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.IJREMReportDocument;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.ReportGenerationTaskBase;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.engine.ServerContext;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.repository.file.IRepositoryFolder;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.repository.file.RepositoryFileInvalidItemException;
import com.obvivio.transientstore.ITransientFile;
import com.obvivio.transientstore.ITransientFolder;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.TransientManager;
import com.ibm.icu.util.TimeZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.ArchiveUtil;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IRunnable;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;

/**
 * Encapsulates the execution of a single report generation task.
 */

public class ReportGenerationTask extends ReportGenerationTaskBase implements
		IReportGenerationTask, IReportDocumentOperationTask

{

	static private Logger logger = Logger
			.getLogger(ReportGenerationTask.class.getName());

	/**
	 * Replaces concealed parameter values in log output.
	 */
	static private final String MASKED_VALUE = "********";

	/**
	 * Volatile because cancel() and cancelGadgetGeneration() read these from another thread while
	 * generateReport is running; closeTask sets them back to null.
	 */
	private volatile IRunTask runTask = null;
	private volatile IDatamartRunTask datamartTask = null;
	private volatile IDashboardRunTask dashboardTask = null;
	/**
	 * Created or looked up only for synchronous runs in setEngineTaskProperties, and cleared in
	 * closeTask.
	 */
	DocumentReference documentRef = null;
	IActuateReportEngine engine = null;
	IRunnable design = null;
	String fileTypeStr = null;
	String dashboardFile = null;
	BIRTReportType subFileType = null;
	//whether or not the dashboard refreshes its data
	private boolean dashboardRefreshData = false;
	private DatamartFolderArchive datamartFolderArchive;

	private Boolean enableSampleDataPreview;

	public ReportGenerationTask(IReportEngine engine) {
		super(engine);
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}

	public void generateReport() throws JREMException {
		logger
				.log(
						Level.INFO,
						"Start BIRT ReportGenerationTask execution.\nSoapRequestID: {0} TaskID: {1} InputFile: {2} Volume: {3} OutputFile: {4} Time: {5}",
						new Object[] {
								getSoapRequestID(),
								Integer.toString(taskID),
								(executableFile != null ? executableFile
										.getLogicalPath()
										: (reportDesign instanceof IReportRunnable) ? ((IReportRunnable) reportDesign)
												.getReportName()
												: ""), getVolumeName(),
								outputFile.getLogicalPath(),
								JremUtil.formatCurrentTime() });
		// if this task is marked as cancelled, do not start the run
		if(taskState == TASK_STATE_CANCELLED)
			return;
		// uses the default engine for report execution
		engine = BirtUtil.getBIRTEngine(this);

		// resolve the virtual folder path: the engine task accepts only
		// physical names
		toAbsolutePath(executableFile);
		//set the task open report document flag
		boolean openDocumentOnly = false;
		try {
			// INSTANCE RUN
			if (reportDesign != null) {
				String key;
				// Use the associated archiveFileId if it exists,
				// or the logical path
				String archiveFileId = sessionInfo.getArchiveFileId();
				// Without an archive file id, the output logical path identifies the document.
				if (archiveFileId == null)
					archiveFileId = outputFile.getLogicalPath();

				// Every request with design provides a workingFolder.
				workingFolder = sessionInfo.getWorkingFolder();

				// Not run for the object: only the existing document is
				// opened, so drop its cached chart images
				if (!isRunRequestUsingObject) {
				    openDocumentOnly = true;
					// The key from volume, archive id, object id and locale must equal the key
					// used when the images were cached, or nothing is removed.
					key = BirtImageCache.getImageCacheKey(
							getVolumeName(),
							archiveFileId ,
							sessionInfo.getObjectId(),
							getLocale());
					BirtImageCache.getInstance().removeChartImages(key);			    
				}
				design = (IReportRunnable) reportDesign;
				fileTypeStr = outputFile.getFileType();
			} else {
				// WE HAVE EXECUTABLE FILE
				if (jobInfo != null && jobInfo.getIsPersistent()) {
					removeChartImages();
				}
				// get the engine entity and open it up from BIRT engine
				fileTypeStr = executableFile.getFileType();
				design = ReportDesignCacheManager.getInstance()
						.getReportDesign(this, executableFile, true);
			}

			//try to determine the generation task type according to file type
			subFileType = BIRTReportType.getType(FileType.getFileType(fileTypeStr));
			//try to create different type of run tasks according to the report file type
			if (subFileType == BIRTReportType.REPORT) {
				// Order matters. The engine and run properties fill appContext before
				// setAppContext hands it over, and setRunTaskProperties reads design, which must
				// already be assigned.
				runTask = engine.createRunTask((IReportRunnable) design);
                Map appContext = BirtUtil.prepareAppContext(this);
                
                setEngineTaskProperties(runTask, appContext,openDocumentOnly);
                setRunTaskProperties(appContext);
                runTask.setAppContext(appContext);
                
				runTask(runTask,openDocumentOnly);
			} else if (subFileType == BIRTReportType.DASHBOARD) {
				dashboardTask = engine.createDashboardRunTask();
				Map appContext = BirtUtil.prepareAppContext(this);
				
				// setEngineTaskProperties must come first. In synchronous mode it creates
				// documentRef, which setDashboardTaskProperties dereferences.
				setEngineTaskProperties(dashboardTask, appContext,openDocumentOnly);
				setDashboardTaskProperties(appContext,openDocumentOnly);
				dashboardTask.setAppContext(appContext);
				
				// This runs after setEngineTaskProperties, so a non-null cached ACL replaces any
				// ACL set on the dashboard task there.
				List<String> acl = UserACLCacheManager.getInstance()
						.getUserACL(getUserName(), getVolumeName());
				if (acl != null) {
					dashboardTask.setUserACL(acl
							.toArray(new String[acl.size()]));
				}
				runTask(dashboardTask, openDocumentOnly);
			} else if (subFileType == BIRTReportType.DATAMART) {
				datamartTask = engine.createDatamartRunTask();
				Map appContext = BirtUtil.prepareAppContext(this);
				
				setEngineTaskProperties(datamartTask, appContext,openDocumentOnly);
				setDatamartTaskProperties(appContext);
				datamartTask.setAppContext(appContext);
				
				runTask(datamartTask, openDocumentOnly);	
			}
		} catch (Exception e) {
			if(isTaskTimedOut){
				logger.warning("Report generation is timed out. Please check the timeout attribute, "
								+ "for example transient reporttimeout might be smaller than the time required for actual report generation. "
								+ "This may be causing the following exception.");
			}
			logException(e);
			// On failure, every requested gadget of the dashboard is notified, so its generation
			// status does not stay pending.
			if (dashboardGadgetsArray != null && dashboardFile != null) {
				for (String gadget : dashboardGadgetsArray) {
					DashboardGenerationManager.getInstatnce()
							.notifyGadgetGeneration(dashboardFile, gadget,
									3);
				}
			}

			// A JREMException passes through unchanged. Any other exception is wrapped with its
			// localized message.
			if (e instanceof JREMException) {
				throw (JREMException) e;
			}
			throw new JREMException(
					17026, e
							.getLocalizedMessage(), e, locale);

		} finally {
			// Runs on both success and failure, so the engine task is always closed and its
			// cancelled status is recorded. For datamarts this is also where the output file is
			// produced.
			closeTask();
			JremUtil.logTimeOfTask("End BIRT ReportGenerationTask.");
		}
	}

	/**
	 * Only one of the three tasks is set per run. checkEngineTaskStatus must run before close so
	 * that an engine-side cancel is recorded in taskState.
	 */
	private void closeTask() throws JREMException {
		if (runTask != null) {
			checkEngineTaskStatus(runTask);
			runTask.close();
			runTask = null;
		} else if (dashboardTask != null) {
			checkEngineTaskStatus(dashboardTask);
			dashboardTask.close();
			dashboardTask = null;
		} else if (datamartTask != null) {
			checkEngineTaskStatus(datamartTask);
			datamartTask.close();
			// An asynchronous non-incremental datamart is written into a transient folder and
			// converted into the output file only here, after the task is closed. The folder
			// expires even if conversion fails.
			if (datamartFolderArchive != null) {
				try {
					datamartFolderArchive.convertToArchive(outputFile.getPhysicalFilePath());
				} catch (Exception e) {
					throw new JREMException(17072, e, locale);
				} finally {
					datamartFolderArchive.close();
				}
			}
			datamartTask = null;
		}
		if (documentRef != null)
			documentRef = null;
	}

	/**
	 * A cancel issued inside the engine is recorded as TASK_STATE_ENGINE_CANCELLED, separately
	 * from a cancel of this task.
	 */
	private void checkEngineTaskStatus(IEngineTask engineTask){
		if(engineTask.getStatus() == IEngineTask.STATUS_CANCELLED){
			this.taskState = TASK_STATE_ENGINE_CANCELLED;
		}
	}

	private void removeChartImages() {
		String key;
		if (!isRunRequestUsingObject) {
			String archiveFileId = sessionInfo.getArchiveFileId();
			if (archiveFileId == null)
				archiveFileId = outputFile.getLogicalPath();
			// The obejctId should be the same as the logicalPath
			if ((new File(archiveFileId)).isFile()) {
				if (!archiveFileId.startsWith("/")) {
					archiveFileId = "/" + archiveFileId;
				}
				sessionInfo.setObjectId(archiveFileId);
			}
			key = BirtImageCache.getImageCacheKey(getVolumeName(),
					archiveFileId, sessionInfo.getObjectId(), getLocale());
			BirtImageCache.getInstance().removeChartImages(key);
		}
	}

	private void setRunTaskProperties(Map<String, Object> appContext) {
		ReportDesignHandle reportDesign = (ReportDesignHandle) ((IReportRunnable) design)
				.getDesignHandle();
		runTask.setPageHandler(new PageHandler(this, reportDesign.isEnableACL()));
		
		// Read from the system property MaxDataSetRows. An absent or non-numeric value gives null,
		// and zero or negative values are ignored, so the engine limit stays in force.
		Integer dataSetRow = Integer.getInteger("MaxDataSetRows");
		if(dataSetRow != null && dataSetRow.intValue() > 0)
		{
			runTask.setMaxRowsPerQuery(dataSetRow);
		}
		
		// Asynchronous runs get their ACL here. Synchronous runs get it in
		// setEngineTaskProperties.
		if (!isSynchronousJob) {
			runTask.enableProgressiveViewing(false);
			List acl = getUserACL();
			if (acl != null) {
				runTask.setUserACL((String[]) acl.toArray(new String[0]));
			}
		} 
		appContext.put("com.obvivio.birt.report.engine.api.IDatamartRepository",
				new JREMDatamartRepository(this));
	}

	private void setDashboardTaskProperties(Map<String, Object> appContext, boolean openDocumentOnly)
			throws BirtException, IOException {
		if (openDocumentOnly) {
			dashboardTask.setDashboardDocument(documentRef
					.getDashboardDocument(this));
		} else {
			dashboardTask.setDashboardDocument(documentRef
					.createDashboardDocument(engine));
		}

		dashboardTask.setGadget(dashboardGadgetsArray);
		String outputFileName = outputFile.getLogicalPath();
		GadgetGenerationEventHandler handler = new GadgetGenerationEventHandler(
				outputFileName);
		dashboardTask.setGadgetHandler(handler);
		dashboardTask.setRefreshData(dashboardRefreshData);
		dashboardTask.setDashboardRunnable((IDashboardRunnable) design);
		appContext.put("com.obvivio.birt.report.engine.api.IDatamartRepository",
				new JREMDatamartRepository(this));
	}

	private void setDatamartTaskProperties(Map<String, Object> appContext)
			throws BirtException, RepositoryException, IOException {
		datamartTask.setDatamartRunnable((IDatamartRunnable) design);
		if (isSynchronousJob) {
			//the job runs in the synchronous mode
			
			datamartTask.setDatamartStorage(documentRef.createDatamartDocument(engine));
		} else {
			//the job runs in the asynchronous mode
			
			String outputFileLogicalPath = outputFile.getLogicalPath();
			//get the name w/o the extension
			String datamartName = outputFileLogicalPath.substring(0, outputFileLogicalPath.lastIndexOf("."));
			
			if (((IDatamartRunnable) design).getDatamartDesign()
					.isEnableIncremetalUpdate()) {
				//incremental update is allowed: if an old instance exists, it is
				//copied to the job's output file first
				
				//get the volume manager
				IVolumeManager volumeManager = this.getReportEngine().getVolumeManager();
				// A missing or unavailable earlier archive leaves this null, and the run proceeds
				// as a full, non-updatable build.
				IInputRepositoryFile archiveFile = null; 
				try{
					//get the archive to update
					archiveFile = volumeManager.getDatamartDataFile(datamartName, getSessionInfo(), false, -1);
				}catch (RepositoryFileInvalidItemException rfie){
					//the file is not found, do nothing
				}catch (RepositoryFileException rfe){
					//in case the resource is not available we just give up and do not mark the job as Incremental
				}
				
				if(archiveFile != null){
					//copy the archive to be updated to this job's output file
					copy(new File(archiveFile.getPhysicalFilePath()), new File(outputFile.getPhysicalFilePath()));
					
					//mark the new archive as Incremental task
					datamartTask.setUpdatable(true);
				}
				
				datamartTask.setDatamartStorage(outputFile.getPhysicalFilePath());
			} else {
				//incremental update is not allowed,
				//so just create the datamart storage and set it to the task
				datamartFolderArchive = new DatamartFolderArchive();
				datamartFolderArchive.createDatamartStorage(engine, datamartTask);
			}
		}
		appContext.put("com.obvivio.birt.report.engine.api.IDatamartRepository",
				new JREMDatamartRepository(this));
	}

	private void copy(File source, File target) throws IOException {
		int bufferSize = 8192;
		if (source == null)
			throw new IOException("The datamart source file: " + source
					+ "is null.");
		if (target == null)
			throw new IOException("The datamart target file is null");
		// A missing source throws FileNotFoundException from here, outside the try block. Only a
		// failure to open the target is rewrapped below.
		InputStream is = new FileInputStream(source);
		RandomAccessFile target_rf = null;
		try {
			target_rf = new RandomAccessFile(target, "rw");
			byte[] buffer = new byte[bufferSize];

			int len;
			// read returns -1 at end of stream, so the loop stops there. Both files are closed in
			// finally.
			while ((len = is.read(buffer)) > 0) {
				target_rf.write(buffer, 0, len);
			}
		} catch (FileNotFoundException e) {
			throw new IOException("The datamart target file: " + target
					+ " cannot be created.");
		} finally {
			is.close();
			if(target_rf != null)
				target_rf.close();
		}
	}

	private void setEngineTaskProperties(IEngineTask task, Map<String, Object> appContext, boolean openDocumentOnly)
			throws JREMException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, IOException,
			ParamValuesException, RepositoryException, BirtException {

		// A new ServerContext is built for every engine task and published in appContext under
		// "ServerContext".
		serverContext = new ServerContext();
		serverContext.setVolumeName(getVolumeName());
		serverContext.setUserName(getUserName());
		serverContext.setWorkspace(workspace);
		serverContext.setAuthenticationId(sessionInfo.getAuthID());
		serverContext.setVolumeManager(reportEngine.getVolumeManager());
		serverContext.setSessionInformation(sessionInfo);
		
		// -------------Setting Engine Task properties----------------
		
		appContext.put("ServerContext",
				serverContext);
		
		//output name and version name
		if (outputFile != null) {
			// Output name and version name are only passed for non-transient outputs.
			if (!outputFile.isTransient()) {
				if (outputFile.getObjectName() != null) {
					appContext.put("OutputName",
							outputFile.getObjectName());
				}
				String outputVersionName = outputFile.getVersionName();
				if (outputVersionName != null) {
					appContext.put("OutputVersionName",
							outputVersionName);
				}
			}
		}
		
		if (executableFile != null) {
			Long inputVersion = executableFile.getVersion();
			if (inputVersion != null)
				appContext.put("InputVersion",
						inputVersion);
		}
		
		//cube fetch row limit on row edges
		if(cubeFetchRowLimit != null && cubeFetchRowLimit.intValue() > 0)
		{
			appContext.put(DataEngine.CUBECUSROR_FETCH_LIMIT_ON_ROW_EDGE,
					cubeFetchRowLimit);
		}
		//cube fetch row limit on column edges
		if(cubeFetchColumnLimit != null && cubeFetchColumnLimit.intValue() > 0)
		{
			appContext.put(DataEngine.CUBECURSOR_FETCH_LIMIT_ON_COLUMN_EDGE,
					cubeFetchColumnLimit);
		}
		
		//document refresh data flag
		if (documentRefreshData != null) {
			appContext.put("REFRESH_DATA",
					documentRefreshData);
		}
		
		//saving query resource identifier for each job
		if (executableFile != null && executableFile.getLogicalPath() != null) {
			appContext
					.put(
							"org.eclipse.datatools.connectivity.oda.util_consumerResourceIds",
							BirtUtil
									.createResourceIdentifier(this,
											executableFile.getLogicalPath()));
		} else if (design != null && design instanceof IReportRunnable
				&& ((IReportRunnable) design).getReportName() != null) {
			appContext
					.put(
							"org.eclipse.datatools.connectivity.oda.util_consumerResourceIds",
							BirtUtil
									.createResourceIdentifier(
											this,
											((IReportRunnable) design)
													.getReportName()));
		} else {
			//in the sub stree run task case, the design instance might not be initialized yet,
			//so put null in the appcontext
			appContext
					.put(
							"org.eclipse.datatools.connectivity.oda.util_consumerResourceIds",
							null);
		}

		if (queryExecutionSessionID != null) {
			appContext.put(DataEngine.QUERY_EXECUTION_SESSION_ID,
					queryExecutionSessionID);
		}

		if (enableSampleDataPreview != null) {
			appContext.put(
					DataEngine.QUERY_EXECUTION_SESSION_ENABLE_SAMPLEDATAPREVIEW,
					enableSampleDataPreview);
		}

		if (memoryDataSetCache != null) {
			appContext.put(DataEngine.MEMORY_DATA_SET_CACHE, memoryDataSetCache);
		}
		
		if (dataSetCacheRowLimit != null) {
			appContext.put(DataEngine.DATA_SET_CACHE_ROW_LIMIT,
					dataSetCacheRowLimit);
		}
		
		// The raw string values go in keyed by name. Entries without a name are skipped, and a
		// later duplicate name overwrites an earlier one.
		addParametersInAppContext(appContext);
		
		task.setLocale(locale);
		
		if (timeZone != null)
			task.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone(timeZone
					.getID()));

		//if the task was cancelled before started return now
		if(taskState == TASK_STATE_CANCELLED){
			task.cancel();
			return;
		}
		//-----------Setting Engine Task parameters-------------------

		setReportParameters(task);

		//-----------Prepare data source-------------------------------

		// synchronous job
		if (isSynchronousJob) {
			// if there is a user acl list, set it on the engine task
			if (getUserACL() != null)
				task.setUserACL(getUserACL().toArray(new String[0]));
			else {
				//in the transient data security role case the transient file acl
				//needed to be added in the task to pass the server security check
				boolean transientFile = false;
				// Without a user ACL, transient inputs (a transient file or a transient design
				// name) still get the cached ACL so that the security check passes.
				if(executableFile != null && executableFile.isTransient()){
					transientFile = true;
				}else if (reportDesign != null && TransientManager.isTransientFile(((IReportRunnable) reportDesign).getReportName())){
					transientFile = true;
				}
				if(transientFile){
					List<String> acl = UserACLCacheManager.getInstance()
							.getUserACL(getUserName(), getVolumeName());
					if (acl != null) {
						task.setUserACL(acl.toArray(new String[acl.size()]));
					}
				}
			}

			String fileLocation = outputFile.getPhysicalFilePath();
			String fileName = outputFile.getLogicalPath();
			long inputFileVer = outputFile.getVersion();
			String accessMode = "rwt";
			// This condition must match the flush condition in verifyTaskTimedOutForSyncTask.
			// Persistent jobs, and new documents that need their transient archive flushed, are
			// opened with "rw" instead of the default "rwt".
			if((jobInfo != null && jobInfo.getIsPersistent()) 
					|| (ReportDocumentManager.needFlushTransientArchiveFile() && !openDocumentOnly)){
				accessMode = "rw";
			}

			if (openDocumentOnly) {
				TransientDocument document = new TransientDocument(fileName,
						fileLocation, sessionInfo.getObjectId(),
						inputFileVer, fileTypeStr, getUserACL());
				documentRef = ReportDocumentManager.getInstance().getReportDocumentByTask(jremContext, document, sessionInfo.getVolumeName());
				if (documentRef == null) {
					throw new JREMException(
							17041,
							task.getLocale());
				}

				// Page count and document state are invalidated only for report and dashboard
				// documents; datamarts are left as they are.
				if (subFileType == BIRTReportType.REPORT
						|| subFileType == BIRTReportType.DASHBOARD)
					documentRef.getReportDocument().invalidateRptDocAndPageCount(
							getUserACL());

			} else {

				// The document key combines object id, logical path, output version and volume.
				String keyName = JremUtil.constructKey(outputFile.getObjectID(),
						fileName, inputFileVer, null, getVolumeName());
				documentRef = ReportDocumentManager.getInstance()
						.createReportDocumentByTask(keyName,
						fileName, fileLocation, accessMode, 
						null /*JACLs*/, getVolumeName(),
						true, fileTypeStr,
						jremContext);

				documentRef.setWorkingFolder(workingFolder);
			}
			if (openDocumentOnly) {
				List acl = getUserACL();
				// Opening an existing document falls back to the cached ACL when the task has
				// none.
				if (acl == null) {
					acl = UserACLCacheManager.getInstance().getUserACL(
							getUserName(), getVolumeName());
				}
				if (acl != null) {
					task.setUserACL((String[]) acl.toArray(new String[0]));
				}
				/*
				 * The task should open the report document archive as its data source.
				 */
				ArchiveReader reader = new ArchiveReader(documentRef
						.getReportDocument().getArchiveFile());

				// The existing archive is the data source. A bookmark, when given, is passed along
				// with the reader.
				if (this.bookmark != null) {
					task.setDataSource(reader, bookmark);
				} else {
					task.setDataSource(reader);
				}
			}
		}
	}

	/**
	 * Only scalar definitions are listed. Concealed values are masked, the header is added once
	 * before the first entry, and an unsupplied value prints as "null".
	 */
	private String dumpReportParameterDefns(Collection paramDefs) {
		StringBuffer paraDefUnit = new StringBuffer();
		String lineSep = System.getProperty("line.separator");
		String paramName = null;
		for (Iterator i = paramDefs.iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof IScalarParameterDefn) {
				IScalarParameterDefn scalarParaDef = (IScalarParameterDefn) obj;
				boolean isValueConcealed = scalarParaDef.isValueConcealed();
				paramName = scalarParaDef.getName();
				String paraValue = null;
				if (isValueConcealed)
					paraValue = MASKED_VALUE;
				else {
					ReportParameterValue paramV = (ReportParameterValue) JremUtil
							.getParameterValueByName(paramName, parameters);
					if (paramV != null)
						paraValue = paramV.getValue();
				}
				if (paraDefUnit.length() == 0) {
					paraDefUnit.append("Set report parameters: " + lineSep);
				}
				paraDefUnit.append("parameter name=" + paramName + " value="
						+ paraValue + lineSep);
			}
		}
		return paraDefUnit.toString();
	}

	private void setReportParameters(IEngineTask task)
			throws JREMException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, IOException,
			ParamValuesException {

		// With no supplied parameters, nothing is set and the engine uses design defaults
		// throughout.
		if (parameters == null || parameters.size() <= 0) { // no prompt
			// no parameter was supplied in current run
			return;
		}
		IGetParameterDefinitionTask getParamDefnTask = engine
				.createGetParameterDefinitionTask(design);
		try {
			// The definition task gets its own freshly prepared appContext, not the one given to
			// the run task.
			getParamDefnTask.setAppContext(BirtUtil.prepareAppContext(this));
			Collection paramDefs = getParamDefnTask.getParameterDefns(false);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(dumpReportParameterDefns(paramDefs));
			}
			for (Iterator i = paramDefs.iterator(); i.hasNext();) {
				Object obj = i.next();
			
				String scalarParaDefnType = null;
				boolean isMultiValue = false;
				ReportElementHandle ele = ((IParameterDefn) obj).getHandle();
				//a flag to indicate the parameter is a Visible To User filter parameter
				boolean isUserFilter = false;
			
				if (ele instanceof ScalarParameterHandle) {
					scalarParaDefnType = ((ScalarParameterHandle) ele)
							.getParamType();
				}else if(ele instanceof DynamicFilterParameterHandle){
					isUserFilter = true;
					isMultiValue = true;
				}
			
				if (scalarParaDefnType != null
						&& scalarParaDefnType
								.equalsIgnoreCase("multi-value")) {
					isMultiValue = true;
				}
			
				Object paraValueObj = null;
				ReportParameterValue paraValue = null;
				//the parameter default value
				Object defaultValue = null;
				//the parameter data type
				int paramParseType = 0;
				//Stores the value to be used for the parameter.  This can be either 
				//a default value or the parameter's "Null" value
				Object paramUsageValue = null;
				//whether or not to use null value for this parameter
				boolean isNull = false;
				//a flag to indicate if the parameter exists in the passing in request
				//this is false when the parameter is hidden and not exists in the request
				//or the required parameter isn't passed through from Soap
				boolean isParamExist = false;
			
				String parameterName = ((IParameterDefn) obj).getName();
				paraValue = (ReportParameterValue) JremUtil.getParameterValueByName(
						parameterName, parameters);
				if (paraValue != null) {
					paraValueObj = paraValue.getValue();
					if(paraValue.getIsValueNull() != null)
						isNull = paraValue.getIsValueNull();
				}
				//value shown in the log, masked for concealed parameters
				String loggedValue = (obj instanceof IScalarParameterDefn
						&& ((IScalarParameterDefn) obj).isValueConcealed())
						? MASKED_VALUE : (String) paraValueObj;
				paramParseType = ParameterValueUtil.convertBIRTDataTypeToParserDataType(((IParameterDefn) obj)
						.getDataType());
			
				// The locale becomes a parser locale name, for example "en" and "US" giving
				// "en_US". With an empty country it is just "en".
				StringBuffer buffer = new StringBuffer(this.locale.getLanguage());
				if(this.locale.getCountry()!= null && this.locale.getCountry().length() > 0)
					buffer.append("_");
				buffer.append(this.locale.getCountry());
			
				AcLocale acLocale =  LocaleManager.instance().getLocale(buffer.toString());
			
				IParameterValue parsedObject = null;
			
				/*
				 * Whether or not parameter exist in passing in parameters
				 * true if the parameter exists in passing in parameters and has
				 * a legal value which is masked from the parsing
				 * 1. If the paraValue doesn't exist in the passing in request,
				 * the paraValueObj will be null.
				 * 2. An empty value only counts for string parameters.
				 */
				if (paraValue == null) {
					// An explicit null flag counts as present even though no value is given. An
					// empty string counts only for string parameters.
					isParamExist = false;
				}else if (isNull){
					isParamExist = true;
				}else if (paraValueObj == null) {
					isParamExist = false;
				}else if (paraValueObj != null){
					if (((String) paraValueObj).length() == 0){
						if (((IParameterDefn) obj).getDataType() == IParameterDefn.TYPE_STRING)
							isParamExist = true;
						else
							isParamExist = false;
					}
					else
						isParamExist = true;
				}
			
				//an absent multi-value parameter keeps its default
				if (isMultiValue && !isUserFilter && !isParamExist)
					continue;

				//for hidden report parameter, Jrem need to use default value
				//for cascading parameter, JREM need to use the passing in
				//default value or the "Null" value
				if (!isMultiValue && !isParamExist) {
					//for user filter parameters, the server will compute the default value
					//instead of JREM, so do not need to call the getDefaultValue(name) method 
					if(!isUserFilter){
						// User filters leave defaultValue null here, and the null is what gets
						// parsed.
						defaultValue = getParamDefnTask
							.getDefaultValue(((IParameterDefn) obj).getName());
					}
					//get the IParameterValue Object from the defaultValue
					parsedObject = ParameterValueUtil.getIParameterValueFromObject(defaultValue ,BirtUtil.MapBIRTDataTypeToJREMType(((IParameterDefn) obj).getDataType()));
		
				} else {
					try {
						// With the null flag or a user filter, parsedObject stays null, so null is
						// set below or the raw value is passed.
						if (!isNull && !isUserFilter){
							parsedObject = ParserManager.instance().getValue(
								(String) paraValueObj, paramParseType,
								isMultiValue, acLocale);
						}
					} catch (ParseException pe) {
						String error = "Parameter is not in correct format Name:"
								+ parameterName
								+ " Value:"
								+ loggedValue;
						logger.severe(error);
						logException(pe);
						throw new JREMException(
								17043,
								pe
										.getLocalizedMessage(),
								pe, locale);
					} catch (TokenMgrError e) {
						logger.severe(e.getLocalizedMessage());
						logger.severe("Parameter is not in correct format Name:"
								+ parameterName + " Value:" + loggedValue);
						throw new JREMException(
								17043,
								parameterName, (String) paraValueObj, locale);
					} catch (java.text.ParseException pe) {
						logger.severe(pe.getLocalizedMessage());
						logger
								.severe("DateTime/Date/Time Parameter is not in correct format Name:"
										+ parameterName
										+ " Value:"
										+ loggedValue);
						throw new JREMException(
								17043,
								parameterName, (String) paraValueObj, locale);
					}
				}
			
				//the parameter display text for the selection UI
				String paramDisplayText = null;
				if(paraValue != null)
					paramDisplayText = paraValue.getDisplayName();
			
				if (!isUserFilter){
					if (!isMultiValue) { //single select 
						// A null flag or a failed default lookup sets the parameter to null, still
						// with its display text.
						if(!isNull && parsedObject != null){
							paramUsageValue = parsedObject.getValueAsObject();
							task.setParameter(((IParameterDefn) obj).getName(), paramUsageValue, paramDisplayText);
						} else {
							task.setParameter(((IParameterDefn) obj).getName(), null, paramDisplayText);
						}
					} else {
						Object[] vals = null; 
						if(parsedObject != null){
							// multiple values: cast to a concrete
							// implementation of IParameterValue
							vals = ParameterUtil
									.getValueAsObjectArray(
									(QBEParameterValue) parsedObject,
									paramParseType);
						}
					
						// With no parsed value, vals stays null. The display text is split on "|"
						// into one label per value, for example "East|West" giving
						// {"East","West"}.
						task.setParameter(((IParameterDefn) obj).getName(), vals,
								split(paramDisplayText));
					} 
				}else // for user filter
				{
					// User filter values go to the engine as the raw string, unparsed.
					if(paraValue != null){
						defaultValue = paraValue.getValue();
					}
					task.setParameter(((IParameterDefn) obj).getName(), defaultValue, paramDisplayText);
				}
			}
		} finally {
			// The definition task is closed even when parsing throws.
			getParamDefnTask.close();
		}
	}
	
	/**
	 * Null gives an empty array, never null.
	 */
	private String[] split(String str) {
		if(str != null)
			return str.split("\\|");
		return new String[0];
	}

	/**
	 * Invoke the engine task.
	 * 
	 * @param task
	 *            The engine task to run.
	 * @throws JREMException
	 * @throws BirtException 
	 */

	private void runTask(IEngineTask task,boolean runWithoutObject)
			throws JREMException, RepositoryFileException, IOException, BirtException {
		JremUtil.logTimeOfTask("Engine Task RunTask/DashboardRunTask/DatamartRunTask run start.");
		// Synchronous runs write into the document archive created in setEngineTaskProperties.
		// Asynchronous runs write straight to the physical output path.
		if (task instanceof IRunTask) {
			if (isSynchronousJob) {
				ArchiveWriter writer = new ArchiveWriter(documentRef.getReportDocument().getArchiveFile());
				runTask.run(writer);
				verifyTaskTimedOutForSyncTask(runWithoutObject);
			} else
				runTask.run(outputFile.getPhysicalFilePath());
		} else if (task instanceof IDashboardRunTask) {
			dashboardTask.run();
		} else if (task instanceof IDatamartRunTask) {
			datamartTask.run();
		}
		JremUtil.logTimeOfTask("Engine Task RunTask/DashboardRunTask/DatamartRunTask run end.");
		// Errors the engine collected during the run surface here, after the end-of-run log.
		BirtUtil.checkTaskError(task, this,
				17026, outputProperties);
	}

	/*
	 * Verifies what happens if task (request) timed out and so properly handle the situation
	 */
	private void verifyTaskTimedOutForSyncTask(boolean runWithoutObject)
			throws IOException {

		// On a timeout the transient item behind the document is expired immediately, so a partial
		// document is not kept for later requests.
		if (isTaskTimedOut) { // if task timed out
			// find the transient item, could be document or report in case partial response requested
			ITransientItem item = TransientManager.getInstance().getTransientItem(documentRef.getReportDocument().getKey());
			// if transient item found 
			if(item != null){
				// set expiration date to now
				item.expireIn(0);
			}
		} else {
			// if task not timed out, flush the archive when it is persistent or has to be flushed
			if((jobInfo != null && jobInfo.getIsPersistent()) || (ReportDocumentManager.needFlushTransientArchiveFile() && !runWithoutObject)){
				documentRef.getReportDocument().getArchiveFile().flush();
			}
		}
	}
	
	private void addParametersInAppContext(Map<String, Object> appContext){
		if(parameters != null && parameters.size() > 0 ) {
			Map rptParams = new HashMap();
			for (ReportParameterValue rptParam : parameters){
				if(rptParam != null && rptParam.getName() != null){
					rptParams.put(rptParam.getName(), rptParam.getValue());
				}
			}
			appContext.put("ReportParameters", rptParams);
		}
	}

	/**
	 * Cancels the running engine task
	 */
	@Override
	public void cancel() {
		// The volatile fields are copied into locals once, so a concurrent closeTask that nulls
		// them between the check and the call cannot cause a NullPointerException here.
		IRunTask runTask = this.runTask;
		IDashboardRunTask dashboardTask = this.dashboardTask;
		IDatamartRunTask datamartTask = this.datamartTask;

		if (runTask != null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("cancelReport invoked for generation task ["
						+ runTask.getID() + "]");
			}

			runTask.cancel();

		} else if (dashboardTask != null) {
			if (logger.isLoggable(Level.FINE)) {
				logger
						.fine("cancelReport invoked for dashboard generation task ["
								+ dashboardTask.getID() + "]");
			}
			dashboardTask.cancel();
		}
		if (datamartTask != null) {
			if (logger.isLoggable(Level.FINE)) {
				logger
						.fine("cancelReport invoked for datamart generation task ["
								+ datamartTask.getID() + "]");
			}
			datamartTask.cancel();
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger
						.fine("cancelReport invoked, but BIRT engine generation task not initialized yet.");
			}
		}
		// must initiate the super cancellation
		super.cancel();
	}

	public String getReferencePath() {
		return null;
	}

	@Override
	public void setReferencePath(String referencePath) {
	}

	public IInputRepositoryFile getReportFile() {
		return null;
	}

	public void setReportFile(IInputRepositoryFile referenceFile) {
		return;
	}

	@Override
	public void cancelGadgetGeneration(String[] gadgetIds) {
		IDashboardRunTask dashboardTask = this.dashboardTask;
		if (dashboardTask != null) {
			logger
					.fine("cancel gadget generation invoked for dashboard generation task ["
							+ dashboardTask.getID() + "]");
			dashboardTask.cancelGadget(gadgetIds);
		}
	}

	public void setDashboardGadgets(String[] gadgets, String filePath) {
		List<String> gadgetList = Collections.emptyList();// no gadget as
															// default

		if (gadgets != null) {
			// gadget to run is provided, add it to the task
			dashboardGadgetsArray = gadgets;
			gadgetList = Arrays.asList(dashboardGadgetsArray);
			// full path of the dashboard file
			dashboardFile = filePath;
			// initialize the dashboard generation information

			DashboardGenerationManager.getInstatnce()
					.initDashboardGenerationStatus(gadgetList, dashboardFile, getTaskID());
		}
	}

	@Override
	public List<String> getUserACL() {
		// When transient ACLs are allowed, the system property TransientDataSecurityID overrides
		// the inherited ACL; otherwise the userACL field is returned as is.
		if (reportEngine.allowTransientACL()) {
			// create ACL from the security ID String of the transient file
			String transientSecIDString = System.getProperty("TransientDataSecurityID");
			if (transientSecIDString != null)
				return convertACLStringToList(transientSecIDString);
			else
				return super.getUserACL();
		} else {
			return userACL;
		}
	}

	public void addJREMDocument(IJREMReportDocument document) {
		jremContext.addJREMDocument(document);
	}

	@Override
	public void removeJREMDocumentRef(IJREMReportDocument document) {
		// touch the document if this is the last reference
		if (document.getReferenceCount() == 1) {
			ReportDocumentManager.getInstance().touch(document.getKey());
		}
		jremContext.removeJREMDocumentRef(document);
	}

	@Override
	public void destroy() {
		// Document references are released before the output file is unlocked, and the base class
		// cleans up last.
		jremContext.destroyDocRefs();
		unlockTransientFile(outputFile);
		super.destroy();
	}

	public void setDashboardRefreshData(boolean refreshData) {
		this.dashboardRefreshData = refreshData;
	}

	/*
	 * Dump all the required information for rerunning the task from the design
	 * instance
	 */
	@Override
	public String dumpTask() {
		// Executable-file runs use the base dump. Design runs name the report instead, and
		// anything else dumps as an empty string.
		if (executableFile != null)
			return super.dumpTask();

		if (reportDesign instanceof IReportRunnable) {
			String lineSep = System.getProperty("line.separator");
			return "Rerun report: "
					+ ((IReportRunnable) reportDesign).getReportName() + lineSep
					+ dumpTaskGeneralInfo() + lineSep
					+ dumpReportGenerationInfo(this);
		}
		return "";
	}

	/*
	 * Input file view of an already generated transient document
	 */
	static class TransientDocument implements IInputRepositoryFile {
		private String logicalPath;
		private String physicalPath;
		private String fileType; // mime type
		private List<String> userACL;
		private String objectId;
		private long version;

		TransientDocument(String logicalPath, String physicalPath,
				String objectId, long version, String fileType,
				List<String> userACL) {
			this.logicalPath = logicalPath;
			this.physicalPath = physicalPath;
			this.objectId = objectId;
			this.version = version;
			this.fileType = fileType;
			this.userACL = userACL;
		}

		@Override
		public String getLogicalPath() {
			return logicalPath;
		}

		@Override
		public String getPhysicalFilePath() throws RepositoryFileException {
			// A physical path is resolved from the transient store on first use and then cached.
			// It stays null when the logical path is not a transient file or does not resolve to a
			// file.
			if (physicalPath == null
					&& TransientManager.isTransientFile(logicalPath)) {
				ITransientItem item = TransientManager.getInstance()
						.getTransientItem(logicalPath);
				if (item != null && item instanceof ITransientFile) {
					physicalPath = ((ITransientFile) item)
							.getPhysicalFilePath();
				}
			}
			return physicalPath;
		}

		@Override
		public String getObjectID() {
			return objectId;
		}

		@Override
		public long getVersion() {
			return version;
		}

		@Override
		public String getFileType() {
			return fileType;
		}

		@Override
		public List<String> getUserACL() {
			return userACL;
		}

		public long getPageCount() {
			throw new UnsupportedOperationException();
		}

		public String getVersionName() {
			throw new UnsupportedOperationException();
		}

		public String getBaseName() {
			throw new UnsupportedOperationException();
		}

		public long getSize() {
			throw new UnsupportedOperationException();
		}

		public void setFileType(String fileType) {
			throw new UnsupportedOperationException();
		}

		public void setPageCount(long count) {
			throw new UnsupportedOperationException();
		}

		public void setVersionName(String versionName) {
			throw new UnsupportedOperationException();
		}

		public void setSize(long size) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getObjectName() {
			throw new UnsupportedOperationException();
		}

		public String getDescription() {
			throw new UnsupportedOperationException();
		}

		public String getOwnerID() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Calendar getLastModificationTime() {
			throw new UnsupportedOperationException();
		}

		public void setLogicalPath(String logicalFilePath) {
			throw new UnsupportedOperationException();
		}

		public IRepositoryFolder getParent() {
			throw new UnsupportedOperationException();
		}

		public void setDescription(String description) {
			throw new UnsupportedOperationException();
		}

		public void setObjectID(String objectID) {
			throw new UnsupportedOperationException();
		}

		public void setOwnerID(String ownerID) {
			throw new UnsupportedOperationException();
		}

		public void setLastModificationTime(Calendar lastModTime) {
			throw new UnsupportedOperationException();
		}

		public void delete() throws RepositoryFileException {
			throw new UnsupportedOperationException();
		}

		public void save() throws RepositoryFileException {
			throw new UnsupportedOperationException();
		}

		public String getUserPermissions() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getFileInfo() {
			throw new UnsupportedOperationException();
		}

		public void close() {
			throw new UnsupportedOperationException();
		}

		public java.io.InputStream getInputStream()
				throws RepositoryFileException {
			throw new UnsupportedOperationException();
		}

		public IOutputRepositoryFile edit(boolean stealLock)
				throws RepositoryFileException {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isTransient() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkPermission(String permission)
				throws RepositoryFileException {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasPermission(String permission)
				throws RepositoryFileException {
			throw new UnsupportedOperationException();
		}

	}

	static class DatamartFolderArchive {
		private ITransientFolder transDatamartFolder;
		private IArchiveFile transFolderArchive;
		private IDatamartStorage datamartStorage;

		/**
		 * noExpiration keeps the transient folder alive for the whole run. close() expires it once
		 * the archive has been converted.
		 */
		public DatamartFolderArchive() throws IOException, RepositoryException {
			transDatamartFolder = TransientManager.getInstance()
					.createTransientFolder("datamart");
			transFolderArchive = new ArchiveFile(transDatamartFolder
					.getPhysicalPath(), "rwf");
			transDatamartFolder.noExpiration();
		}

		public void createDatamartStorage(IActuateReportEngine engine,
				IDatamartRunTask task) throws BirtException {
			datamartStorage = engine.createDatamartStorage(transFolderArchive);
			task.setDatamartStorage(datamartStorage);
		}

		/**
		 * A failure while closing the storage or the folder archive is only logged, so the
		 * conversion is still attempted.
		 */
		public void convertToArchive(String outputPath) throws IOException {
			try {
				datamartStorage.close();
				transFolderArchive.close();
			} catch (IOException e) {
				logger.warning(e.getLocalizedMessage());
			}
			ArchiveUtil.convertFolderArchive(transDatamartFolder
					.getPhysicalPath(), outputPath);
		}

		public void close() {
			transDatamartFolder.expireIn(0);
		}
	}
	public void setEnableSampleDataPreview(Boolean enableSampleDataPreview) {
		this.enableSampleDataPreview = enableSampleDataPreview;
	}

}
