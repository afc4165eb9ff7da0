/*
 * Holds the inputs of a cube extraction in protected fields that a subclass reads when it runs the
 * extraction. Each setter only stores its argument, so calls can come in any order and a later
 * call replaces an earlier value. Every field starts null, and arrays and maps are kept as passed
 * with no check.
 */
package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Map;

/**
 * Base of cube extraction tasks (task type 15).
 */
public abstract class CubeExtractionTaskBase extends ReportDocumentOperationTask implements ICubeExtractionTask
{
	protected Map component = null;
	protected String[] columnNames = null;
	protected Map properties = null;
	protected OutputStream outputStream = null;
	protected FilterCondition[] filterConditionList = null;
	protected SortCriteria[] sortCriteriaList = null;
	/**
	 * Typed as Object because setQuery accepts either a cube query definition or a data query
	 * definition, so a subclass has to tell the two apart.
	 */
	protected Object query = null;
	protected Map columnFormatter = null;

	public CubeExtractionTaskBase(IReportEngine engine)
	{
		super(engine, 15);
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

	public void setColumnFormatter(Map columnFormatter)
	{
		this.columnFormatter = columnFormatter;
	}
}
