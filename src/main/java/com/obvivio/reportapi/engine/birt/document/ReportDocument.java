package com.obvivio.reportapi.engine.birt.document;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.birt.BIRTEngine;
import com.obvivio.reportapi.engine.birt.BIRTReportType;
import com.obvivio.reportapi.engine.birt.BirtImageCache;
import com.obvivio.reportapi.engine.birt.ReportDesignCacheManager;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.transientstore.ITransientFile;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.TransientManager;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveView;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDocument;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunnable;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * 
 * ReportAPI
 * 
 * ReportDocument wraps the archive file of a report document and caches
 * the BIRT documents opened on it
 */
public class ReportDocument
{
	
	/** Archive file write mode */
	private static final String WRITE_MODE = "w";

	/** Archive file instance */
	protected IArchiveFile archiveFile;

	/** Physical file path */
	protected String physicalPath;
	
	/** Logical file name or in case of transient, the key */
	protected String logicalPath;

	/** Modification time of the physical file */
	protected long modificationTime = 0;
	
	/** Key corresponding to the physical or transient file */
	protected String key;
	
	/** Archive file mode */
	protected String mode = null;

	/** Cache size used for the ArchiveFile */
	protected int cacheSize;
	
	/** Boolean to indicate if the ReportDocument is used for generating a report content */
	protected boolean forGeneration;
	
	/** Name of the volume */
	protected String volumeName;
	
	/** Page count of the document */
	protected Long pageCount = null;
	
	/** Map with user as key and their corresponding page count */
	protected Map<List<String>, Long> userPageCountMap;
	
	/** BIRT IReportDocument, IDashboardDocument, IDatamartStorage instance */
	protected IDocument reportDocument = null;

	/** ReportDocument instance of the parent document */
	protected ReportDocument parentReportDocument = null;
	
	/** Set containing the key of the BirtImages */
	protected Set<String> cachedImages = null;
	
	private static Logger logger = Logger.getLogger( ReportDocument.class
			.getName( ) );
	/** Resource list of the document */
	ArrayList<ResourceFileMetaData> resourceList = null;

	/** Archive file type */
	private int archiveFileType = 0;
	
	/** Boolean to indicate if the archive file corresponds to a transient file */
	private boolean isTransient = true;

	/** Boolean to indicate whether the transient file was deleted during clean up */
	private boolean archiveFileClosedAndDeleted = false;

	/** Boolean to indicate whether the transient or archive file needs to be deleted */
	private boolean deleteItem = false;
	
	/** Sync object used for synchronizing open and close archive file */
	private Object closeSyncObject = new Object();
	
	/** Boolean to indicate whether the archive file is closed or not */
	private boolean archiveFileClosed = false;
	
	/** Keep the reference for per task report document, used by incomplete documents
	 * or in case where REPORT_DOCUMENT_CACHE_ENABLED is false */	
	protected ConcurrentHashMap<Integer, IDocument> perTaskReportDocMap = null;
	
	/** Birt report type of the report document */
	protected BIRTReportType birtReportType = null;
	
	/** Boolean to indicate whether the parent report document has secure read */ 
	protected boolean hasSecureReadOnParent = false;

	/** Boolean to indicate whether we need to save or not when close is called 
	 * on a transient item */
	private boolean needSave = true;

	/**
	 * Constructor for report document
	 * 
	 * @param key file key
	 * @param logicalPath logical path
	 * @param physicalFilePath physical path
	 * @param mode archive mode
	 * @param cacheSize cache size
	 * @param partialLoadThreshold partial load threshold
	 * @param parentReportDocument ReportDocument instance of the parent ReportDocument
	 * @param volumeName volume name
	 * @param archiveFileType archive file type
	 * @param birtReportType birt report type
	 * @throws IOException when exception occurs during archive open
	 * @throws RepositoryFileException when exception occurs during archive open
	 */
	public ReportDocument( String key, String logicalPath,
			String physicalFilePath, String mode, int cacheSize,
			int partialLoadThreshold, ReportDocument parentReportDocument,
			String volumeName, int archiveFileType, BIRTReportType birtReportType ) throws IOException,
			RepositoryFileException
	{
		this.archiveFileType = archiveFileType;
		// Any mode containing "w", such as "rw", marks the document as opened for generation.
		forGeneration = ( mode.indexOf( WRITE_MODE ) != -1 );
		this.logicalPath = logicalPath;
		this.key = key;
		this.mode = mode;
		this.parentReportDocument = parentReportDocument;
		this.physicalPath = physicalFilePath;
		this.volumeName = volumeName;
		this.birtReportType = birtReportType;
		// Without a parent, the document owns its own ArchiveFile. With a parent, it is an
		// ArchiveView over the parent's archive, so the parent's archive must already be open.
		if ( parentReportDocument == null )
		{
			archiveFile = new ArchiveFile( physicalFilePath, mode );
		}
		else
		{
			// nested secured documents
			archiveFile = new ArchiveView( physicalFilePath,
					parentReportDocument.getArchiveFile( ), mode );
		}
		archiveFile.setCacheSize( cacheSize );
		this.cacheSize = cacheSize;
		// When the modification check is disabled, modificationTime stays 0.
		if (ReportDocumentManager.checkModification())
		{
			modificationTime = new File( physicalFilePath ).lastModified( );
		}
		// This adds a reference that close() later removes.
		addTransientFileReference( key );
	}

