/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the dashboard extraction task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDashboardExtractTask;
import com.obvivio.birt.report.engine.api.IResultSetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.api.impl.ResultSetItem;

/**
 * Extracts data of a dashboard document: a result set is named after its
 * gadget, and open BIRT extracts it from the gadget's report document with
 * what was set on this task.
 */
public class DashboardExtractTask extends GadgetTask implements IDashboardExtractTask
{
	private static Logger logger = Logger.getLogger(DashboardExtractTask.class.getName());

	private String resultSetName;

	/** what to extract, set on open BIRT's extraction task */
	private List<Consumer<IDataExtractionTask>> settings = new ArrayList<Consumer<IDataExtractionTask>>();

	public DashboardExtractTask(ReportEngine engine)
	{
		super(engine, TASK_DATAEXTRACTION);
	}

	public void setQuery(IDataQueryDefinition query)
	{
	}

	public void setDataObject(String type, String name)
	{
		this.resultSetName = name;
	}

	public void selectResultSet(String name)
	{
		this.resultSetName = name;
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
		settings.add(task -> task.setInstanceID(iid));
	}

	public List getMetaData()
	{
		return Collections.EMPTY_LIST;
	}

	/**
	 * The result sets of the generated gadgets, each named after its gadget.
	 */
	public List getResultSetList() throws EngineException
	{
		List<IResultSetItem> items = new ArrayList<IResultSetItem>();
		for (String gadget : document.getGadgets())
		{
			IReportDocument gadgetDocument = document.openGadget(engine, gadget);
			try
			{
				IDataExtractionTask task = engine.createDataExtractionTask(gadgetDocument);
				try
				{
					handOn(task);
					for (Object item : task.getResultSetList())
					{
						org.eclipse.birt.report.engine.api.IResultSetItem resultSet = (org.eclipse.birt.report.engine.api.IResultSetItem) item;
						if (gadget.equals(resultSet.getResultSetName()))
						{
							items.add(new GadgetResultSet(gadget, resultSet.getResultMetaData()));
						}
					}
					takeErrors(task);
				}
				finally
				{
					task.close();
				}
			}
			finally
			{
				gadgetDocument.close();
			}
		}
		return items;
	}

	public void selectColumns(String[] columnNames)
	{
		settings.add(task -> task.selectColumns(columnNames));
	}

	public void setMaxRows(int maxRows)
	{
		settings.add(task -> task.setMaxRows(maxRows));
	}

	public void setStartRow(int startRow)
	{
		settings.add(task -> task.setStartRow(startRow));
	}

	public void setDistinctValuesOnly(boolean distinct)
	{
		settings.add(task -> task.setDistinctValuesOnly(distinct));
	}

	public void setFilters(IFilterDefinition[] filters)
	{
		settings.add(task -> task.setFilters(filters));
	}

	public void setSorts(ISortDefinition[] sorts)
	{
		settings.add(task -> task.setSorts(sorts));
	}

	public IExtractionResults extract()
	{
		return null;
	}

	public void extract(IExtractionOption option) throws BirtException
	{
		logger.fine("extract " + resultSetName + " of " + document.getName());
		IReportDocument gadgetDocument = document.openGadget(engine, resultSetName);
		try
		{
			IDataExtractionTask task = engine.createDataExtractionTask(gadgetDocument);
			try
			{
				handOn(task);
				task.selectResultSet(resultSetName);
				for (Consumer<IDataExtractionTask> setting : settings)
				{
					setting.accept(task);
				}
				task.extract(option);
				takeErrors(task);
			}
			finally
			{
				task.close();
			}
		}
		finally
		{
			gadgetDocument.close();
		}
	}

	/**
	 * A result set of a gadget, as a dashboard's result set.
	 */
	private static class GadgetResultSet extends ResultSetItem implements IResultSetItem
	{
		GadgetResultSet(String name, IResultMetaData metaData)
		{
			super(name, metaData);
		}
	}
}
