/*
 * Holds the settings of one report generation request (task type 1). Setters fill it in before the
 * run. doTask hands straight to the subclass's generateReport, which reads the protected fields,
 * and after the run callers read currentPageNumber and outputProperties back through their
 * getters. dumpTask writes a rerun text: the executable's path, the general task lines from Task,
 * then the output file, run mode, bookmark and parameters. unlockTransientFile renews the item
 * that the TransientManager holds for a transient output document.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.TransientManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of report generation tasks (task type 1): holds the run request.
 */
public abstract class ReportGenerationTaskBase extends Task implements IReportGenerationTask
{
	protected IInputRepositoryFile executableFile = null;
	protected Object reportDesign = null;
	protected boolean isRunRequestUsingObject = false;
	protected IOutputRepositoryFile outputFile = null;
	protected List<ReportParameterValue> parameters = null;
	protected IJobInfo jobInfo = null;
	protected boolean isSynchronousJob = false;
	protected boolean isTaskTimedOut = false;
	protected String bookmark = null;
	/**
	 * These Integer and Boolean options stay null until their setters are called, so a subclass
	 * can tell an option left out of the request from a zero or false value.
	 */
	protected Integer cubeFetchRowLimit = null;
	protected Integer cubeFetchColumnLimit = null;
	protected Boolean documentRefreshData = null;
	protected String queryExecutionSessionID = null;
	protected Integer memoryDataSetCache = null;
	protected Integer dataSetCacheRowLimit = null;
	protected String[] dashboardGadgetsArray = null;
	/**
	 * Nothing in this class changes it from 0.
	 */
	protected int currentPageNumber = 0;
	/**
	 * Created with the task and never replaced here. getOutputProperties returns this same map, so
	 * callers see whatever entries a subclass puts in during the run.
	 */
	protected Map<String, Object> outputProperties = new HashMap<String, Object>();

	public ReportGenerationTaskBase(IReportEngine engine)
	{
		// Task type 1 indexes "ReportGenerationTask" in ITask.taskTypeNames, which is the name
		// shown on the taskType line of the dump.
		super(engine, 1);
	}

	/**
	 * Runs the generation.
	 */
	public void doTask() throws JREMException
	{
		generateReport();
	}

	public abstract void generateReport() throws JREMException;

	public void setExecutableFile(IInputRepositoryFile executableFile)
	{
		this.executableFile = executableFile;
	}

	public void setReportDesign(Object reportDesign)
	{
		this.reportDesign = reportDesign;
	}

	public void setIsRunRequestUsingObject(boolean isRunRequestUsingObject)
	{
		this.isRunRequestUsingObject = isRunRequestUsingObject;
	}

	public void setOutputFile(IOutputRepositoryFile outputFile)
	{
		this.outputFile = outputFile;
	}

	public IOutputRepositoryFile getOutputFile()
	{
		return outputFile;
	}

	public void setParameters(List<ReportParameterValue> parameters)
	{
		this.parameters = parameters;
	}

	public void setJobInfo(IJobInfo jobInfo)
	{
		this.jobInfo = jobInfo;
	}

	public void setIsSynchronousJob(boolean isSynchronousJob)
	{
		this.isSynchronousJob = isSynchronousJob;
	}

	public boolean getIsSynchronousJob()
	{
		return isSynchronousJob;
	}

	public void setIsTaskTimedOut(boolean isTaskTimedOut)
	{
		this.isTaskTimedOut = isTaskTimedOut;
	}

	public void setBookmark(String bookmark)
	{
		this.bookmark = bookmark;
	}

	public void setCubeFetchRowLimit(Integer cubeFetchRowLimit)
	{
		this.cubeFetchRowLimit = cubeFetchRowLimit;
	}

	public void setCubeFetchColumnLimit(Integer cubeFetchColumnLimit)
	{
		this.cubeFetchColumnLimit = cubeFetchColumnLimit;
	}

	public void setDocumentRefreshData(Boolean documentRefreshData)
	{
		this.documentRefreshData = documentRefreshData;
	}

	public void setQueryExecutionSessionID(String queryExecutionSessionID)
	{
		this.queryExecutionSessionID = queryExecutionSessionID;
	}

	public void setMemoryDataSetCache(Integer memoryDataSetCache)
	{
		this.memoryDataSetCache = memoryDataSetCache;
	}

	public void setDataSetCacheRowLimit(Integer dataSetCacheRowLimit)
	{
		this.dataSetCacheRowLimit = dataSetCacheRowLimit;
	}

	public int getCurrentPageNumber()
	{
		return currentPageNumber;
	}

	public Map<String, Object> getOutputProperties()
	{
		return outputProperties;
	}

	/**
	 * Dumps the information needed to rerun the task from the executable file.
	 */
	public String dumpTask()
	{
		String lineSep = System.getProperty("line.separator");
		// With no executable file the first line is just "Rerun report: " with an empty path; the
		// general info follows, then the generation details.
		return "Rerun report: "
				+ (executableFile == null ? "" : executableFile.getLogicalPath()) + lineSep
				+ dumpTaskGeneralInfo() + lineSep
				+ dumpReportGenerationInfo(this);
	}

	/**
	 * @return output file, run mode, bookmark and parameter values of the task
	 */
	protected String dumpReportGenerationInfo(ReportGenerationTaskBase task)
	{
		String lineSep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("OutputFile: ")
				.append(task.outputFile == null ? "" : task.outputFile.getLogicalPath())
				.append(lineSep);
		sb.append("SynchronousJob: ").append(task.isSynchronousJob).append(lineSep);
		// The bookmark line appears only when a bookmark is set. The parameter loop skips null
		// entries and prints each value as given, so a parameter Region with value East gives the
		// line "Parameter: Region = East".
		if (task.bookmark != null)
			sb.append("Bookmark: ").append(task.bookmark).append(lineSep);
		if (task.parameters != null)
		{
			for (ReportParameterValue param : task.parameters)
			{
				if (param != null)
					sb.append("Parameter: ").append(param.getName()).append(" = ")
							.append(param.getValue()).append(lineSep);
			}
		}
		return sb.toString();
	}

	/**
	 * Lets a transient output document expire again, counted from now,
	 * once the task releases it.
	 */
	protected void unlockTransientFile(IOutputRepositoryFile file)
	{
		if (file == null || !file.isTransient())
			return;
		// The fourth key part is passed as null. If the manager returns no item for the resulting
		// key, nothing is touched.
		String key = JremUtil.constructKey(file.getObjectID(), file.getLogicalPath(),
				file.getVersion(), null, getVolumeName());
		ITransientItem item = TransientManager.getInstance().getTransientItem(key);
		if (item != null)
			item.touch();
	}
}