	/**
	 * Add file reference for transient items
	 * 
	 * @param key file key
	 */
	private void addTransientFileReference( String key )
	{
		ITransientItem transientItem = TransientManager.getInstance( )
				.getTransientItem( key );
		// Only ITransientFile items are reference counted. A null or other kind of item is
		// ignored.
		if ( transientItem instanceof ITransientFile )
			( (ITransientFile) transientItem ).addReference( );
	}
	
	/**
	 * Return name of the volume
	 * 
	 * @return name of the volume
	 */
	public String getVolumeName( )
	{
		return volumeName;
	}
	
	/**
	 * Returns logical path
	 * 
	 * @return logical path
	 */
	public String getLogicalPath( )
	{
		return logicalPath;
	}

	/**
	 * Return the archive file mode
	 * 
	 * @return archive file mode
	 */
	public String getMode( )
	{
		return mode;
	}
	
	/**
	 * @return ReportDocument object
	 */
	public ReportDocument getParentReportDocument( )
	{
		return parentReportDocument;
	}

	/**
	 * Return physical file path of the ReportDocument
	 * 
	 * @return physical file path of the ReportDocument
	 */
	public String getPhysicalFilePath( )
	{
		return physicalPath;
	}

	/**
	 * Return archive file instance
	 * 
	 * @return archive file instance
	 */
	public IArchiveFile getArchiveFile( )
	{
		return archiveFile;
	}
	
	/**
	 * Return resource list
	 * 
	 * @return resource list
	 */
	public ArrayList<ResourceFileMetaData> getResourceList( )
	{
		return resourceList;
	}

	/**
	 * Sets the resource list
	 * 
	 * @param resourceList resource list
	 */
	public void setResourceList( ArrayList<ResourceFileMetaData> resourceList )
	{
		this.resourceList = resourceList;
	}

	/**
	 * Return key used to identify the corresponding physical or transient file
	 * 
	 * @return key used to identify the corresponding physical or transient file
	 */
	public String getKey( )
	{
		return key;
	}

	/**
	 * Return the ArchiveFileType
	 * 
	 * @return the ArchiveFileType
	 */
	public int getArchiveFileType( )
	{
		return archiveFileType;
	}
	
	/**
	 * Mark the item whether to delete or not
	 * 
	 * @param deleteItem whether the item is to be deleted
	 */
	public void setDeleteItem( boolean deleteItem )
	{
		this.deleteItem = deleteItem;
	}
	
	/**
	 * Sets boolean to indicate whether the archive file corresponds to a transient file
	 * 
	 * @param isTransient whether the archive file corresponds to a transient file
	 */
	public void setIsTransient( boolean isTransient )
	{
		this.isTransient = isTransient;
	}
	
	/**
	 * Return true if the archive file corresponds to a transient file
	 * 
	 * @return true if the archive file corresponds to a transient file
	 */
	public boolean isTransient( )
	{
		return isTransient;
	}
	
	/**
	 * Add the key of BirtImage
	 * 
	 * @param imageKey key of the BirtImage
	 */
	public void addCachedImage( String imageKey )
	{
		if (cachedImages == null)
			cachedImages = Collections.synchronizedSet( new HashSet<String>( ) );
		cachedImages.add( imageKey );
	}

	/**
	 * Removes the cached BirtImages
	 */
	public void removeCachedImages( )
	{
		if (cachedImages != null)
		{
			for (String imageKey : cachedImages)
			{
				BirtImageCache.getInstance( ).removeImages( imageKey );
			}
		}
	}

	/**
	 * Update the time of the transient file
	 */
	public void touch( )
	{
		if (isTransient)
		{
			ITransientItem transientItem = TransientManager.getInstance( )
					.getTransientItem( key );
			if (transientItem != null)
			{
				if ( logger.isLoggable( Level.FINEST ) )
					logger
							.finest( "Touching ReportDocument with key : "
									+ key );
				transientItem.touch( );
			}
			else
			{
				if ( logger.isLoggable( Level.FINEST ) )
					logger.finest( "Transient item is null during touch operation: "
							+ key );
			}
			// A nested document also updates its parent's transient time, so the parent's file
			// stays current while the child is in use.
			if (parentReportDocument != null)
			{	
				if ( logger.isLoggable( Level.FINEST ) )
					logger.finest( "ParentReportDocument with key : "
							+ parentReportDocument.getKey( ) );
				parentReportDocument.touch( );
			}
		}
	}

