package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Map;

/**
 * Extracts the data of a cube of a report or dashboard document.
 */
public interface ICubeExtractionTask extends IReportDocumentOperationTask
{
	/**
	 * @param component selects the cube: "resultSetName", "objectId",
	 *            "bookMark"
	 */
	void setComponent(Map component);

	/**
	 * @param columnNames levels/measures to extract; null for all
	 */
	void setColumns(String[] columnNames);

	/**
	 * @param properties extraction options, e.g. "BIRTDataExtractionSep",
	 *            "format"
	 */
	void setProperties(Map properties);

	void setOutputStream(OutputStream outputStream);

	void setFilterConditionList(FilterCondition[] filterConditionList);

	void setSortCriteriaList(SortCriteria[] sortCriteriaList);

	/**
	 * @param query an ICubeQueryDefinition (report) or IDataQueryDefinition
	 *            (dashboard)
	 */
	void setQuery(Object query);

	void setColumnFormatter(Map columnFormatter);
}
