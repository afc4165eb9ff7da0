package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the selection list of one parameter of a design: cascading,
 * filtered and paged.
 */
public interface IGetParameterPickListTask extends ITask
{
	void setInputFile(IInputRepositoryFile inputFile);

	void setParameterName(String parameterName);

	/**
	 * @param groupName cascading parameter group, or null
	 */
	void setGroupName(String groupName);

	/**
	 * @param precedingValues ReportParameterValues of the preceding
	 *            parameters of the cascading group
	 */
	void setPrecedingValues(ArrayList precedingValues);

	/**
	 * @param countLimit maximum number of values counted; null uses the fetch
	 *            size, negative counts all
	 */
	void setCountLimit(Long countLimit);

	/**
	 * @param fetchSize maximum number of values returned; negative returns all
	 */
	void setFetchSize(long fetchSize);

	/**
	 * @param startIndex index of the first value returned
	 */
	void setStartIndex(long startIndex);

	/**
	 * @param filter case-insensitive prefix of the values returned
	 */
	void setFilter(String filter);

	void setAppendBlank(boolean appendBlank);

	List<NameValuePair> getParamPickList();

	/**
	 * @return number of values counted for a filtered list
	 */
	long getTotalCount();
}