	/**
	 * Reload the IArchiveFile if it was auto closed or modified,
	 * based on taskType
	 * @param taskType
	 * @throws IOException
	 */
	public void checkAndReload( int taskType )
			throws IOException
	{
		// First if the report document modification check is enabled
		if (!ReportDocumentManager.checkModification( ))
		{
			return;
		}
		
		// if its transient file no need to do anything
		if ( TransientManager.isTransientFile( key ) )
		{
			return;
		}
		
		// If the archive file auto close is enabled
		if ( ReportDocumentManager.getInstance( ).isArchiveAutoCloseEnabled( )
				&& archiveFileClosed )
		{
			// reloadArchiveFile overwrites modificationTime, so the previous value is kept here to
			// detect a change made while the archive was closed.
			long closedModificationTime = modificationTime;
			reloadArchiveFile( taskType );
			// An archive opened for generation keeps its cached page counts across a reload.
			if ( forGeneration )
				return;
			// the file changed while the archive was closed
			if ( modificationTime != closedModificationTime )
			{
				pageCount = null;
				userPageCountMap = null;
			}
		}
		else if (modificationTime != new File( physicalPath ).lastModified( ))
		{
			close( );
			 reloadArchiveFile( taskType );
			pageCount = null;
			userPageCountMap = null;
		}
	}
	
	/**
	 * Close IReportDocument
	 */
	public void closeReportDocument( )
	{
		if ( reportDocument != null )
		{
			if ( logger.isLoggable( Level.FINEST ) )
				logger.finest( "Closing IReportDocument for ReportDocument having key "
						+ key );

			reportDocument.close( );
			reportDocument = null;
			if ( parentReportDocument != null )
			{
				if ( logger.isLoggable( Level.FINEST ) )
					logger.finest( "Parent ReportDocument key "
							+ parentReportDocument.getKey( ) );
			}
		}
		// The manager is told about the close even when no BIRT document was open.
		ReportDocumentManager.getInstance( ).closeDocument( this );
	}
	
	/**
	 * Call by the cache if it needs to cleanup the report document
	 * 
	 * @return true if it was possible to delete the file or no need to delete the file
	 */
	public boolean cleanUp( )
	{
		if ( logger.isLoggable( Level.INFO ) )
			logger.info( "Removing ReportDocument from Cache having key " + key );
		
		if ( parentReportDocument != null )
		{
			if ( logger.isLoggable( Level.FINEST ) )
				logger.finest( "Parent ReportDocument key "
						+ parentReportDocument.getKey( ) );
		}	
		// The entry is dropped from the cache before any deletion, so no new lookup finds a
		// document whose file is going away.
		ReportDocumentManager.getInstance( ).removeReportDocumentFromCache( key );
		if ( isTransient && deleteItem )
		{
			ReportDesignCacheManager.getInstance( ).removeTransientReportDesign( key );
			File file = new File( physicalPath );
			ReportDocumentManager.getInstance( ).removeEntryFromTransientPersistentMap( key);
			removeCachedImages( );
			if ( file.exists( ) )
			{
				if ( logger.isLoggable( Level.INFO ) )
					logger.info( "Delete transient item corresponding to ReportDocument having key "
							+ key );
				// deleteItem is reset first, so a repeated cleanUp does not try to delete the same
				// file again.
				deleteItem = false;
				archiveFileClosedAndDeleted = file.delete( );
				return archiveFileClosedAndDeleted;
			}
		}
		
		// This also returns true when the transient file was already missing from disk.
		return true;
	}
	
	/**
	 * Return the bIRTReportType object
	 * 
	 * @return the bIRTReportType object
	 */
	public BIRTReportType getBIRTReportType( )
	{
		return birtReportType;
	}
	
	/**
	 * Close the ArchiveFile
	 * 
	 * @return true if the file is closed
	 * @throws IOException
	 */
	public boolean close( ) throws IOException
	{
		// All opening and closing of the archive is serialized on closeSyncObject. A second call
		// is a no-op because archiveFileClosed is already true.
		synchronized ( closeSyncObject )
		{
			if ( !archiveFileClosed )
			{
				// The BIRT document reads from the archive, so it is closed before the archive.
				closeReportDocument( );
				if ( archiveFile != null )
				{
					// The archive is saved only for a transient item that is not marked for
					// deletion, and only if saving is requested or the file already exists on
					// disk.
					if ( isTransient && !deleteItem
							&& ( needSave || new File( physicalPath ).exists( ) ) )
					{
						archiveFile.save( );
						if ( logger.isLoggable( Level.FINEST ) )
							logger.finest( "Saved archive file: " + key );
					}
					if ( logger.isLoggable( Level.INFO ) )
						logger.info( "Closing IArchiveFile for ReportDocument having key "
								+ key );
					if ( parentReportDocument != null )
					{
						// A child's ArchiveView reads through the parent's archive, so closing the
						// child releases one reference on the parent.
						ReportDocumentManager.getInstance( )
								.removeParentReferenceCount(
										parentReportDocument.getKey( ) );
						if ( logger.isLoggable( Level.FINEST ) )
							logger.finest( "Parent ReportDocument key "
									+ parentReportDocument.getKey( ) );
					}
					archiveFile.close( );
					archiveFile = null;
					archiveFileClosed = true;
				}
				// The transient reference is removed even when archiveFile was already null. In
				// that case archiveFileClosed stays false, so false is returned.
				ITransientItem transientItem = TransientManager.getInstance( )
						.getTransientItem( key );
				if ( transientItem instanceof ITransientFile )
				{
					( (ITransientFile) transientItem ).removeReference( );
				}
			}
		}
		
		return archiveFileClosed;
	}

