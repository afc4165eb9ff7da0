/*
 * Creates, caches, reuses and releases report documents for the report engine through one shared
 * manager that is built once by initializeReportDocumentManager. Each document is a ReportDocument
 * wrapped in a DocumentReference whose reference count guards its reuse. The reference is stored
 * in a ReportDocumentCache under its key. A document is transient when the transient store holds
 * an item under its key and persistent otherwise. Per-category slot counters (transient,
 * persistent, datamart) choose an in-memory archive while slots remain and a disk archive after
 * that; closeDocument frees a slot. A transient document opened from a persistent parent is
 * recorded in transientPersistentMap, so an evicted transient document can be rebuilt with its
 * parent.
 */
package com.obvivio.reportapi.engine.birt.document;

import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.engine.IJREMContext;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.BIRTReportType;
import com.obvivio.reportapi.engine.birt.DashboardGenerationManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.transientstore.ITransientFile;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.ITransientItemEventHandler;
import com.obvivio.transientstore.TransientManager;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;

/**
 * getInstance returns null until initializeReportDocumentManager has run, and again after
 * shutdown.
 */
public class ReportDocumentManager {
	private static ReportDocumentManager instance = null;
	private static Logger logger = Logger.getLogger(ReportDocumentManager.class.getName());
	
	private final int transientCacheSizeInBytes;
	private final int persistentCacheSizeInBytes;
	private final int datamartCacheSizeInBytes;
	private final int transientCacheLimit;
	private final int persistentCacheLimit;
	private final int datamartCacheLimit;
	private int transientItemExpiresInSeconds = 15*60;
	private int transientArchiveExpiresInSeconds = 60*60;
	private int persistentArchiveExpiresInSeconds = 120*60;
	/**
	 * The static flags are overwritten by every constructor call; the static accessors below read
	 * them.
	 */
	private static boolean checkModification = true;
	private static boolean bFlush = false;
	private boolean pageCountCacheEnabled = false;
	private boolean reportDocumentCacheEnabled = false;
	private boolean archiveAutoCloseEnabled = false;	
	/**
	 * Every DocumentReference built here is registered with this queue, and the same queue is
	 * handed to the thread started in the constructor.
	 */
	private ReferenceQueue<Object> documentRefQueue = new ReferenceQueue<Object>();
	private DocumentRefQueueThread documentRefQueueThread = null;
	public static final int ARCHIVE_FILE_TYPE_DISK = 1;				// use disk file archive file
	public static final int ARCHIVE_FILE_TYPE_MEMORY = 2;				// use memory file archive file
	/**
	 * Hit and miss counters are incremented only inside synchronized(this).
	 */
	private Long reportDocumentHit = 0L;
	private Long reportDocumentMiss = 0L;
	/**
	 * Maps a transient document key to the persistent parent it was opened from.
	 * recreateRepDocForTransientItem uses it to rebuild the parent together with the child.
	 */
	private Map<String,ParentReportDocument> transientPersistentMap = null;
	private CacheSetting transientCache = null;
	private CacheSetting persistentCache = null;
	private CacheSetting datamartCache = null;
	protected ReportDocumentCache reportDocumentCache = null;
	
