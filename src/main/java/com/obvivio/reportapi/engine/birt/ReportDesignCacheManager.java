package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.TransientManager;
import com.obvivio.transientstore.TransientStoreException;
import com.ibm.icu.util.ULocale;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IRunnable;
import org.eclipse.birt.report.model.api.IResourceLocator;

//BIRT Report Design Cache
public class ReportDesignCacheManager {

	private static ReportDesignCacheManager instance = null;

	private static Logger logger = Logger
			.getLogger(ReportDesignCacheManager.class.getName());

	private int totalNumberOfEntries = 50;

	private int expiresInSeconds = 1800; // expires after 30 minutes

	private IVolumeManager volumeManager = null;

	private volatile long cacheHit1 = 0; // hit transient report design cache

	private volatile long cacheMiss1 = 0; // miss transient report design cache

	private volatile long cacheHit2 = 0; // hit persistent report design cache

	private volatile long cacheMiss2 = 0; // miss persistent report design cache

	private boolean needToCachePersistentDesign = true;

	/**
	 * Values are soft references, so the garbage collector can drop cached designs. Size is capped
	 * by totalNumberOfEntries in addReportDesignFile.
	 */
	private Map<String, SoftReference<TransientReportDesignFile>> reportDesignFileMap = new ConcurrentHashMap<String, SoftReference<TransientReportDesignFile>>(
			1000); // cache for persistent report design files

	private Pattern pattern = Pattern.compile("^.*?;[0-9]*?$");

	protected static final float DEFAULT_LOAD_FACTOR = 0.75f;

	protected static final int CONCURRENCY_LEVEL = 100;

	// cache for transient report design files
	private Map<String, TransientReportDesignFile> transientReportDesignFileMap = new ConcurrentHashMap<String, TransientReportDesignFile>(
			1000, DEFAULT_LOAD_FACTOR, CONCURRENCY_LEVEL);

	private ReportDesignCacheManager(int totalNumberOfEntries,
			int expiresInSeconds, IVolumeManager volumeManager,
			boolean needToCachePersistentDesign) {
		this.totalNumberOfEntries = totalNumberOfEntries;
		this.expiresInSeconds = expiresInSeconds;
		this.volumeManager = volumeManager;
		this.needToCachePersistentDesign = needToCachePersistentDesign;
	}

	/**
	 * Only the first call creates the instance; arguments passed on later calls are ignored.
	 */
	public static synchronized ReportDesignCacheManager initializeReportDesignFileManager(
			int totalNumberOfEntries, int expiresInSeconds,
			IVolumeManager volumeManager, boolean needToCachePersistentDesign) {
		if (instance == null) {
			instance = new ReportDesignCacheManager(totalNumberOfEntries,
					expiresInSeconds, volumeManager,
					needToCachePersistentDesign);
		}
		return instance;
	}

	/**
	 * Returns null until initializeReportDesignFileManager has run.
	 */
	public static ReportDesignCacheManager getInstance() {
		return instance;
	}

	/*
	 * Create and register TransientReportDesignFile Object.
	 * 
	 * @param key @param lastModifiedTIme @param runnable @param volumeName
	 * 
	 * @param resourceList @param persistent @param registerTransientItem
	 */
	public void createTransientReportDesignFile(String key,
			long lastModifiedTime, IRunnable runnable, String volumeName,
			ArrayList<ResourceFileMetaData> resourceList, boolean persistent,
			boolean registerTransientItem, BIRTReportType type,
			List<String> acl) throws TransientStoreException {

		TransientReportDesignFile transientReportDesignFile = new TransientReportDesignFile(
				key, lastModifiedTime, runnable, volumeName, resourceList,
				persistent, type, acl);

		if (registerTransientItem) {
			// TransientManager gets the adjusted key from getCachedDesignKey, while both local
			// maps use the raw key.
			TransientManager.getInstance().registerTransientItem(
					getCachedDesignKey(key), transientReportDesignFile);
		}

		// Every new entry expires after expiresInSeconds, whether or not it was registered with
		// TransientManager.
		transientReportDesignFile.expireIn(expiresInSeconds);

		// Persistent designs go into the bounded soft-reference map. Transient designs go into the
		// strong-reference map, which has no size limit here.
		if (persistent) {
			addReportDesignFile(key, transientReportDesignFile);
		} else {
			addTransientReportDesignFile(key, transientReportDesignFile);
		}
	}