	/**
	 * Close incomplete or per task report document and also the archive file if it
	 * is a per task document
	 * 
	 * @param taskId task id
	 */
	public void closePerTaskReportDoc( int taskId )
	{
		if (perTaskReportDocMap != null && perTaskReportDocMap.size( ) > 0)
		{
			IDocument document = perTaskReportDocMap.remove( taskId );
			if (document != null)
			{
				if ( logger.isLoggable( Level.FINEST ) )
					logger.finest( "Removed incomplete or per task report document with task id "
							+ taskId + " from the map " );
				document.close( );
				
				document = null;
			}
			try
			{
				// If the archive file is not transient and archive file auto close is enabled
				if (!TransientManager.isTransientFile( key )
						&& ReportDocumentManager.getInstance( )
								.isArchiveAutoCloseEnabled( ) )
				{
					// If the map is empty need to close ReportDocument also
					// the opening of a per task document holds this object
					synchronized ( this )
					{
						// Locks are taken in the order this, then closeSyncObject. The open
						// methods hold this while reopening, so keep the same order to avoid
						// deadlock.
						synchronized ( closeSyncObject )
						{
							// The archive is closed only once no other task still holds a per-task
							// document, and only for non-transient archives. This path neither
							// saves the archive nor removes a transient reference.
							if ( perTaskReportDocMap.size( ) == 0 && !archiveFileClosed
									&& archiveFile != null && !isTransient )
							{
								if ( logger.isLoggable( Level.INFO ) )
									logger.info( "ReportDocument with key " + key
											+ " is closed." );
								try
								{
									archiveFile.close( );
								}
								finally
								{
									// a failed close leaves the archive unusable: reopen it next time
									archiveFile = null;
									archiveFileClosed = true;
								}
							}
						}
					}
				}
			}
			catch ( IOException e )
			{
				logger.log( Level.SEVERE, "Closing the archive of ReportDocument having key "
						+ key + " failed", e );
			}
		}
	}

	/**
	 * Set the page count to the ReportDocument
	 * 
	 * @param count page count
	 * @param userKey key of the user
	 */
	public void setPageCount( long count, List<String> userKey )
	{
		// When page count caching is disabled, nothing is stored and getPageCount always returns
		// null.
		if (ReportDocumentManager.getInstance( )
				.getPageCountCacheEnabled( ))
		{
			// A null userKey stores the page count for the whole document. Otherwise the count is
			// keyed by the user's list, and lists with equal contents share one entry.
			if (userKey == null)
				pageCount = new Long( count );
			else
			{
				if (userPageCountMap == null)
					userPageCountMap = Collections
							.synchronizedMap( new HashMap<List<String>, Long>( 50 ) );
				userPageCountMap.put( userKey, new Long( count ) );
			}
		}
	}
	
	/**
	 * Return page count for the user
	 * 
	 * @param userKey key user
	 * @return page count for the user
	 */
	public Long getPageCount( List<String> userKey )
	{
		if (ReportDocumentManager.getInstance( )
				.getPageCountCacheEnabled( ) )
		{
			if ( userKey == null )
				return pageCount;
			if ( userPageCountMap != null )
			{
				if ( userPageCountMap.containsKey( userKey ) )
					return userPageCountMap.get( userKey );
			}
		}
		return null;
	}

	/**
	 * Set boolean to indicate whether we need to save the archive file.
	 * 
	 * @param needSave whether we need to save the archive file
	 */
	public void setNeedSave( boolean needSave )
	{
		this.needSave = needSave;	
	}