	private ReportDocumentManager(int transientCacheSize, int persistentCacheSize, int datamartCacheSize,
			int transientCacheLimit, int persistentCacheLimit, int datamartCacheLimit,
			int transientArchiveExpiresInSeconds, int persistentArchiveExpiresInSeconds,
			int transientItemExpiresInSeconds, boolean bFlush, boolean checkModification, 
			boolean pageCountCacheEnabled, boolean reportDocumentCacheEnabled, boolean archiveAutoCloseEnabled) {
		// Sizes arrive in kilobytes. For example, 2048 becomes 2097152 bytes; an input above
		// 2097151 overflows int.
		this.transientCacheSizeInBytes = transientCacheSize * 1024;
		this.persistentCacheSizeInBytes = persistentCacheSize * 1024;
		this.datamartCacheSizeInBytes = datamartCacheSize * 1024;
		this.transientCacheLimit = transientCacheLimit;
		this.persistentCacheLimit = persistentCacheLimit;
		this.datamartCacheLimit = datamartCacheLimit;
		this.transientItemExpiresInSeconds = transientItemExpiresInSeconds;
		ReportDocumentManager.bFlush = bFlush;
		ReportDocumentManager.checkModification = checkModification;
		
		this.transientArchiveExpiresInSeconds = transientArchiveExpiresInSeconds;
		logger.config("Transient Archive file cache timeout is " + this.transientArchiveExpiresInSeconds + " seconds");
		
		// When this system property is "true", the configured persistent timeout is replaced by
		// -1.
		if("true".equalsIgnoreCase(System.getProperty("ACTUATE_DESIGNER_PRO"))) {
			this.persistentArchiveExpiresInSeconds = -1;
		} else {
			this.persistentArchiveExpiresInSeconds = persistentArchiveExpiresInSeconds;
		}
		logger.config("Persistent Archive file cache timeout is " + this.persistentArchiveExpiresInSeconds + " seconds");
		this.pageCountCacheEnabled = pageCountCacheEnabled;
		logger.config("Page count cache enabled : " + this.pageCountCacheEnabled);
		this.reportDocumentCacheEnabled = reportDocumentCacheEnabled;
		logger.config("Report document cache enabled : " + this.reportDocumentCacheEnabled);
		this.archiveAutoCloseEnabled = archiveAutoCloseEnabled; 
		logger.config("Archive automatically close enabled : " + this.archiveAutoCloseEnabled);
		
		reportDocumentCache = new ReportDocumentCache("ReportDocumentCache");
		documentRefQueueThread = new DocumentRefQueueThread(documentRefQueue);
		documentRefQueueThread.start();
		
		transientPersistentMap = new ConcurrentHashMap<String, ParentReportDocument>();
		
		// Each category starts with zero used slots, and its limit caps how many in-memory
		// archives can be open at once.
		transientCache = new CacheSetting(this.transientCacheSizeInBytes, this.transientCacheLimit, 0); 
		persistentCache = new CacheSetting(this.persistentCacheSizeInBytes, this.persistentCacheLimit, 0);
		datamartCache = new CacheSetting(this.datamartCacheSizeInBytes, this.datamartCacheLimit, 0);
	}

	/**
	 * Only the first call builds the manager; later calls ignore their arguments and return the
	 * existing instance.
	 */
	public static synchronized ReportDocumentManager initializeReportDocumentManager(
			int transientCacheSize, int persistentCacheSize, int datamartCacheSize,
			int transientCacheLimit, int persistentCacheLimit, int datamartCacheLimit,
			int transientArchiveExpiresInSeconds, int persistentArchiveExpiresInSeconds,
			int transientItemExpiresInSeconds, boolean bFlush, boolean checkModification,
			boolean pageCountCacheEnabled, boolean reportDocumentCacheEnabled,
			boolean archiveAutoCloseEnabled) {
		if (instance == null) {
			instance = new ReportDocumentManager(transientCacheSize, persistentCacheSize, datamartCacheSize,
					transientCacheLimit, persistentCacheLimit, datamartCacheLimit,
					transientArchiveExpiresInSeconds, persistentArchiveExpiresInSeconds,
					transientItemExpiresInSeconds, bFlush, checkModification,
					pageCountCacheEnabled, reportDocumentCacheEnabled, archiveAutoCloseEnabled);
		}
		return instance;
	}
	
	public static ReportDocumentManager getInstance() {
		return instance;
	}
	
	public static boolean needFlushTransientArchiveFile() {
		return bFlush;
	}
	
	public static boolean checkModification() {
		return checkModification;
	}
	
