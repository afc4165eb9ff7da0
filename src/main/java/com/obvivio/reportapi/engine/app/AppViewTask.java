/*
 * Base class for tasks that read an app document produced by an earlier run. Subclasses set the
 * app, design, screen and device names, the input file and the output stream. In doTask they call
 * loadEngine, loadRunnable and loadDocument in that order and release in reverse. For data
 * extraction, setupDatamartRepository puts a TempDatamartRepository into an engine task's app
 * context. That repository opens datamart designs and storage archives on demand, caches them for
 * one execution, and closes them all together in close. The engine, runnable, document and archive
 * fields hold state for one execution and are nulled on release.
 */
package com.obvivio.reportapi.engine.app;

import com.obvivio.birt.report.engine.api.DatamartInfo;
import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDatamartRepository;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.common.util.FileType;
import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppEngine;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.Task;
import com.obvivio.reportapi.engine.birt.BIRTEngine;
import com.obvivio.reportapi.engine.birt.BirtUtil;
import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.ibm.icu.util.ULocale;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.model.api.ModuleOption;

/**
 * Base class for tasks operating on an app document which has run
 */
public abstract class AppViewTask extends Task
{
	protected String appName;
	
	protected String designName;
	
	protected String screenName;

	protected String deviceName;

	protected IAppEngine appEngine;

	protected IAppRunnable runnable;

	protected IAppDocument document;

	protected ArchiveFile archive;

	/**
	 * inputFile must be set before loadDocument, which opens the archive at its physical path.
	 */
	protected IInputRepositoryFile inputFile;

	protected OutputStream output;
	
	/**
	 * The repository is non-null only between setupDatamartRepository and
	 * releaseDatamartRepository.
	 */
	protected TempDatamartRepository datamartRepository;
	
	public AppViewTask(IReportEngine re, int taskType)
	{
		super(re, taskType);
	}
	
	/**
	 * 
	 * @param appName
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	/**
	 * 
	 * @param designName
	 */
	public void setDesignName(String designName)
	{
		this.designName = designName;
	}
	
