/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app data task. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDataTask;
import com.obvivio.infoapp.model.api.ApplicationHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.w3c.dom.Element;

/**
 * Extracts the rows of a data view of the document as CSV: a line of column
 * names, with the metadata a line of column types, then the rows from the
 * start row (0 based), at most the maximum rows (all when not positive).
 */
public class AppDataTask extends AppTask implements IAppDataTask
{
	private static Logger logger = Logger.getLogger(AppDataTask.class.getName());

	private String dataViewName;

	private boolean exportMetaData;

	private String[] columns;

	private int maxRow;

	private int startRow;

	public AppDataTask(ReportEngine engine)
	{
		super(engine, TASK_DATAEXTRACTION);
	}

	public void setDataViewName(String name)
	{
		this.dataViewName = name;
	}

	public void setExportMetaData(boolean exportMetaData)
	{
		this.exportMetaData = exportMetaData;
	}

	/**
	 * @param columns the columns to extract, all when null or empty
	 */
	public void setColumns(String[] columns)
	{
		this.columns = columns;
	}

	public void setMaxRow(int maxRow)
	{
		this.maxRow = maxRow;
	}

	public void setStartRow(int startRow)
	{
		this.startRow = startRow;
	}

	public void extract() throws AppException
	{
		logger.fine("extract data view " + dataViewName + " of " + screenDesignName + " rows " + startRow + "+"
				+ maxRow + (exportMetaData ? " with metadata" : ""));
		changeStatusToRunning();
		try
		{
			Element dataView = getDataView(document.getScreen(screenDesignName, screenName), dataViewName);
			List<Element> all = ApplicationHandle.children(dataView, "column");
			String[] names = new String[all.size()];
			String[] types = new String[all.size()];
			for (int i = 0; i < all.size(); i++)
			{
				names[i] = all.get(i).getAttribute("name");
				types[i] = all.get(i).getAttribute("type");
			}
			List<Integer> chosen = new ArrayList<Integer>();
			for (String name : columns == null || columns.length == 0 ? names : columns)
			{
				int index = Arrays.asList(names).indexOf(name);
				if (index < 0)
					throw new AppException("no column " + name + " in data view " + dataViewName, null);
				chosen.add(index);
			}
			StringBuilder sb = new StringBuilder();
			appendLine(sb, chosen, names);
			if (exportMetaData)
				appendLine(sb, chosen, types);
			List<Element> rows = ApplicationHandle.children(dataView, "row");
			int end = maxRow > 0 ? Math.min(rows.size(), startRow + maxRow) : rows.size();
			for (int r = startRow; r < end; r++)
				appendLine(sb, chosen, rows.get(r).getTextContent().trim().split(","));
			write(sb);
		}
		finally
		{
			changeStatusToStopped();
		}
	}

	private static void appendLine(StringBuilder sb, List<Integer> chosen, String[] values)
	{
		for (int i = 0; i < chosen.size(); i++)
			sb.append((i == 0 ? "" : ",") + values[chosen.get(i)]);
		sb.append("\n");
	}
}