	/**
	 * Return the report document by checking the reportdocument
	 * cache enabled and if not return the report document from
	 * the map using taskid
	 * 
	 * @param taskId taskid
	 * @return IDocument object
	 */
	private IDocument getReportDocument( int taskId )
	{
		IDocument document = null;
		// A shared document always takes priority over a per-task one. Null is returned when
		// neither exists for this task id.
		if (reportDocument != null)
		{
			ReportDocumentManager.getInstance( ).incrementIReportDocumentHitCount( );
			return reportDocument;
		}
		else
		{
			ReportDocumentManager.getInstance( ).incrementIReportDocumentMissCount( );
			if (perTaskReportDocMap != null && perTaskReportDocMap.size( ) > 0)
				document = perTaskReportDocMap.get( taskId );
		}
		return document;
	}

	/**
	 * Return the cached IDocument object after the checks for 
	 * resource list if the document is not transient
	 * 
	 * @param task IReportDocumentOperationTask object
	 * @return cached IDocument object or null
	 * @throws IOException
	 * @throws BirtException
	 */
	private IDocument getCachedDocument( IReportDocumentOperationTask task )
			throws IOException, BirtException
	{
		IDocument document = getReportDocument( task.getTaskID( ) );
		if (document != null)
		{
			// Validation may replace the cached document with a one-time per-task document.
			document = validateReportDocument( task, document );
			setTaskProperties( task, document );
		}
		return document;
	}
	
	
	public IDashboardDocument createDashboardDocument(IActuateReportEngine reportEngine) throws BirtException
	{
		IDashboardDocument dashboardDoc = null;
		// A document may be created only once per ReportDocument. A second call throws instead of
		// replacing the open document.
		if(this.reportDocument!=null)
			throw new IllegalStateException();
		
		try
		{
			// Passing a null task makes a reload use task type 0.
			checkAndReloadArchiveFile( null );
		}
		catch ( IOException e )
		{
			throw new IllegalStateException( "error occurs when reopen the archive file." );
		}
		
		dashboardDoc = reportEngine.createDashboardDocument( key, archiveFile );
		if(dashboardDoc!=null)
			this.reportDocument = dashboardDoc;
		return dashboardDoc;
	}
	
	/**
	 * Return the cached ReportDocument or create one
	 * 
	 * @param task
	 * @return cached ReportDocument or created one
	 * @throws IOException
	 * @throws BirtException 
	 */
	public IDashboardDocument getDashboardDocument(
			IReportDocumentOperationTask task ) throws IOException, BirtException
	{
		IDashboardDocument dashboardDoc = (IDashboardDocument) getCachedDocument( task );
		if (dashboardDoc != null)
			return dashboardDoc;

		IActuateReportEngine reportEngine = ( (BIRTEngine) task
				.getReportEngine( ) ).getReportEngine( );

		// Synchronize on this object so multiple attempts to open
		// will synchronize on a single object
		synchronized ( this )
		{
			// This is checked again under the lock, because another thread may have opened the
			// document after the first unlocked check.
			dashboardDoc = (IDashboardDocument) getCachedDocument( task );
			
			// If not null return the same
			if (dashboardDoc != null)
				return dashboardDoc;
			
			checkAndReloadArchiveFile( task );
			
			dashboardDoc = reportEngine.openDashboardDocument( archiveFile );

			// With caching disabled, the document belongs to this task id alone and is closed
			// through closePerTaskReportDoc.
			if ( ReportDocumentManager.getInstance( )
					.getReportDocumentCacheEnabled( ) )
				reportDocument = dashboardDoc;
			else
				storeInPerTaskReportDocMap( task.getTaskID( ), dashboardDoc );
			setTaskProperties( task, dashboardDoc );
		}
		return dashboardDoc;
	}

	/**
	 * Store the created IDocument object into a map based on taskId
	 * to be used at close time
	 * 
	 * @param taskId taskid
	 * @param document IDocument object
	 */
	private void storeInPerTaskReportDocMap( int taskId, IDocument document )
	{
		if (perTaskReportDocMap == null)
		{
			perTaskReportDocMap = new ConcurrentHashMap<Integer, IDocument>( );
		}
		// An existing entry for the same task id is replaced by the new document.
		perTaskReportDocMap.put( taskId, document );
	}


	private IDashboardDocument createOneTimeDashboardDocument( IReportDocumentOperationTask task )
			throws BirtException
	{
		IActuateReportEngine reportEngine = ((BIRTEngine)task.getReportEngine()).getReportEngine();
		
		IDashboardDocument dashboard = null;

		// Synchronize on this object so multiple attempts to open
		// will synchronize on a single object
		synchronized ( this )
		{
			
			try
			{
				checkAndReloadArchiveFile( task );
			}
			catch ( IOException e )
			{
				throw new IllegalStateException(
						"error occurs when reopen the archive file." );
			}
			dashboard = reportEngine.createDashboardDocument( key,
					archiveFile );
			if ( logger.isLoggable( Level.FINEST ) )
				logger.finest( "Adding dashboard document with task id "
						+ task.getTaskID( )
						+ " to per task document map " );
			if (perTaskReportDocMap == null)
			{
				perTaskReportDocMap = new ConcurrentHashMap<Integer, IDocument>( );
			}
			// A null result from the engine is not stored in the map, but it is still returned.
			if (dashboard != null)
			{
				perTaskReportDocMap.put( task.getTaskID( ), dashboard );
				setTaskProperties( task, dashboard );
			}
		}
		return dashboard;
	}
	
