/*
 * Writes metadata for a list of named data views of an app document that has already run to the
 * output stream. It uses the engine's render task with the data view names set, not a data task.
 * doTask loads the engine, runnable and document through AppViewTask and configures and runs the
 * render task. It closes that task in an inner finally, then releases the document, runnable and
 * engine in reverse order.
 */
package com.obvivio.reportapi.engine.app;

import com.obvivio.infoapp.engine.api.IAppRenderTask;
import com.obvivio.reportapi.engine.IAppGetDataViewMetaDataTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.logging.Level;

/**
 * Task for retrieving data view meta data from an app document
 */
public class AppGetDataViewMetaDataTask extends AppViewTask implements IAppGetDataViewMetaDataTask
{
	protected String[] dataViews;
	
	/**
	 * The constructor.
	 * 
	 * @param re
	 *            report engine.
	 */
	public AppGetDataViewMetaDataTask(IReportEngine re)
	{
		super(re, 27);
	}	

	/**
	 * 
	 * @param dataViews
	 */
	public void setDataViewNames(String[] dataViews)
	{
		this.dataViews = dataViews;
	}
	
	/**
	 * execute the task.
	 */
	public void doTask() throws JREMException
	{
		// The view names are joined only when INFO logging is enabled, and dataViews must then be
		// non-null or the loop throws NullPointerException before anything is loaded.
		if (logger.isLoggable(Level.INFO))
		{
			StringBuilder sb = new StringBuilder();
			for (String dv : dataViews)
			{
				sb.append(dv);
				sb.append(" ");
			}
			logger.log(Level.INFO, "Start BIRT AppGetDataViewsTask execution.\n"
					+ "TaskID: {0} Volume: {1}, AppName: {2}, ScreenDesign:{3}, ScreenSet:{4}, Screen{5}, DataViews:{6}",
					new Object[]
					{
							new Integer(taskID), 
							getVolumeName(),
							this.appName, 
							this.designName, 
							this.deviceName, 
							this.screenName,
							sb.toString()
					});
		}
		
		try
		{
			this.loadEngine();
			this.loadRunnable();
			this.loadDocument();
			
			IAppRenderTask task = appEngine.createRenderTask();
			try
			{
				task.setDocument(document);
				task.setRunnable(runnable);
				task.setScreenDesignName(this.designName);
				task.setScreenName(this.screenName);
				task.setDeviceName(this.deviceName);
				// Setting the data view names is the only configuration step that differs from the
				// shown AppRenderTask, which otherwise sets up the same render task.
				task.setDataViewNames(dataViews);
				task.setOutputStream(output);
				
				task.render();
			}
			finally
			{
				task.close();
			}
		}
		catch (JREMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JREMException(17030, e
					.getLocalizedMessage(), e, locale);
		}
		finally
		{
			this.releaseDocument();
			this.releaseRunnable();
			this.releaseEngine();
			logger.log(Level.INFO, "End BIRT AppGetDataViewMetaDataTask.");
		}
	}

	/**
	 * String representation of the current task
	 * 
	 * @return
	 */
	public String dumpTask()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("AppGetDataViewMetaDataTask");
		return sb.toString();
	}

}
