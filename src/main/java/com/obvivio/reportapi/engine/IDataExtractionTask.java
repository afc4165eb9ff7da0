package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Map;

/**
 * Extracts the data of a result set of a report or dashboard document.
 */
public interface IDataExtractionTask extends IReportDocumentOperationTask
{
	/**
	 * @param component selects the result set: "resultSetName", "objectId",
	 *            "bookMark"
	 */
	void setComponent(Map component);

	/**
	 * @param columnNames columns to extract; null for all
	 */
	void setColumns(String[] columnNames);

	/**
	 * @param properties extraction options, e.g. "BIRTDataExtractionSep",
	 *            "BIRTDataExtractionEncoding", "format"
	 */
	void setProperties(Map properties);

	void setOutputStream(OutputStream outputStream);

	void setFilterConditionList(FilterCondition[] filterConditionList);

	void setSortCriteriaList(SortCriteria[] sortCriteriaList);

	/**
	 * @param query an IDataQueryDefinition run instead of the stored result set
	 */
	void setQuery(Object query);

	void setStartRowNumber(int startRowNumber);

	/**
	 * @param columnFormatter column name to format pattern
	 */
	void setColumnFormatter(Map columnFormatter);

	void setAppContext(Map appContext);
}
