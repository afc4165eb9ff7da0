/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the dashboard extraction task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardExtractTask;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Extracts data of a dashboard document. The stand-in dashboard holds no
 * data: it has no result sets and extracts nothing.
 */
public class DashboardExtractTask extends EngineTask implements IDashboardExtractTask
{
	private static Logger logger = Logger.getLogger(DashboardExtractTask.class.getName());

	private IDashboardDocument document;

	private String resultSet;

	public DashboardExtractTask(ReportEngine engine)
	{
		super(engine, TASK_DATAEXTRACTION);
	}

	public void setDashboardDocument(IDashboardDocument document)
	{
		this.document = document;
	}

	public void setQuery(IDataQueryDefinition query)
	{
	}

	public void setDataObject(String type, String name)
	{
		this.resultSet = name;
	}

	public void selectResultSet(String name)
	{
		this.resultSet = name;
	}

	public void setCubeExportEnabled(boolean enabled)
	{
	}

	public boolean isCubeExportEnabled()
	{
		return false;
	}

	public void setInstanceID(InstanceID iid)
	{
	}

	public List getMetaData()
	{
		return Collections.EMPTY_LIST;
	}

	public List getResultSetList()
	{
		return Collections.EMPTY_LIST;
	}

	public void selectColumns(String[] columnNames)
	{
	}

	public void setMaxRows(int maxRows)
	{
	}

	public void setStartRow(int startRow)
	{
	}

	public void setDistinctValuesOnly(boolean distinct)
	{
	}

	public void setFilters(IFilterDefinition[] filters)
	{
	}

	public void setSorts(ISortDefinition[] sorts)
	{
	}

	public IExtractionResults extract()
	{
		return null;
	}

	public void extract(IExtractionOption option)
	{
		logger.fine("extract " + resultSet + " of " + document.getName());
	}
}