	public IDatamartStorage createDatamartDocument(IActuateReportEngine reportEngine) throws BirtException
	{
		IDatamartStorage datamartStorage = null;
		if(this.reportDocument!=null)
			throw new IllegalStateException();
		
		try
		{
			checkAndReloadArchiveFile( null );
		}
		catch ( IOException e )
		{
			throw new IllegalStateException( "error occurs when reopen the archive file." );
		}
		
		datamartStorage = reportEngine.createDatamartStorage( archiveFile );
		if(datamartStorage!=null)
			this.reportDocument = datamartStorage ;
		return datamartStorage ;
	}
	
	/**
	 * Return the cached ReportDocument or create one unless the
	 * REPORT_DOCUMENT_CACHE_ENABLED flag is set to false which means this
	 * function will return a ReportDocument to be used for only this task.
	 * 
	 * @param task
	 * @return cached ReportDocument or created one
	 * @throws IOException
	 * @throws BirtException 
	 */
	public IDatamartStorage getDatamartDocument( IReportDocumentOperationTask task ) throws IOException, BirtException
	{
		IDatamartStorage dataDoc = (IDatamartStorage) getCachedDocument( task );
		if (dataDoc != null)
			return dataDoc;

		IActuateReportEngine reportEngine = ( (BIRTEngine) task
				.getReportEngine( ) ).getReportEngine( );

		// Synchronize on this object so multiple attempts to open
		// will synchronize on a single object
		synchronized ( this )
		{
			dataDoc = (IDatamartStorage) getCachedDocument( task );
			if (dataDoc != null)
				return dataDoc;
			
			checkAndReloadArchiveFile( task );
			
			dataDoc = reportEngine.openDatamartStorage( archiveFile );
	
			// If a ReportDocument instance is required for only this task and
			// Not to be used for other task.
			if ( ReportDocumentManager.getInstance( )
					.getReportDocumentCacheEnabled( ) )
				reportDocument = dataDoc;
			else
				storeInPerTaskReportDocMap( task.getTaskID( ), dataDoc );
	
			setTaskProperties( task, dataDoc );
		}
		return dataDoc;
	}


	private IDatamartStorage createOneTimeDatamartDocument( IReportDocumentOperationTask task )
			throws BirtException
	{
		IActuateReportEngine reportEngine = ((BIRTEngine)task.getReportEngine()).getReportEngine();
		
		IDatamartStorage datamart = null;
		
		// Synchronize on this object so multiple attempts to open
		// will synchronize on a single object
		synchronized ( this )
		{
			
			try
			{
				checkAndReloadArchiveFile( task );
			}
			catch ( IOException e )
			{
				throw new IllegalStateException(
						"error occurs when reopen the archive file." );
			}
			datamart = reportEngine.createDatamartStorage( archiveFile );
			if ( logger.isLoggable( Level.FINEST ) )
				logger.finest( "Adding datamart document with task id "
						+ task.getTaskID( )
						+ " to per task document map " );
			if (perTaskReportDocMap == null)
			{
				perTaskReportDocMap = new ConcurrentHashMap<Integer, IDocument>( );
			}
			if (datamart != null)
			{
				perTaskReportDocMap.put( task.getTaskID( ), datamart );
				setTaskProperties( task, datamart );
			}
		}
		return datamart;
	}
	
	/**
	 * 
	 * @param task IReportDocumentOperationTask task
	 * @return IReportDocument object
	 * @throws IOException
	 * @throws BirtException
	 */
	public IReportDocument getReportDocument( IReportDocumentOperationTask task )
			throws IOException, BirtException
	{
		IReportDocument reportDocument = (IReportDocument) getCachedDocument( task );
		if (reportDocument == null)
		{
			synchronized ( this )
			{
				reportDocument = (IReportDocument) getCachedDocument( task );
				if (reportDocument == null)
				{
					reportDocument = createReportDocument( task, false );
				}
			}
		}
		setTaskProperties( task, reportDocument );
		
		return reportDocument;
	}

