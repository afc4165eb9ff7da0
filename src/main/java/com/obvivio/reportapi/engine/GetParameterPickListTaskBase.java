/*
 * Collects the inputs of a pick-list lookup (file, parameter, cascading context, paging and prefix
 * filter) and exposes the list and count a subclass produces. The setters only store values and do
 * no validation.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of parameter pick list tasks (task type 5).
 */
public abstract class GetParameterPickListTaskBase extends Task implements IGetParameterPickListTask
{
	protected IInputRepositoryFile inputFile = null;
	protected String parameterName = null;
	protected String groupName = null;
	/**
	 * A raw list whose items are the values of the preceding parameters in the cascading group.
	 */
	protected ArrayList precedingValues = null;
	protected Long countLimit = null;
	/**
	 * -1 is negative, so an unset fetch size returns every value. With countLimit also left null,
	 * counting follows this fetch size and so counts every value too.
	 */
	protected long fetchSize = -1;
	protected long startIndex = 0;
	protected String filter = null;
	protected boolean appendBlank = false;
	/**
	 * getParamPickList returns this list itself, so any change a caller makes shows up in the
	 * task's state.
	 */
	protected ArrayList<NameValuePair> paramPickList = null;
	protected long totalCount = 0;

	public GetParameterPickListTaskBase(IReportEngine engine)
	{
		super(engine, 5);
	}

	public void setInputFile(IInputRepositoryFile inputFile)
	{
		this.inputFile = inputFile;
	}

	public void setParameterName(String parameterName)
	{
		this.parameterName = parameterName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public void setPrecedingValues(ArrayList precedingValues)
	{
		this.precedingValues = precedingValues;
	}

	public void setCountLimit(Long countLimit)
	{
		this.countLimit = countLimit;
	}

	public void setFetchSize(long fetchSize)
	{
		this.fetchSize = fetchSize;
	}

	public void setStartIndex(long startIndex)
	{
		this.startIndex = startIndex;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public void setAppendBlank(boolean appendBlank)
	{
		this.appendBlank = appendBlank;
	}

	public List<NameValuePair> getParamPickList()
	{
		return paramPickList;
	}

	public long getTotalCount()
	{
		return totalCount;
	}
}
