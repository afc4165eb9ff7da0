/*
 * Runs an app and writes the resulting document into a new archive at the output file. It extends
 * Task directly and keeps its own engine, runnable, archive and document fields, with load and
 * release methods that mirror AppViewTask's. setAppName and setOutputFile must be called before
 * doTask. loadEngine must come before loadRunnable and loadDocument, since both use appEngine. The
 * finally block releases the document, runnable and engine in reverse order.
 */
package com.obvivio.reportapi.engine.app;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppEngine;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.reportapi.engine.IAppRunTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.Task;
import com.obvivio.reportapi.engine.birt.BirtUtil;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;

import java.io.IOException;
import java.util.logging.Level;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.model.api.ModuleOption;

/**
 * Runs an application and writes the created document to the output file
 */
public class AppRunTask extends Task implements IAppRunTask
{
	protected String appName;

	protected IOutputRepositoryFile outputFile;

	protected IAppEngine appEngine;

	protected IAppRunnable runnable;

	protected IArchiveFile archive;

	protected IAppDocument document;

	/**
	 * The constructor.
	 * 
	 * @param re
	 *            report engine.
	 */
	public AppRunTask(IReportEngine re)
	{
		super(re, 23);
	}

	/*
	 * (non-JDoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IAppRunTask#setAppName(java.lang.String)
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/*
	 * (non-JDoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IAppRunTask#setOutputFile(com.obvivio.repository.file.IOutputRepositoryFile)
	 */
	public void setOutputFile(IOutputRepositoryFile file)
	{
		this.outputFile = file;
	}

	/**
	 * execute the task.
	 */
	public void doTask() throws JREMException
	{
		// outputFile is dereferenced here for logging, before the try block, so a missing output
		// file throws NullPointerException without being wrapped.
		logger.log(
				Level.INFO,
				"Start BIRT AppRunTask execution.\n"
						+ "TaskID: {0}, Volume: {1}, AppName: {2}, Output: {3} ",
				new Object[]
				{
						new Integer(taskID), 
						getVolumeName(),
						this.appName, 
						outputFile.getLogicalPath()
				});

		try
		{
			this.loadEngine();
			this.loadRunnable();
			this.loadDocument();

			com.obvivio.infoapp.engine.api.IAppRunTask task = appEngine.createRunTask();
			try
			{
				task.setDocument(document);
				task.setRunnable(runnable);

				task.run();
			}
			finally
			{
				task.close();
			}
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
			logger.log(Level.INFO, "End BIRT AppRenderTask.");
		}
	}

	/*
	 * (non-JDoc)
	 * 
	 * @see com.obvivio.reportapi.engine.Task#dumpTask()
	 */
	public String dumpTask()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("appRunTask");
		return sb.toString();
	}

	/**
	 * Get app engine
	 * 
	 * @throws Exception
	 */
	protected void loadEngine() throws Exception
	{
		// The cast assumes the extension registered under this id implements IAppEngine, and
		// loadRunnable and loadDocument rely on the field set here.
		appEngine = (IAppEngine) BirtUtil.getBIRTEngine(this).getExtension(
				"com.obvivio.infoapp.engine");
	}

	/**
	 * Release engine
	 */
	protected void releaseEngine()
	{
		appEngine = null;
	}

	/**
	 * Load runnable for the specified application file
	 * 
	 * @throws AppException
	 */
	protected void loadRunnable() throws AppException
	{
		ModuleOption options = new ModuleOption();
		// The app name becomes a RepositoryProject: a .scrdesign path yields a project holding
		// that single document, and any other path is treated as a folder.
		runnable = appEngine.openRunnable(RepositoryProject.createProject(
				this.reportEngine, this.sessionInfo, appName), options);
	}

	/**
	 * Release runnable
	 */
	protected void releaseRunnable()
	{
		runnable = null;
	}

	/**
	 * Load document from file
	 * 
	 * @throws IOException
	 * @throws AppException
	 * @throws RepositoryFileException
	 */
	protected void loadDocument() throws IOException, AppException,
			RepositoryFileException
	{
		String path = outputFile.getPhysicalFilePath();
		String logical = outputFile.getLogicalPath();
		// Mode "rw" creates a new archive at the physical path, while the engine document is
		// created with the logical repository path as its name.
		archive = new ArchiveFile(path, "rw");
		document = appEngine.createDocument(logical, archive);
	}

	/**
	 * Release document
	 */
	protected void releaseDocument()
	{
		// The document is closed before the archive it writes to. Both fields are nulled, so a
		// second release does nothing. A failed archive close is only logged, so it cannot replace
		// an exception already thrown by doTask.
		if (document != null)
			document.close();
		document = null;

		if (archive != null)
		{
			try
			{
				archive.close();
			}
			catch (IOException e)
			{
				logger.log(Level.WARNING, "failed to close archive file", e);
			}
		}
		archive = null;
	}

}