	/*
	 * For Server side cache RPTTEMPLATE cache , add prefix "Design_" to file
	 * log path as cache key.
	 */
	private String getCachedDesignKey(String key) {
		String cachedDesignKey;

		// Only transient keys ending in the RPTTEMPLATE file type, compared in lower case, get the
		// "Design_" prefix. Every other key is returned unchanged.
		if (TransientManager.isTransientFile(key)) {
			if (key.toLowerCase().endsWith(FileType.RPTTEMPLATE.toString())) {
				cachedDesignKey = "Design_" + key;
			} else {
				cachedDesignKey = key;
			}
		} else {
			cachedDesignKey = key;
		}

		return cachedDesignKey;
	}

	/*
	 * Find the cache according to the key.
	 * 
	 * @param key
	 * 
	 * @return TransientReprotDesignFile
	 */
	private TransientReportDesignFile findTransientItem(String key) {

		TransientReportDesignFile transientReportDesignFile = null;
		// check if the key is a transient file
		if (TransientManager.isTransientFile(key)) {

			// Get the TransientReportDesignFile from the cache
			transientReportDesignFile = findInTransientCache(key);
		} else {
			transientReportDesignFile = findInPersistentCache(key);
		}
		return transientReportDesignFile;
	}

	/*
	 * Find in the persistent cache
	 * 
	 * @param key
	 * 
	 * @return TransientReportDesignFile if the key is found return the design
	 * file or null
	 */

	private TransientReportDesignFile findInPersistentCache(String key) {

		TransientReportDesignFile transientReportDesignFile = null;

		// The garbage collector may clear a soft reference under memory pressure. That lookup then
		// counts as a miss, although the key stays in the map.
		SoftReference<TransientReportDesignFile> softReportDesignReference = reportDesignFileMap
				.get(key);
		if (softReportDesignReference != null) {
			transientReportDesignFile = (softReportDesignReference.get());
		}
		if (transientReportDesignFile != null) {
			// The counters are volatile, but ++ is not atomic, so increments are done under the
			// instance lock.
			synchronized (this) {
				cacheHit2++;
			}
			logger.log(
					Level.FINE,
					"Cache Hit. Report design found in the cache. Key={0}\nCount Hit Count: {1}\nCache Size: {2}\nMax Cache Size: {3}",
					new Object[] { key, cacheHit2,
							reportDesignFileMap.size(),
							totalNumberOfEntries });
		} else {
			synchronized (this) {
				cacheMiss2++;
			}
			logger.log(
					Level.FINE,
					"Cache Miss. Report design not found in the cache. Key={0}\nCount Miss Count: {1}\nCache Size: {2}\nMax Cache Size: {3}",
					new Object[] { key, cacheMiss2,
							reportDesignFileMap.size(),
							totalNumberOfEntries });
		}
		// A summary is logged every 100th lookup, for example at the 100th and 200th.
		if ((cacheMiss2 + cacheHit2) % 100 == 0) {
			logger.log(
					Level.FINE,
					"Cache Type: Persistent\nCache Hit Count: {0}\nCount Miss Count: {1}\nCache Size: {2}\nMax Cache Size: {3}",
					new Object[] { cacheHit2, cacheMiss2,
							reportDesignFileMap.size(),
							totalNumberOfEntries });
		}
		return transientReportDesignFile;
	}

	/*
	 * Find in the transient cache
	 * 
	 * @param key
	 * 
	 * @return TransientReportDesignFile if the key is found return the design
	 * file or null
	 */

