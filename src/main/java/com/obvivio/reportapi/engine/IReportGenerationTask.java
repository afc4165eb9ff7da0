package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;

import java.util.List;
import java.util.Map;

/**
 * Runs a report design, dashboard or data design into a document.
 */
public interface IReportGenerationTask extends ITask
{
	/**
	 * Job attributes of the request that started the generation.
	 */
	public interface IJobInfo
	{
		/**
		 * @return true when the generated document is kept in the repository
		 */
		boolean getIsPersistent();
	}

	void generateReport() throws JREMException;

	void setExecutableFile(IInputRepositoryFile executableFile);

	/**
	 * Sets a design instance (IRunnable) to run instead of an executable file.
	 */
	void setReportDesign(Object reportDesign);

	void setIsRunRequestUsingObject(boolean isRunRequestUsingObject);

	void setOutputFile(IOutputRepositoryFile outputFile);

	IOutputRepositoryFile getOutputFile();

	void setParameters(List<ReportParameterValue> parameters);

	void setJobInfo(IJobInfo jobInfo);

	void setIsSynchronousJob(boolean isSynchronousJob);

	boolean getIsSynchronousJob();

	void setIsTaskTimedOut(boolean isTaskTimedOut);

	void setBookmark(String bookmark);

	void setCubeFetchRowLimit(Integer cubeFetchRowLimit);

	void setCubeFetchColumnLimit(Integer cubeFetchColumnLimit);

	void setDocumentRefreshData(Boolean documentRefreshData);

	void setQueryExecutionSessionID(String queryExecutionSessionID);

	void setMemoryDataSetCache(Integer memoryDataSetCache);

	void setDataSetCacheRowLimit(Integer dataSetCacheRowLimit);

	void setDashboardGadgets(String[] gadgets, String filePath);

	void cancelGadgetGeneration(String[] gadgetIds);

	void setDashboardRefreshData(boolean refreshData);

	void setEnableSampleDataPreview(Boolean enableSampleDataPreview);

	void setCurrentPageNumber(int currentPageNumber);

	/**
	 * @return the last page number reported while generating
	 */
	int getCurrentPageNumber();

	/**
	 * @return output properties, e.g. "NonFatalErrorList"
	 */
	Map<String, Object> getOutputProperties();
}