	public void incrementIReportDocumentHitCount() {
		synchronized (this) {
			reportDocumentHit++;
		}
		// Logs both counts each time hits plus misses reaches a multiple of 1000, for example 600
		// hits and 400 misses.
		if (((reportDocumentHit + reportDocumentMiss) % 1000) == 0) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("IReportDocument Cache Hit Count: " + 
						reportDocumentHit + "\r\n" + "IReportDocument Cache Miss Count: " +
						reportDocumentMiss + "\r\n");
			}
		}
	}
	
	public void incrementIReportDocumentMissCount() {
		synchronized (this) {
			reportDocumentMiss++;
		}
		if (((reportDocumentHit + reportDocumentMiss) % 1000) == 0) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("IReportDocument Cache Hit Count: " + 
						reportDocumentHit + "\r\n" + "IReportDocument Cache Miss Count: " +
						reportDocumentMiss + "\r\n");
			}
		}		
	}
	
	/**
	 * Builds a new document and its reference, then tries to add it to the cache. If a live
	 * reference already holds the key, the new one is discarded and the cached reference is
	 * returned instead. When incraseReferenceCount is true, the returned reference has already
	 * been counted for the caller.
	 */
	private DocumentReference createReportDocument(String key, String logicalPath, 
			String physicalFilePath, String mode, ReportDocument parentReportDocumentObj, 
			String volumeName, boolean incraseReferenceCount, String fileType) throws IOException, RepositoryException {
		ReportDocument repDoc = null;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("number of transient cache is:" + transientCache.getusedCount() 
					+ "\nnumber of persistent cache is:" + persistentCache.getusedCount()
					+ "\nnumber of datamart cache is:" + datamartCache.getusedCount());
		}
		DocumentReference docReference = null;
		int expirationTime = 0;
		int CacheSize = 0;
		
		// The presence of a transient item decides which slot pool is used, and later which
		// expiration rules apply.
		ITransientItem transientDoc = TransientManager.getInstance().getTransientItem(key);
		
		int archiveFileType = ReportDocumentManager.ARCHIVE_FILE_TYPE_MEMORY;
		BIRTReportType type = BIRTReportType.getType(FileType.getFileType(fileType));
		
		// getSize reserves a slot as a side effect. For example, with a limit of 2 and 2 slots
		// used it returns 0. A zero result, or a configured size of 0, forces a disk archive.
		if(type == BIRTReportType.DATAMART) {
			CacheSize = datamartCache.getSize();
		}
		else {
			if (transientDoc == null) {
				CacheSize = persistentCache.getSize();
			} else {
				CacheSize = transientCache.getSize();
			}
		}
		if(CacheSize == 0) {
			archiveFileType = ReportDocumentManager.ARCHIVE_FILE_TYPE_DISK;
		}
		
			
		// The transient archive timeout is passed for both transient and persistent documents.
		repDoc = new ReportDocument(key, logicalPath, physicalFilePath, mode, 
				CacheSize, transientArchiveExpiresInSeconds, parentReportDocumentObj, volumeName, 
				archiveFileType ,type);
		
		docReference = new DocumentReference(repDoc, this.documentRefQueue);
		
		if (incraseReferenceCount) {
			docReference.addRef();
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Created Archive File/View for ReportDocument having key :" + key);
		}
		
		// A child records its parent in the map, takes one extra reference on the cached parent,
		// and takes over the parent's cache expiration. A parent that is missing from the cache or
		// already enqueued leaves expirationTime at 0.
		if (parentReportDocumentObj != null) {
			
			// Put the relationship of transient report and persistent report document into the map
			// before addReportDocumentToCache.
			String parentKey = parentReportDocumentObj.getKey();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Parent ReportDocument key " + parentKey);
			}			
			transientPersistentMap.put(key, new ParentReportDocument(parentKey, 
					parentReportDocumentObj.getLogicalPath(), parentReportDocumentObj.getPhysicalFilePath(),
					parentReportDocumentObj.getMode(), fileType));
			DocumentCacheItem parentCacheItem = (DocumentCacheItem) reportDocumentCache.get(parentKey);
			DocumentReference parentDocumentRef = null;
			if (parentCacheItem != null) {
				parentDocumentRef = parentCacheItem.getValue();
				if (parentDocumentRef != null && !parentDocumentRef.isEnqueued()) {
					expirationTime = parentCacheItem.getExpirationTime();
					parentDocumentRef.addRef();
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("Added reference count for parent ReportDocument having key " + 
								parentReportDocumentObj.getKey());
					}
				}
			}
		}

		DocumentCacheItem docCacheItem = null;
		
		// A transient item whose expiration is -1 is only touched; otherwise its lifetime is reset
		// to transientItemExpiresInSeconds. A lifetime of 0 also turns off saving the document.
		if (transientDoc != null) {
			// Transient Document
			if (transientDoc.getExpirationTime() == -1) {
				transientDoc.touch();
			} else {
				transientDoc.expireIn(transientItemExpiresInSeconds);	
			}
			if (transientItemExpiresInSeconds == 0) {
				repDoc.setNeedSave(false);
			}

			
			transientDoc.setEventHandler(new TransientReportDocumentEventHandler(repDoc));
			// A child's cache lifetime is capped at its parent's. For example, 3600 against a
			// parent at 1800 gives 1800, and an uncached parent gives 0.
			int docExpirationTime = transientArchiveExpiresInSeconds;
			
			if (repDoc.getParentReportDocument() != null) {
				if (docExpirationTime > expirationTime) {
					docExpirationTime = expirationTime;
				}
			}
			docCacheItem = new DocumentCacheItem(key,docReference, docExpirationTime);
		} else {
			repDoc.setIsTransient(false);
			docCacheItem = new DocumentCacheItem(key, docReference, persistentArchiveExpiresInSeconds);
		}
		
		//delete the cache if we are writing to the persistent report document
		if (mode != null && mode.indexOf("w") != -1 && !repDoc.isTransient()) {
			String oldDocKey = docCacheItem.getKey();
			if (oldDocKey != null) {
				DocumentCacheItem oldeCacheItem = (DocumentCacheItem) reportDocumentCache.get(oldDocKey);
				if (oldeCacheItem != null) {
					removeReportDocumentFromCache(oldDocKey);
				}
			}			
		}
		
		// Add ReportDocument to the cache
		DocumentReference newDocReference = addReportDocumentToCache(docCacheItem, archiveFileType);
		
		// A non-null result means the key was already cached. If that reference accepts addRef,
		// the new item and reference are cleaned up, and the cached reference's archive is checked
		// and reloaded before it is returned.
		if (newDocReference != null) {
			if (newDocReference.addRef()) {

				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Clean the recently created Document Reference and ReportDocument having key " + 
							repDoc.getKey());
				}
				docCacheItem.cleanUp();
				docCacheItem = null;
				docReference.clear();
				docReference.removeRef(-1);
				docReference = newDocReference;
				if(docReference.reportDocument != null){
					docReference.reportDocument.checkAndReloadArchiveFile(null);
				}
			} else {
		 		/* if there exists a DocumentRef, but has already been de-allocated
		 		 * (or deallocating) the object of the documentRef
		 		 */
				removeReportDocumentFromCache(docCacheItem.getKey());
				newDocReference = addReportDocumentToCache (docCacheItem, archiveFileType);
				docReference = docCacheItem.getValue();
			}
		}
		
		return docReference;
	}
	
	/**
	 * Counts open in-memory archives for one category. getSize takes a slot when one is free, and
	 * decreaseCount, called from closeDocument, gives it back.
	 */
	private static class CacheSetting
	{
		private int size;
		private int limit;
		private int usedCount;
		
		CacheSetting(int size,int limit, int usedCount) {
			this.size = size;
			this.limit = limit;
			this.usedCount = usedCount;
		}
		
		private void increaseCount() {
			usedCount++;
		}
		
		synchronized void decreaseCount() {
			usedCount--;
		}
		
		/**
		 * A limit of 0 or less is always exceeded, so that category always uses disk archives.
		 */
		private boolean exceedLimit() {
			return usedCount >= limit;
		}
	
		private int getusedCount() {
			return usedCount;
		}

		synchronized int getSize() {
			if(!exceedLimit()) {
				increaseCount();
				return size;
			}
			else {
				return 0;
			}
		}

	}
	
	/**
	 * Drops one reference from the cached document under key, undoing the addRef a child took on
	 * its parent. An absent key does nothing.
	 */
	public void removeParentReferenceCount(String key) {
		DocumentCacheItem docCacheItem = null;
		DocumentReference docReference = null;
		
		docCacheItem = (DocumentCacheItem) reportDocumentCache.getQuiet(key);
		if (docCacheItem != null) {
			docReference = docCacheItem.getValue();
			if (docReference != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Removed reference count for parent ReportDocument having key " + key);
				}
				docReference.removeRef(-1);
			}
		}		
	}
	
	public void removeEntryFromTransientPersistentMap(String key) {
		transientPersistentMap.remove(key);
	}
	
	/**
	 * Uses getQuiet instead of get.
	 */
	private DocumentReference getReportDocumentQueit(String pKey) {
		DocumentCacheItem docCacheItem = null;
		DocumentReference docReference = null;
		
		docCacheItem = (DocumentCacheItem) reportDocumentCache.getQuiet(pKey);
		if (docCacheItem != null) {
			docReference = docCacheItem.getValue();
		}
		return docReference;
	}
	
	/**
	 * On a hit whose reference accepts addRef and is not enqueued, the document is touched and
	 * reloaded; when a parent exists, the parent is reloaded instead, and the child's archive is
	 * reloaded only if the parent's archive was closed. A persistent entry that is being released
	 * returns null. A miss, or a transient entry that is being released, goes to recreation, which
	 * returns null when the key has no transient file.
	 */
	public DocumentReference findReportDocumentInCache(String key, int taskType) throws IOException, RepositoryException {
		
		DocumentCacheItem docCacheItem = null;
		DocumentReference docReference = null;

		docCacheItem = (DocumentCacheItem) reportDocumentCache.get(key);
		if (docCacheItem != null) {
			docReference = docCacheItem.getValue();
			if (docReference != null && docReference.addRef() && !docReference.isEnqueued()) {
				ReportDocument parentReportDocument = 
					docReference.getReportDocument().getParentReportDocument();
				
				// Child report document archive auto-close.
				boolean isParentClosed = false;

				if (parentReportDocument != null) {
					isParentClosed = parentReportDocument.isArchiveFileClosed(); 
					
					// Updates LRU Cache statistics.
					reportDocumentCache.get(parentReportDocument.getKey());
					parentReportDocument.checkAndReload(taskType);
				}
				docReference.getReportDocument().touch();
				if (parentReportDocument == null) { 
					docReference.getReportDocument().checkAndReload(taskType);
				} else if (parentReportDocument != null && isParentClosed) {
					docReference.getReportDocument().reloadArchiveFile(taskType);
				}
			}else if (docReference != null){
				// if there exists a DocumentRef, but has already been de-allocated
				// (or deallocating), a persistent document is reported as missing
				// and a transient one is recreated.
				ReportDocument reportDocument = docReference.getReportDocument();
				if (reportDocument != null && !reportDocument.isTransient()) {
					return null;
				}
				docReference = null;
			}
		}
		if(docReference == null){
			docReference = recreateRepDocForTransientItem(key, taskType);
		}		
		return docReference;
	}
	
	public void touch(String pKey) {
		reportDocumentCache.touch(pKey);
	}
	
	/**
	 * Rebuilds a transient document from its transient file. If the map lists a parent, the cached
	 * parent is reused and reloaded, or otherwise created in read mode with its own reference
	 * counted.
	 */
	private DocumentReference recreateRepDocForTransientItem(String key, int taskType) throws RepositoryException, IOException {

		DocumentReference docReference = null;
		ITransientFile transientFile = getTransientFile(key);
		
		if (transientFile != null) {
			String transientFileFSPath = transientFile.getPhysicalFilePath();
			
			String docKey = transientFile.getId();
			
			ReportDocument parentRepDoc = null;
			ParentReportDocument parentDocUnit =null;
			
			if (transientPersistentMap.containsKey(docKey)) {
				DocumentReference parentDocReference = null;
				parentDocUnit = transientPersistentMap.get(docKey);
				DocumentCacheItem docCacheItem = (DocumentCacheItem) reportDocumentCache.get(parentDocUnit.key);
				if (docCacheItem != null) {
					parentDocReference = docCacheItem.getValue();
				}
				if (parentDocReference != null) {
					parentRepDoc = parentDocReference.getReportDocument();
					parentRepDoc.checkAndReload(taskType);
				} else {
					parentDocReference = createReportDocument(
							parentDocUnit.key, parentDocUnit.logicalPath, parentDocUnit.physicalPath, 
							parentDocUnit.mode, null, null, true, parentDocUnit.fileType);
					parentRepDoc = parentDocReference.getReportDocument();
				}
			}
			// Since it a transient document to begin with, we do not need to worry about openMode,
			// hence setting it to rw+ in anycase
			docReference = createReportDocument(docKey, docKey, transientFileFSPath, "rw+",
					parentRepDoc, null, true, docKey.substring(docKey.lastIndexOf(".") + 1 ,docKey.length()));
		}
		
		return docReference;
	}
	
	/**
	 * Returns null when no item exists, or when the item is not a file, which is logged.
	 */
	private ITransientFile getTransientFile(String docKey) {
		ITransientFile transientFile = null;
		ITransientItem transientItem = TransientManager.getInstance().getTransientItem(docKey);
		
		if (transientItem != null) {
			if (transientItem instanceof ITransientFile) {
				transientFile = (ITransientFile) transientItem;
			} else {
				logger.log(Level.WARNING, "The transient item for the key {0} is not an instance of ITransientFile, and it cannot be used to recreate the report document!", docKey);
			}
		}
		
		return transientFile;
	}
	
	protected DocumentReference addReportDocumentToCache(DocumentCacheItem docCacheItem, int archiveFileType) {
		return reportDocumentCache.addItem(docCacheItem);
	}
	
	public void removeReportDocumentFromCache(String pKey) {
		reportDocumentCache.remove(pKey);
	}
	
	/**
	 * Volume names match case-insensitively, and only persistent documents are evicted. The loop
	 * runs over a copy of the keys, so removing entries during it is allowed.
	 */
	public void removeCacheFilesFromOfflineVolume(Set<String> volumeNames) {	
		Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		set.addAll(volumeNames);
		
		if (volumeNames.size() > 0) {
			String[] keys = reportDocumentCache.getKeys();
			for (int k = 0; k < keys.length; k++) {
				String key = keys[k];
				DocumentReference documentRef = getReportDocumentQueit(key);
			
				if ((documentRef != null) &&
						(!documentRef.getReportDocument().isTransient())) {
					if (set.contains(documentRef.getReportDocument().getVolumeName())) {								
						reportDocumentCache.remove(key);
					}
				}
			}				
		}
	}
	
	public boolean getPageCountCacheEnabled() {
		return pageCountCacheEnabled;
	}
	
	public boolean getReportDocumentCacheEnabled() {
		return reportDocumentCacheEnabled;
	}
	
	/**
	 * The key is built from the object id, logical path, version and volume. A transient key that
	 * cannot be found or recreated throws JREMException 17071. Otherwise a cache miss opens the
	 * document read-only with one reference counted, using the transient file's path when the
	 * repository gives no physical path. The user's ACL cache is refreshed only when a document
	 * was obtained.
	 */
	private DocumentReference getReportDocument(IJREMContext context, IInputRepositoryFile reportFile, 
			String volumeName) throws RepositoryException,
			EngineException, IOException, JREMException,
			IllegalAccessException {
		DocumentReference docReference = null;

		String repDocName = reportFile.getObjectID();
		String logicalPath = reportFile.getLogicalPath();
		long version = reportFile.getVersion();
		String key = JremUtil.constructKey(repDocName, logicalPath, version, null, volumeName);
		docReference = findReportDocumentInCache(key, context.getTaskType());
		
		// A transient key whose document could not be found or recreated has expired.
		if (docReference==null && TransientManager.isTransientFile(key)){
			logger.log(Level.WARNING, "The specified report: {0} was not found. The report appears to have expired.", reportFile.getLogicalPath());
			throw new JREMException(17071, context.getLocale());
						
		}
		
		if ((docReference == null) && (reportFile != null)) {

			String physicalFilePath = reportFile.getPhysicalFilePath();
			
			// Without a repository physical file, fall back to the transient item's physical file.
			if(physicalFilePath == null) {
				ITransientFile transientFile = getTransientFile(key);
				if (transientFile != null) {
					physicalFilePath = transientFile.getPhysicalFilePath();
				}
			}

			if (physicalFilePath != null) {
				docReference = createReportDocument(key, reportFile.getLogicalPath(), physicalFilePath, "r", 
						null, volumeName, true, reportFile.getFileType());				
			}
		}

		List userACLlist = null;
		if(reportFile != null)
		{
			userACLlist = reportFile.getUserACL();
		}
		if (docReference != null && userACLlist != null) {
			UserACLCacheManager.getInstance().updateUserACLCache(context.getUserName(), volumeName, userACLlist);
		}
		return docReference;
	}

	static class TransientReportDocumentEventHandler implements ITransientItemEventHandler {
		
		private ReportDocument reportDocument = null;
		
		TransientReportDocumentEventHandler(ReportDocument reportDocument) {
			this.reportDocument = reportDocument;
		}

		/**
		 * A dashboard item also has its generation status reset. The document is then marked for
		 * deletion and cleaned up, and the cleanup result is returned.
		 */
		public boolean onCleanup(ITransientItem item) {
			boolean bSuccess = true;
			// remove the transient report document intermediate files
			String filePath = item.getId();
			
			if(BIRTReportType.getType(FileType.getFileType(filePath.substring(filePath.lastIndexOf(".") + 1 ,filePath.length()))) == BIRTReportType.DASHBOARD){
				DashboardGenerationManager.getInstatnce().resetDashboardGenerationStatus(item.getId());
			}
			
			this.reportDocument.setDeleteItem(true);
			bSuccess = this.reportDocument.cleanUp();
			return bSuccess;
		}
		
	}
	static class ParentReportDocument {
		private String key;
		private String logicalPath;
		private String physicalPath;
		private String mode;
		private String fileType;
		
		ParentReportDocument(String key, String logicalPath, String physicalPath, String mode, String fileType) {
			this.key = key;
			this.logicalPath = logicalPath;
			this.physicalPath = physicalPath;
			this.mode = mode;
			this.fileType = fileType;
		}
	}
	
    /**
     * Auto-close is reported only when the document cache is disabled and auto-close is enabled.
     */
    public boolean isArchiveAutoCloseEnabled() {
        // If reportDocumentCache feature is enabled, archiveAutoClose feature must be disabled.
        if(!reportDocumentCacheEnabled && archiveAutoCloseEnabled)	        	 
            return true;
        else
            return false;
    }
    
    /**
     * The created reference is also registered with the task context.
     */
    public DocumentReference createReportDocumentByTask(String key, String logicalPath, 
			String physicalFilePath, String mode, ReportDocument parentReportDocumentObj, 
			String volumeName, boolean incraseReferenceCount, String fileType, IJREMContext context) 
		throws RepositoryException, IOException {
    	DocumentReference repRef = createReportDocument(key, logicalPath, physicalFilePath, mode, parentReportDocumentObj, volumeName, incraseReferenceCount, fileType);
    	context.addJREMDocument(repRef);
    	return repRef;
    }
    
    /**
     * The reference is registered with the context even when it is null.
     */
    public DocumentReference getReportDocumentByTask(IJREMContext context, IInputRepositoryFile reportFile, 
			String volumeName) throws RepositoryException,
			EngineException, IOException, JREMException,
			IllegalAccessException {
    	DocumentReference repRef = getReportDocument(context, reportFile, volumeName);
    	context.addJREMDocument(repRef);
    	return repRef;
    }
	
    /**
     * Only in-memory archives hold a slot. The category is checked in the same order as in
     * createReportDocument, datamart first and then transient, so the slot taken there is the one
     * released here.
     */
    public void closeDocument(ReportDocument document)
    {
    	// only need to disconnect in memory archive file
		if(document.getArchiveFileType() == ARCHIVE_FILE_TYPE_MEMORY )
		{
			if(document.getBIRTReportType() == BIRTReportType.DATAMART) {
				datamartCache.decreaseCount();
			}
			else if (document.isTransient()) {
				transientCache.decreaseCount();
			}
			else {
				persistentCache.decreaseCount();
			}				
		}
    }
	
    /**
     * Clearing instance lets a later initializeReportDocumentManager call build a new manager.
     */
    public void shutdown()
    {
    	reportDocumentCache.shutDown();
    	documentRefQueueThread.shutDown();
    	instance = null;
    }
}