	private TransientReportDesignFile findInTransientCache(String key) {

		TransientReportDesignFile transientReportDesignFile = transientReportDesignFileMap
				.get(key);

		if (transientReportDesignFile != null) {
			synchronized (this) {
				cacheHit1++;
			}
			logger.log(
					Level.FINE,
					"Cache Hit. Transient report design found in the cache. Key={0}\nCount Hit Count: {1}\nCache Size: {2}",
					new Object[] { key, cacheHit1,
							transientReportDesignFileMap.size() });

			// A hit on the transient cache touches the entry; a persistent lookup never does.
			transientReportDesignFile.touch();

		} else {
			synchronized (this) {
				cacheMiss1++;
			}
			logger.log(
					Level.FINE,
					"Cache Miss. Transient report design not found in the cache. Key={0}\nCount Miss Count: {1}\nCache Size: {2}",
					new Object[] { key, cacheMiss1,
							transientReportDesignFileMap.size() });
		}

		if ((cacheMiss1 + cacheHit1) % 100 == 0) {
			logger.log(
					Level.FINE,
					"Cache Type: Transient\nCache Hit Count: {0}\nCount Miss Count: {1}\nCache Size: {2}",
					new Object[] { cacheHit1, cacheMiss1,
							transientReportDesignFileMap.size() });
		}
		return transientReportDesignFile;
	}

	/*
	 * Find the Design ACL
	 * 
	 * 
	 * @param key
	 * 
	 * @return List<String>
	 */
	public List<String> getTransienDesignACL(String key) {
		synchronized (transientReportDesignFileMap)
		{
			TransientReportDesignFile transientReportDesignFile = transientReportDesignFileMap
					.get(key);
			// Null means no entry, as distinct from an entry whose ACL is empty.
			if (transientReportDesignFile != null) {
				transientReportDesignFile.touch();
				return transientReportDesignFile.getACL();
			} else {
				return null;
			}
		}
	}

	/*
	 * Find the transient design
	 * 
	 * @param key
	 * 
	 * @return IRunnable
	 */
	public IRunnable findTransientReportDesign(String key) {
		TransientReportDesignFile transientReportDesignFile = transientReportDesignFileMap
				.get(key);
		IRunnable design = null;
		if (transientReportDesignFile != null) {
			transientReportDesignFile.touch();
			design = transientReportDesignFile.getReportDesignFile();
		}
		return design;
	}

	/*
	 * Add persistent report design file into cache
	 * 
	 * @param key @param transientReportDesignFile
	 */
	private void addReportDesignFile(String key,
			TransientReportDesignFile transientReportDesignFile) {
		synchronized (reportDesignFileMap) {
			// The limit only blocks new entries and never evicts. With 50 entries, a 51st key is
			// not cached, and a put for an existing key is skipped too. Keys whose soft reference
			// was cleared still count toward the size.
			if (reportDesignFileMap.size() < totalNumberOfEntries) {
				reportDesignFileMap.put(key,
						new SoftReference<TransientReportDesignFile>(
								transientReportDesignFile));
			} else {
				logger.fine("Total number of persistent design entries in BIRT Report Design Cache reached the limit");
			}
		}
	}

	/*
	 * Add the transient report design file into cache
	 * 
	 * @param key @param transientReportDesignFile
	 */
	private void addTransientReportDesignFile(String key,
			TransientReportDesignFile transientReportDesignFile) {
		transientReportDesignFileMap.put(key, transientReportDesignFile);
	}

	// removeReportDesign() and removeTransientReportDesign()
	// remove the specified entry from the Report Design
	// and Transient Report Design Map Caches.
	public void removeReportDesign(String key) {
		synchronized (reportDesignFileMap) {
			reportDesignFileMap.remove(key);
		}
	}

	public void removeTransientReportDesign(String key) {
		transientReportDesignFileMap.remove(key);
	}