	/**
	 * Create IReportDocument object
	 * 
	 * @param task IReportDocumentOperationTask task
	 * @param createPerTaskDocument whether the document is only for this task
	 * @return IReportDocument object
	 * @throws EngineException
	 * @throws IOException
	 */
	private IReportDocument createReportDocument(
			IReportDocumentOperationTask task, boolean createPerTaskDocument ) throws EngineException, IOException
	{
		BIRTEngine birtEngine = (BIRTEngine) task.getReportEngine( );

		IActuateReportEngine reportEngine = birtEngine.getReportEngine( );
		IReportDocument reportDocument = null;

		// Synchronize on this object so multiple attempts to open
		// will synchronize on a single object
		synchronized ( this )
		{

			checkAndReloadArchiveFile( task );

			// Create ArchiveReader
			ArchiveReader archiveReader = new ArchiveReader( this.archiveFile );

			// Create Arraylist to hold resources
			ArrayList<ResourceFileMetaData> resources = new ArrayList<ResourceFileMetaData>( );

			// Create Arraylist to hold resources loaded successfully
			ArrayList<ResourceFileMetaData> resourcesSuccessful = new ArrayList<ResourceFileMetaData>( );

			HashMap<String, Object> optionsMap = new HashMap<String, Object>( );

			// The locator fills both lists while the document opens. The code below reads them
			// once the open returns.
			optionsMap.put( "resourceLocator",
					birtEngine.createResourceLocator( resources,
							resourcesSuccessful ) );
			optionsMap.put( "semanticCheck", Boolean.FALSE );
			optionsMap.put( "JREMTask", task );

			// Transient documents are opened with the task locale
			if ( isTransient )
				optionsMap.put( "locale", ULocale
						.forLocale( task.getLocale( ) ) );
			
			reportDocument = reportEngine.openReportDocument( null,
					archiveReader, optionsMap );

			// Caching documents as population on the transient file can be a
			// progressive operation if generation is asynchronous.
			if ( resourcesSuccessful.size( ) <= 0 && reportDocument.isComplete( ) && ReportDocumentManager
					.getInstance( ).getReportDocumentCacheEnabled( ) && !createPerTaskDocument)
			{
				// The document is shared across tasks only when four things hold: no resource was
				// loaded through the locator, the document is complete, document caching is
				// enabled, and no per-task document was requested. Otherwise it lives in the
				// per-task map until closePerTaskReportDoc.
				this.reportDocument = reportDocument;
			}
			else
			{
				if ( logger.isLoggable( Level.FINEST ) )
					logger.finest( "Adding per task or incomplete report IReportDocument with task id "
							+ task.getTaskID( ) + " to map " );
				// if document is not complete or caching is not enabled create
				// a per task or if document is using another resource which is
				// not authorised
				storeInPerTaskReportDocMap( task.getTaskID( ), reportDocument );
			}

			// Remember the resources used unless this is a per task document
			if ( resources.size( ) > 0 && !createPerTaskDocument )
			{
				// The recorded resources are what validateReportDocument later checks permissions
				// against. A per-task document never replaces them.
				this.resourceList = resources;
			}
			setTaskProperties( task, reportDocument );
		}

		return reportDocument;
	}
	
	/**
	 * The existing cached IDocument is validated against having permission
	 * on the files the document is using. If there is permission it returns
	 * the same cached IDocument else it creates an per task IDocument.
	 * 
	 * @param task IReportDocumentOperationTask object
	 * @param document IDocument object
	 * @return IDocument object which has to be used
	 * @throws IOException
	 * @throws BirtException
	 */
	private IDocument validateReportDocument(
			IReportDocumentOperationTask task, IDocument document)
			throws IOException, BirtException
	{
		// Transient documents skip the permission check. A null resourceList also means there is
		// nothing to check, so the cached document is returned.
		if (document == null || isTransient)
			return document;
		
		IVolumeManager volumeManager = task.getReportEngine().getVolumeManager();
		if ( resourceList != null )
		{
			try
			{
				volumeManager.getFilesPermission( task.getSessionInfo( ),
						resourceList );			
			}
			catch ( RepositoryException e )
			{
				// If the permission check throws, the shared document is not used. A one-time
				// per-task document is opened instead. For any other report type the cached
				// document is returned unchanged.
				if ( birtReportType == BIRTReportType.DASHBOARD )
					document = createOneTimeDashboardDocument( task );
				else if ( birtReportType == BIRTReportType.DATAMART )
					document = createOneTimeDatamartDocument( task );
				else if ( birtReportType == BIRTReportType.REPORT )
					document = createReportDocument( task, true );
				logger.warning( e.getLocalizedMessage( ) );
			}		
		}
		return document;
	}

