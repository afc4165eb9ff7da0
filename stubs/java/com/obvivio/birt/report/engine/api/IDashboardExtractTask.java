/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the dashboard data extraction task. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;

/**
 * Extracts data of a dashboard document.
 */
public interface IDashboardExtractTask extends IDataExtractionTask
{

	void setDashboardDocument(IDashboardDocument document);

	void setQuery(IDataQueryDefinition query);

	/**
	 * Selects a data object of the dashboard.
	 * 
	 * @param type "CUBE" or "DATASET"
	 */
	void setDataObject(String type, String name);
}