	/*
	 * remove cache files from given volumes
	 * 
	 * @param volumeNames
	 */
	public void removeCacheFilesFromOfflineVolume(Set<String> volumeNames) {
		// in order to get latest copy of report design from offline volume,
		// expire the cached report design, if the report design is
		// from a volume in volumeNames
		// report design in cache for both persistent design(access from
		// SoftReference) and transient design(access from
		// TransientReportDesignFile cache)

		Map<String, SoftReference<TransientReportDesignFile>> persistentDesignCache = null;

		synchronized (reportDesignFileMap) {
			// The map is copied under the lock so the loop below does not hold it while calling
			// TransientManager.
			persistentDesignCache = new HashMap<String, SoftReference<TransientReportDesignFile>>(
					reportDesignFileMap);
		}

		for (String key : persistentDesignCache.keySet()) {
			TransientReportDesignFile item = persistentDesignCache.get(key)
					.get();
			// Entries whose soft reference was cleared give null and are skipped.
			if (item != null && volumeNames.contains(item.getVolumeName())) {
				ITransientItem titme = TransientManager.getInstance()
						.getTransientItem(key);
				// refresh this transient item
				if (titme != null) {
					// The item expires at once through TransientManager, looked up by the raw key.
					// It is not removed from either local map here.
					titme.expireIn(0);
				}
			}
		}

		// This loop iterates over a snapshot of the transient map.
		ConcurrentHashMap<String, TransientReportDesignFile> instancesCache = new ConcurrentHashMap<String, TransientReportDesignFile>(
				transientReportDesignFileMap);

		for (String key : instancesCache.keySet()) {
			TransientReportDesignFile item = instancesCache.get(key);
			if (item != null && volumeNames.contains(item.getVolumeName())) {
				ITransientItem titme = TransientManager.getInstance()
						.getTransientItem(key);
				// refresh this transient item
				if (titme != null) {
					titme.expireIn(0);
				}
			}
		}
	}

	public IRunnable getReportDesign(IReportDocumentOperationTask m_task,
			DocumentReference documentReference, String outputFormat)
			throws IOException, TransientStoreException, BirtException {
		IRunnable report = null;
		
        String archiveFile = m_task.getSessionInfo().getArchiveFileId();
        
        // Documents are cached by archive file id in the transient map, whatever isTransientFile
        // says about that id.
        TransientReportDesignFile reportDesignFile = findInTransientCache(archiveFile);
        
        // Here the type comes from the requested output format, not from the file.
        BIRTReportType type = BIRTReportType.getType(FileType
                .getFileType(outputFormat));
		
        if (reportDesignFile != null)
        {
        	report = reportDesignFile.getReportDesignFile();
        }
		else{
			
	        // content not found - open the report doc and get its runnable
	       
	        if (type == BIRTReportType.REPORT) {
	        	report = documentReference.getReportDocument(m_task).getReportRunnable();
			}
	        else if (type == BIRTReportType.DASHBOARD)
	        {
	        	report = documentReference.getDashboardDocument(m_task).getDashboardRunnable();
	        }
	        
	        if (type == BIRTReportType.DATAMART)
	        {
	        	report = documentReference.getDatamartDocument(m_task).getDatamartRunnable();
	        }
	              
	        List<String> userACL = UserACLCacheManager.getInstance().getUserACL(m_task
					.getUserName(), m_task.getVolumeName());
	        
	        // This entry has no volume and no resources, is not persistent and is not registered
	        // with TransientManager. It stays in transientReportDesignFileMap until
	        // removeTransientReportDesign is called.
	        this.createTransientReportDesignFile(archiveFile, System.currentTimeMillis(), report, null, null,
					false, false, type, userACL);
		}
		
		return report;
	}

	/**
	 * Get Birt IRunable from the repository given the path to the rptdesign
	 * file
	 * 
	 * @param task
	 * 
	 * @param file
	 *            - The file info for the rpt design
	 * @param forceReloadFlag
	 * @return IRunnable
	 * @throws FileNotFoundException
	 * @throws RepositoryException
	 * @throws JREMException
	 */
	public IRunnable getReportDesign(IReportDocumentOperationTask task,
			IInputRepositoryFile file, boolean forceReloadFlag)
			throws FileNotFoundException, RepositoryException, JREMException,
			BirtException {
		
		return  getReportDesign(BirtUtil.getBIRTEngine( task), task.getReportEngine(), task,file, task.getVolumeName(), forceReloadFlag);
		
	}

