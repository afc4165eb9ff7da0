/*
 * Stores the inputs of a result-set extraction for a subclass to act on, with each setter keeping
 * its argument as given. setAppContext from the interface has no body here, so every concrete
 * subclass must supply it.
 */
package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Map;

/**
 * Base of data extraction tasks (task type 6).
 */
public abstract class DataExtractionTaskBase extends ReportDocumentOperationTask implements IDataExtractionTask
{
	protected Map component = null;
	protected String[] columnNames = null;
	protected Map properties = null;
	protected OutputStream outputStream = null;
	protected FilterCondition[] filterConditionList = null;
	protected SortCriteria[] sortCriteriaList = null;
	protected Object query = null;
	/**
	 * Starts at 0 when never set, and no range check is made on the stored value.
	 */
	protected int startRowNumber = 0;
	/**
	 * Maps a column name to a format pattern and stays null until set.
	 */
	protected Map columnFormatter = null;

	public DataExtractionTaskBase(IReportEngine engine)
	{
		super(engine, 6);
	}

	public void setComponent(Map component)
	{
		this.component = component;
	}

	public void setColumns(String[] columnNames)
	{
		this.columnNames = columnNames;
	}

	public void setProperties(Map properties)
	{
		this.properties = properties;
	}

	public void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}

	public void setFilterConditionList(FilterCondition[] filterConditionList)
	{
		this.filterConditionList = filterConditionList;
	}

	public void setSortCriteriaList(SortCriteria[] sortCriteriaList)
	{
		this.sortCriteriaList = sortCriteriaList;
	}

	public void setQuery(Object query)
	{
		this.query = query;
	}

	public void setStartRowNumber(int startRowNumber)
	{
		this.startRowNumber = startRowNumber;
	}

	public void setColumnFormatter(Map columnFormatter)
	{
		this.columnFormatter = columnFormatter;
	}
}
