/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app data task. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.IAppDataTask;

import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Extracts the data of a data view; the stand-in has no data and writes
 * nothing.
 */
public class AppDataTask extends AppTask implements IAppDataTask
{
	private static Logger logger = Logger.getLogger(AppDataTask.class.getName());

	private String dataViewName;

	private boolean exportMetaData;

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

	public void setColumns(String[] columns)
	{
	}

	public void setMaxRow(int maxRow)
	{
		this.maxRow = maxRow;
	}

	public void setStartRow(int startRow)
	{
		this.startRow = startRow;
	}

	public void extract()
	{
		logger.fine("extract data view " + dataViewName + " of " + screenDesignName + " rows " + startRow + "+"
				+ maxRow + (exportMetaData ? " with metadata" : ""));
		changeStatusToRunning();
		changeStatusToStopped();
	}
}