	/**
	 * Get Birt IRunable from the repository given the path to the rptdesign
	 * file
	 * 
	 * @param engine
	 *            - The Birt Report Engine
	 * 
	 * @param reportEngine
	 *            - The JREM wrapped Birt Report Engine
	 * 
	 * @param task
	 * 
	 * @param file
	 *            - The file info for the rpt design
	 * @param volumeName
	 * @return
	 * @throws FileNotFoundException
	 * @throws RepositoryException
	 * @throws JREMException
	 */
	private IRunnable getReportDesign(IActuateReportEngine engine,
			IReportEngine reportEngine, IReportDocumentOperationTask task,
			IInputRepositoryFile file, String volumeName, boolean forceReloadFlag)
			throws FileNotFoundException, RepositoryException, JREMException,
			BirtException {

		IRunnable runnable = null;
		TransientReportDesignFile transientReportDesignFile = null;
		Long birtCachekeyParameter = null;

		// in workgroup mode, include the last modification time of a
		// non-transient design in the cache key
		if (!task.getSessionInfo().isEnterprise()) {
			if (!TransientManager.isTransientFile(file.getLogicalPath())) {
				birtCachekeyParameter = file.getLastModificationTime()
						.getTimeInMillis();
			}
		}

		// Create a Key using file properties
		String key = JremUtil.constructKey(file.getObjectID(),
				file.getLogicalPath(), file.getVersion(),
				birtCachekeyParameter, volumeName);

		// lookup if this object is cached.
		if (needToCachePersistentDesign) {
			// When persistent caching is off, no lookup happens, and openRptDesign creates no
			// entry either, so every call opens the design.
			transientReportDesignFile = findTransientItem(key);
		}

		boolean forceDiscardCache = false;

		// A forced reload discards the cached design only if some resource path does not end in a
		// semicolon followed by digits. For example, "lib/a.rptlibrary;3" keeps the cache and
		// "lib/a.rptlibrary" discards it.
		if (transientReportDesignFile != null && forceReloadFlag) {
			ArrayList<ResourceFileMetaData> resourceFiles = transientReportDesignFile
					.getResourceList();
			if (resourceFiles != null) {
				for (ResourceFileMetaData resourceFileMetaData : resourceFiles) {
					if (!pattern.matcher(resourceFileMetaData.getLogicalpath())
							.matches())
					{
						forceDiscardCache = true;
						logger.log(
								Level.FINE,
								"The cached report design will be discarded, "
										+ "because it needs to use the latest libraries/resources! "
										+ "LogicalPath: {0}",
								new Object[] { file.getLogicalPath() });
						break;
					}
				}
			}

		}
		// In workgroup mode, discard the cached report design if the design
		// has been modified since it was cached
		if (transientReportDesignFile != null
				&& !task.getSessionInfo().isEnterprise()) {
			Calendar time = file.getLastModificationTime();
			if (time != null) {
				// Only a strictly newer repository time discards the entry; an equal time keeps
				// it.
				if (time.getTimeInMillis()
						- transientReportDesignFile.getLastModifiedTime() > 0) {
					forceDiscardCache = true;
					logger.log(
							Level.FINE,
							"The cached report design will be discarded, "
									+ "because the design has been modified in workgroup mode! "
									+ "LogicalPath: {0}",
							new Object[] { file.getLogicalPath() });
				}
			}
		}

		// check if the objectID and version id are in the cached documents
		if (transientReportDesignFile != null && !forceDiscardCache) {
			try {
				ArrayList<ResourceFileMetaData> resourceList = transientReportDesignFile
						.getResourceList();
				// Resource permissions are checked again on every cache hit. If the check throws
				// RepositoryException, the design is reopened from the repository instead of
				// reusing the cached runnable.
				if (resourceList != null && !resourceList.isEmpty()) {
					volumeManager.getFilesPermission(
							task.getSessionInfo(), resourceList);
				}
				// cache hit, return the runnable
				runnable = transientReportDesignFile.getReportDesignFile();
			} catch (RepositoryException e) {
				logger.info(e.getLocalizedMessage());
				// cache miss, get report design from repository, and create the
				// cache entry
				runnable = openRptDesign(engine, reportEngine,
						forceDiscardCache, task, file, volumeName, key);
			}

		} else {
			// cache miss, get report design from repository, and create the
			// cache entry
			runnable = openRptDesign(engine, reportEngine, forceDiscardCache,
					task, file, volumeName, key);
		}

		return runnable;
	}