	/**
	 * Update task relative properties, include reference path.
	 * 
	 * @param task report document operation task
	 * @param document IDocument
	 */
	private void setTaskProperties( IReportDocumentOperationTask task, IDocument document )
	{
		if ( parentReportDocument != null )
		{
			// A nested document takes its parent's logical path as reference path. A top-level
			// document uses its own path.
			task.setReferencePath( parentReportDocument.getLogicalPath( ) );
		}
		else
		{
			// Can simply use logicalPath of current document as referencePath
			// of child document
			task.setReferencePath( logicalPath );
		}
		
		//Set user acl list from the cache
		List<String> userACL = UserACLCacheManager.getInstance().getUserACL(task.getUserName(), task.getVolumeName());
		// For a DATAMART in a view task, the user ACL is never set on the task.
		if ((task instanceof IViewReportTask) && (birtReportType == BIRTReportType.DATAMART))
		{
			//For DATAMART in a view task, no need to set acl
		}
		else
		{
			if (userACL != null)
			{
				task.setUserACL(userACL);
			}
		}
		
		/**
		 * Set new report design from this transient report design instance to
		 * the current task.
		 */
		IRunnable runnable = ReportDesignCacheManager.getInstance()
				.findTransientReportDesign( key );
		// A transient design registered under this key overrides the design the task or document
		// would otherwise use. The casts assume the runnable matches birtReportType.
		if ( runnable != null )
		{
			if ( task instanceof IViewReportTask )
				((IViewReportTask) task).setReportDesign( runnable );
			else if ( birtReportType == BIRTReportType.REPORT )
			{
				IReportRunnable reportRunnable = (IReportRunnable) runnable;

				((IReportDocument) document)
						.getReportRunnable( )
						.setDesignHandle(
								(ReportDesignHandle) reportRunnable
										.getDesignHandle( ) );
			}
			else if ( birtReportType == BIRTReportType.DASHBOARD )
			{
				IDashboardRunnable dashboardRunnable = (IDashboardRunnable) runnable;
				((IDashboardDocument) document).getDashboardRunnable( )
						.setDesignHandle(
								(DesignElementHandle) (Object) dashboardRunnable.getDashboardDesign( ) );
			}
		}

	}

	/**
	 * Close the report document and clear the page count.
	 * @param userKey
	 */
	public void invalidateRptDocAndPageCount(List<String> userKey)
	{
		this.closeReportDocument( );
		// The document-wide count is always cleared, but only the given user's entry is removed
		// from the map.
		pageCount = null;
		if (userPageCountMap != null)
			userPageCountMap.remove( userKey );
	}
	
	/**
	 * @return boolean which indicates secured property of parent report document
	 */
	public boolean getHasSecureReadOnParent( )
	{
		return hasSecureReadOnParent;
	}

	/**
	 * set whether the parent report document is secured or unsecured
	 */
	public void setHasSecureReadOnParent( boolean hasSecureProperty )
	{
		this.hasSecureReadOnParent = hasSecureProperty;
	}
	
	/**
	 * If the archive file is closed then the same
	 * archive would be reloaded.
	 * 
	 * @param task report document operation task
	 * @throws IOException
	 */
	public void checkAndReloadArchiveFile( IReportDocumentOperationTask task ) throws IOException
	{
		if (ReportDocumentManager.getInstance( )
				.isArchiveAutoCloseEnabled( ))
		{
			if (archiveFileClosed)
			{
				// This only happens when auto close is enabled and the archive was closed. A null
				// task reloads with task type 0.
				reloadArchiveFile( task != null ? task.getTaskType( ) : 0 );
			}
		}
	}
	
	/**
	 * Reopen the archive file
	 * 
	 * @param taskType task type
	 * @throws IOException
	 */
	public void reloadArchiveFile(int taskType) throws IOException
	{
		if ( logger.isLoggable( Level.INFO ) )
			logger.info( "Reopen IArchiveFile for ReportDocument having key " + key );
		
		String openMode = mode;

		// For task types 2 and 8 an archive whose mode contains "w" is reopened read-only. For
		// example, a stored mode of "rw" becomes "r" for those task types, and "rw+" for every
		// other type.
		if ( ( taskType == 2 ||
			 taskType == 8 ) 
				&& openMode != null && openMode.indexOf( WRITE_MODE ) != -1 )
		{
			// for task types 2 and 8 a write mode archive is opened
			// for reading only
			openMode = "r";
		}
		
		// The stored mode field is never changed, so every reopen works out its open mode from the
		// constructor's mode. Only the exact string "rw" is turned into "rw+".
		if("rw".equals(openMode))
		{
			openMode = "rw+";
		}
		if ( parentReportDocument == null )
		{
			archiveFile = new ArchiveFile( physicalPath, openMode );
		}
		else
		{
			// nested secured documents
			archiveFile = new ArchiveView( physicalPath,
					parentReportDocument.getArchiveFile( ), openMode );
		}
		archiveFile.setCacheSize( cacheSize );
		// The modification time is refreshed on every reopen. checkAndReload compares this value
		// against the file on disk, so it must be set after the archive is opened.
		modificationTime = new File( physicalPath ).lastModified( );
		archiveFileClosed = false;
		// Each reopen adds one transient reference, and close() removes one. Opens and closes must
		// stay paired or the reference count drifts.
		addTransientFileReference( key );
	}
	
	/**
	 * @return true if the archive file is closed
	 */
	protected boolean isArchiveFileClosed( )
	{
		return archiveFileClosed;
	}

}
