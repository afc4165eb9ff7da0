/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the data mart run task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDatamartRunTask;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;

import java.io.IOException;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Runs a data mart: stores its design in the storage. The stand-in generates
 * no data.
 */
public class DatamartRunTask extends EngineTask implements IDatamartRunTask
{
	private static Logger logger = Logger.getLogger(DatamartRunTask.class.getName());

	private IDatamartRunnable runnable;

	private DatamartStorage storage;

	private String archivePath;

	private boolean updatable;

	public DatamartRunTask(ReportEngine engine)
	{
		super(engine, TASK_RUN);
	}

	public void setDatamartRunnable(IDatamartRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void setDatamartStorage(String archivePath)
	{
		this.archivePath = archivePath;
	}

	public void setDatamartStorage(IDatamartStorage storage)
	{
		this.storage = (DatamartStorage) storage;
	}

	public void setUpdatable(boolean updatable)
	{
		this.updatable = updatable;
	}

	/**
	 * Writes into the given storage, or into the archive at the given path
	 * (updated in place when updatable).
	 */
	public void run() throws EngineException
	{
		changeStatusToRunning();
		try
		{
			if (storage != null)
			{
				storage.setDatamartRunnable(runnable);
			}
			else
			{
				logger.fine("run data mart into " + archivePath + (updatable ? " (update)" : ""));
				ArchiveFile archive = new ArchiveFile(archivePath, updatable ? "rw+" : "rw");
				try
				{
					new DatamartStorage(archivePath, archive).setDatamartRunnable(runnable);
				}
				finally
				{
					archive.close();
				}
			}
		}
		catch (IOException e)
		{
			throw new EngineException("cannot write the data mart {0}", archivePath, e);
		}
		finally
		{
			changeStatusToStopped();
		}
	}
}