	/**
	 * @param engine
	 * @param reportEngine
	 * @param task
	 * @param file
	 * @param volumeName
	 * @param key
	 * @return IRunnable
	 * @throws FileNotFoundException
	 * @throws RepositoryException
	 * @throws JREMException
	 * @throws BirtException
	 */
	private IRunnable openRptDesign(IActuateReportEngine engine,
			IReportEngine reportEngine, boolean forceDiscardCache,
			IReportDocumentOperationTask task, IInputRepositoryFile file,
			String volumeName, String key) throws FileNotFoundException,
			RepositoryException, JREMException, BirtException {
		IRunnable runnable = null;
		Map<String, Object> appContext = new HashMap<String, Object>();
		ArrayList<ResourceFileMetaData> staticResources = new ArrayList<ResourceFileMetaData>();
		ArrayList<ResourceFileMetaData> dynamicResources = new ArrayList<ResourceFileMetaData>();
		// The locator collects the resources the design loads into these two lists while the
		// design is opened.
		IResourceLocator locator = ((BIRTEngine) reportEngine)
				.createResourceLocator(staticResources, dynamicResources);
		appContext.put("resourceLocator", locator);
		// Semantic checks are turned off when the design is opened.
		appContext.put("semanticCheck", Boolean.FALSE);
		// The pre-requisite for internationalization is set the locate.
		appContext.put("locale", ULocale
				.forLocale(task.getLocale()));
		// if report designed with unknown version of BIRT, let it through
		appContext.put("supportedUnknownVersion",
				true);
		// pass in the current document task
		appContext.put("JREMTask", task);
		appContext.put(
				"org.eclipse.birt.report.model.core.Module.REFRESH_DATAMART",
				true);

		BIRTReportType type = BIRTReportType.getType(FileType
				.getFileType(file.getFileType()));

		String filepath = file.getPhysicalFilePath();
		// A null physical path fails before any stream is opened.
		if (null == filepath) {
			logger.log(Level.WARNING,
					"The physical path of report design file \"{0}\" is null.",
					file.getLogicalPath());
			throw new JREMBirtException(
					"Error.repository.design.nullPhysicalPath", file
							.getLogicalPath(), task.getLocale());
		} else {
			// The stream is closed in finally. A failure on close is ignored because the design
			// has already been read.
			FileInputStream in = new FileInputStream(filepath);
			try {
				// A type other than these three leaves runnable null.
				if (type == BIRTReportType.REPORT) {
					runnable = engine.openReportDesign(file.getLogicalPath(),
							in, appContext);
				}

				else if (type == BIRTReportType.DASHBOARD) {
					runnable = engine.openDashboardDesign(file.getLogicalPath(),
							in, appContext);
				}

				else if (type == BIRTReportType.DATAMART) {
					runnable = engine.openDatamartDesign(file.getLogicalPath(),
							in, appContext);
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// the design has been read
				}
			}
		}

		// The locator is told resources are read only after the design has been opened and its
		// stream closed. The staticResources and dynamicResources lists it filled are what the
		// caching decision below reads.
		if (locator instanceof ResourceLocator) {
			((ResourceLocator) locator).setResourcesRead();
		} else if (locator instanceof DynamicResourceLocator) {
			((DynamicResourceLocator) locator).setResourcesRead();
		}
		long lastModificationTime;
		// A design is cached only when it loaded no dynamic resources. A design reopened because
		// its cached copy was discarded is not cached again here.
		if (dynamicResources.size() <= 0 && !forceDiscardCache) {
			// designs which reference dynamic resources are not cached
			if (file.getLastModificationTime() != null) {
				lastModificationTime = file.getLastModificationTime()
						.getTimeInMillis();
			} else {
				// Without a repository time the current time is stored, so the workgroup staleness
				// check compares against the moment of caching.
				lastModificationTime = System.currentTimeMillis();
			}

			if (needToCachePersistentDesign) {
				boolean persistent = true;
				// Transient repository files are cached in the transient map, all others in the
				// persistent map. In both cases the entry is registered with TransientManager.
				if (file.isTransient()) {
					persistent = false;
				}
				// Create a cached entry for the design file
				createTransientReportDesignFile(key, lastModificationTime,
						runnable, volumeName, staticResources, persistent,
						true, type, file.getUserACL());
			}
		}

		return runnable;
	}
}