	/**
	 * 
	 * @param screenName
	 */
	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}

	/**
	 * @param deviceName
	 */
	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	/**
	 * @param file
	 */
	public void setInputFile(IInputRepositoryFile file)
	{
		this.inputFile = file;
	}

	public void setOutputStream(OutputStream stream)
	{
		this.output = stream;
	}

	/**
	 * Get app engine
	 * 
	 * @throws Exception
	 */
	protected void loadEngine() throws Exception
	{
		// The cast assumes the extension registered under this id implements IAppEngine, and
		// loadRunnable and loadDocument both depend on the field set here.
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
		// This needs appEngine from loadEngine. appName may name a .scrdesign file or a folder;
		// RepositoryProject.createProject decides the project root.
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
		String path = inputFile.getPhysicalFilePath();
		// Mode "rw+" opens the existing archive written by a run, for reading and writing, where
		// AppRunTask uses "rw" to create one.
		archive = new ArchiveFile(path, "rw+");
		document = appEngine.openDocument(archive);
	}

	/**
	 * Release document
	 */
	protected void releaseDocument()
	{
		// The document is closed before its archive, then both are nulled. A repeated release does
		// nothing, and a release after a failed openDocument still closes the archive.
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
				e.printStackTrace();
			}
		}
		archive = null;
	}

	/**
	 * Setup datamart repository, for storage and design loading
	 * 
	 * @param task
	 */
	protected void setupDatamartRepository(IEngineTask task)
	{
		// The app context is prepared from this task. The repository is stored under the fully
		// qualified IDatamartRepository interface name as its key.
		Map ctx = BirtUtil.prepareAppContext(this);

		datamartRepository = new TempDatamartRepository(this);
		ctx.put("com.obvivio.birt.report.engine.api.IDatamartRepository", datamartRepository);

		task.setAppContext(ctx);
	}

	/**
	 * Release datamart repository
	 */
	protected void releaseDatamartRepository()
	{
		// Closing the repository releases every cached datamart storage and archive, and nulling
		// the field makes a second call do nothing.
		if (datamartRepository != null)
		{
			datamartRepository.close();
		}
		datamartRepository = null;
	}

	/**
	 * Per-task repository given to the engine. Designs and storages are opened lazily from files
	 * resolved against the app name, cached for one task execution, and closed together in close,
	 * not in releaseDatamartStorage.
	 */
	private static class TempDatamartRepository implements IDatamartRepository
	{
		private static Logger logger = Logger
				.getLogger(TempDatamartRepository.class.getName());

		// parent task
		private AppViewTask task;

		// map: design name -> runnable
		private Map<String, IDatamartRunnable> datamartRunnables = new HashMap<String, IDatamartRunnable>();

		/**
		 * Holds one open storage together with the archive it reads and the version reported by
		 * the volume manager's metadata.
		 */
		private static class DatamartCache
		{
			ArchiveFile archive;

			int version;

			IDatamartStorage storage;
		}

		// map: archive name / select mode / version -> storage
		private Map<String, DatamartCache> datamartStorages = new HashMap<String, DatamartCache>();

		public TempDatamartRepository(AppViewTask task)
		{
			this.task = task;
		}

		/**
		 * Close retrieved designs and storages
		 */
		protected void close()
		{
			// Runnables are only dropped from the map. Each storage is closed before its archive,
			// and archive close failures are ignored so every remaining entry still gets closed.
			this.datamartRunnables.clear();

			for (DatamartCache c : this.datamartStorages.values())
			{
				c.storage.close();
				try
				{
					c.archive.close();
				}
				catch (IOException e)
				{
				}
			}
			this.datamartStorages.clear();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.obvivio.birt.report.engine.api.IDatamartRepository#getDatamartDesign(java.lang.String)
		 */
		public IDatamartRunnable getDatamartDesign(String fileName)
				throws BirtException
		{
			// Designs are cached by the bare file name, so repeated lookups during one extraction
			// reuse one opened design. The name is resolved against appName with the data design
			// extension added, and any failure is rethrown as a BirtException carrying fileName.
			IDatamartRunnable runnable = this.datamartRunnables.get(fileName);
			if (runnable == null)
			{
				try
				{
					String file = JremUtil.resolvePath(this.task.appName,
							fileName + "." + FileType.DATADESIGN);
					ResourceFileMetaData ofile = this.task.getReportEngine().getVolumeManager()
							.getPhysicalPath(this.task.sessionInfo, file);
					runnable = this.openDatamartRunnable(file, ofile
							.getAbsolutePath());
					this.datamartRunnables.put(fileName, runnable);
				}
				catch (Exception e)
				{
					throw new BirtException(" failed to open datamart runnable",
							new Object[]
							{ fileName }, e);
				}
			}

			return runnable;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.obvivio.birt.report.engine.api.IDatamartRepository#getDatamartStorage(java.lang.String, java.lang.String, int)
		 */
		public DatamartInfo getDatamartStorage(String fileName,
				String selectMode, int specifyVersion) throws BirtException
		{
			// For example, fileName "sales", selectMode "specificVersion" and specifyVersion 3
			// give the key "sales/specificVersion/3". The same file with another mode or version
			// gets its own cache entry and its own open archive.
			String key = fileName + "/" + selectMode + "/" + specifyVersion;
			DatamartCache cache = this.datamartStorages.get(key);

			if (cache == null)
			{
				boolean definiteVersion = false;
				// Only the specificVersion mode, compared case-insensitively, adds ";" and the
				// version to the repository path, such as ";3". Every other mode asks for the
				// plain path, and specifyVersion then affects only the cache key.
				if (selectMode.equalsIgnoreCase("specificVersion"))
					definiteVersion = true;

				try
				{
					String filePath = JremUtil.resolvePath(this.task.appName,
							fileName + "." + FileType.DATA);

					if (definiteVersion)
						filePath += ";"
								+ specifyVersion;

					ResourceFileMetaData metaData = this.task
							.getReportEngine().getVolumeManager()
							.getPhysicalPath(this.task.sessionInfo, filePath);
					String path = metaData.getAbsolutePath();

					// The archive is opened read-only, named by the repository path and located at
					// the physical path.
					ArchiveFile archive = new ArchiveFile(filePath, path, "r");
					try
					{
						IDatamartStorage storage = this.openDatamartStorage(archive);

						cache = new DatamartCache();
						cache.archive = archive;
						cache.storage = storage;
						// The version comes from the volume manager's metadata and is narrowed to
						// int by the cast.
						cache.version = (int)metaData.getVersion();
						this.datamartStorages.put(key, cache);
					}
					catch (Exception e)
					{
						// If the storage cannot be opened, the archive is closed here, because it
						// is not yet cached and close() would never reach it. The exception is
						// then rethrown and wrapped below.
						try
						{
							archive.close();
						}
						catch (IOException e2)
						{
						}
						
						throw e;
					}
				}
				catch (Exception e)
				{
					throw new BirtException(
							"failed to open datamart storage {0}, {1}, {2}",
							new Object[]
							{ fileName, selectMode, specifyVersion }, e);
				}
			}

			// Each call returns a new DatamartInfo around the same cached storage, so callers
			// share one storage per key.
			return new DatamartInfo(cache.storage, false, cache.version);
		}
		
		/**
		 * Storages are closed together in close(), nothing to do here
		 */
		public void releaseDatamartStorage(IDatamartStorage dataStorage) throws BirtException
		{
		}


		/**
		 * Open datamart design
		 * 
		 * @param name
		 * @param filePath
		 * @return
		 * @throws FileNotFoundException
		 * @throws BirtException
		 */
		protected IDatamartRunnable openDatamartRunnable(String name,
				String filePath) throws FileNotFoundException, BirtException
		{
			HashMap options = new HashMap();

			List folders = new ArrayList();
			List files = new ArrayList();
			// Both helpers cast the task's report engine to BIRTEngine. With any other engine
			// class the ClassCastException is wrapped in a BirtException by getDatamartDesign or
			// getDatamartStorage.
			BIRTEngine engine = (BIRTEngine) this.task.getReportEngine();
			IActuateReportEngine reportEngine = engine.getReportEngine();
			options.put("resourceLocator", engine
					.createResourceLocator(folders, files));
			options.put("semanticCheck", Boolean.FALSE);
			options.put("locale", ULocale
					.forLocale(this.task.getLocale()));
			options.put("JREMTask", this.task);

			return reportEngine.openDatamartDesign(name, new FileInputStream(
					filePath), options);
		}

		/**
		 * Open datamart storage
		 * 
		 * @param archive
		 * @return
		 * @throws RepositoryFileException
		 * @throws IOException
		 * @throws BirtException
		 */
		protected IDatamartStorage openDatamartStorage(ArchiveFile archive)
				throws RepositoryFileException, IOException, BirtException
		{
			BIRTEngine engine = (BIRTEngine) this.task.getReportEngine();
			return engine.getReportEngine().openDatamartStorage(archive);
		}
	}
}
