/*
 * Extracts rows of one named data view from an app document that has already run, and writes them
 * to the output stream. The setters record the view name, columns, filters, sorts, row window and
 * metadata flag. doTask loads the engine, runnable and document through AppViewTask, then passes
 * all of these to an engine data task and calls extract. A temporary datamart repository is placed
 * in that task's app context. Nested finally blocks close the repository and task first, then the
 * document, runnable and engine, whether extraction succeeds or fails.
 */
package com.obvivio.reportapi.engine.app;

import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.IAppDataTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.SortCriteria;
import com.obvivio.reportapi.engine.birt.BirtUtil;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.logging.Level;

/**
 * Task for extracting data view data from an app document
 */
public class AppDataTask extends AppViewTask implements IAppDataTask
{
	protected String dataViewName;
	protected FilterCondition[] filters;
	protected SortCriteria[] sorts;
	protected String[] columns;
	/**
	 * startRow and maxRow go to the engine task unchanged, and nothing here checks their range, so
	 * zero or negative values are handled however the engine task handles them.
	 */
	protected int startRow;
	protected int maxRow;
	protected boolean exportMetaData;
	
	/**
	 * The constructor.
	 * 
	 * @param re
	 *            report engine.
	 */
	public AppDataTask(IReportEngine re)
	{
		super(re, 25);
	}
	
	/**
	 * @param columns
	 */
	public void setColumns(String[] columns)
	{
		this.columns = columns;
	}

	/**
	 * @param filters
	 */
	public void setFilters(FilterCondition[] filters)
	{
		this.filters = filters;
	}

	/**
	 * @param dataViewName
	 */
	public void setDataViewName(String dataViewName)
	{
		this.dataViewName = dataViewName;
	}

	/**
	 * @param maxRow
	 */
	public void setMaxRow(int maxRow)
	{
		this.maxRow = maxRow;
	}
	
	/**
	 * @param sorts
	 */
	public void setSorts(SortCriteria[] sorts)
	{
		this.sorts = sorts;
	}
	
	/**
	 * @param startRow
	 */
	public void setStartRow(int startRow)
	{
		this.startRow = startRow;
	}
	
	/**
	 * @param exportMetaData
	 */
	public void setExportMetaData(boolean exportMetaData)
	{
		this.exportMetaData = exportMetaData;
	}

	/**
	 * execute the task.
	 */
	public void doTask() throws JREMException
	{
		logger
				.log(
						Level.INFO,
						"Start BIRT AppDataTask execution.\n"
								+ "TaskID: {0} Volume: {1}, AppName: {2}, ScreenDesign:{3}, ScrenSet: {4}, Screen:{5}, DataView:{6}",
						new Object[]
						{
								new Integer(taskID), 
								getVolumeName(),
								this.appName, 
								this.designName, 
								this.deviceName, 
								this.screenName,
								dataViewName });

		// The load order matters because loadRunnable and loadDocument both use the appEngine that
		// loadEngine sets, and the outer finally releases in the reverse order.
		try
		{
			this.loadEngine();
			this.loadRunnable();
			this.loadDocument();

			com.obvivio.infoapp.engine.api.IAppDataTask task = appEngine.createDataTask();
			try
			{
				// The repository has to be in the app context before extract runs, so that the
				// datamart designs and storages the view needs can be opened and cached for this
				// one run.
				setupDatamartRepository(task);

				task.setDocument(document);
				task.setRunnable(runnable);
				task.setScreenDesignName(this.designName);
				task.setScreenName(this.screenName);
				task.setDeviceName(this.deviceName);

				task.setDataViewName(this.dataViewName);
				task.setExportMetaData(this.exportMetaData);
				task.setColumns(columns);
				task.setMaxRow(maxRow);
				task.setStartRow(startRow); 
				task.setFilters(BirtUtil.converToEngineDatasetFilterDefinitionList(filters, locale));
				task.setSorts(BirtUtil.convertToEngineDatasetSortDefinitionList(sorts, locale));
				task.setOutputStream(output);
				
				task.extract();
			}
			finally
			{
				// The repository is closed before the engine task, which closes every datamart
				// storage and archive it opened during extract.
				this.releaseDatamartRepository();
				task.close();
			}
		}
		catch (JREMException e)
		{
			// A JREMException is rethrown as it is, and any other failure is wrapped with its
			// localized message and the task locale.
			throw e;
		}
		catch (Exception e)
		{
			throw new JREMException(17030, e
					.getLocalizedMessage(), e, locale);
		}
		finally
		{
			this.releaseDocument();
			this.releaseRunnable();
			this.releaseEngine();
			logger.log(Level.INFO, "End BIRT AppDataTask.");
		}
	}

	/**
	 * String representation of the current task
	 * 
	 * @return
	 */
	public String dumpTask()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("appDataTask");
		return sb.toString();
	}
	
}
