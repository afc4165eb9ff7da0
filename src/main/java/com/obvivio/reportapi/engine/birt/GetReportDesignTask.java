/*
 * Resolves the design object that later calls need and records in the session info which transient
 * entry now holds it. doTask picks a path by the repository file's type. A report document from
 * the repository is copied into transient storage before its design is looked up through the
 * design cache. A design file is loaded through the cache and, unless it is already transient,
 * copied into a new transient cache entry; a library is opened as a module; with no file, the
 * design is looked up in the cache by the session's archive file id. Results stay in
 * designRunnable, designACL and library, so the getters return them only after doTask has run.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;
import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.engine.GetReportDesignTaskBase;
import com.obvivio.reportapi.engine.IGetReportDesignTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;
import com.obvivio.repository.file.IRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.repository.file.RepositoryFileInvalidItemException;
import com.obvivio.transientstore.ITransientFile;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.ITransientItemEventHandler;
import com.obvivio.transientstore.TransientFile;
import com.obvivio.transientstore.TransientManager;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunnable;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.core.IDesignElement;
import org.eclipse.birt.report.model.core.Module;

public class GetReportDesignTask extends GetReportDesignTaskBase implements IGetReportDesignTask
{
    private static Logger logger = Logger.getLogger( ReportGenerationTask.class.getName( ) );
	/**
	 * Unwrapped from the BIRTEngine in the constructor and used to build new runnables from copied
	 * designs.
	 */
	private IActuateReportEngine engine = null;
	/**
	 * Access list tied to the loaded design; it stays null until doTask sets it, and the library
	 * path never sets it.
	 */
	private List<String> designACL = null;
	/**
	 * Set only when the repository file's type is RPTLIBRARY.
	 */
	private LibraryHandle library = null;

	public GetReportDesignTask( IReportEngine reportEngine )
	{
		super( reportEngine );
		// Assumes the engine passed in is a BIRTEngine; any other IReportEngine fails with
		// ClassCastException during construction.
		BIRTEngine engine = (BIRTEngine) reportEngine;
		this.engine = engine.getReportEngine( );
	}

	public void doTask( ) throws JREMException 
	{
		logger.log(Level.INFO, "Start BIRT GetReportDesignTask execution.\n" +
				"SoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
				new Object[]{this.getSoapRequestID(), taskID, reportFile == null? "" : reportFile.getLogicalPath(), this.getVolumeName(), JremUtil.formatCurrentTime()});

		try
		{
			// With no file, the session is expected to already point at a cached transient design;
			// the boolean from getDesignFromCache is discarded, so a cache miss raises no error
			// here.
			if ( reportFile != null )
			{
				String fileType = reportFile.getFileType();
				FileType type = FileType.getFileType( fileType );

				// Document types are tested before design types; a type that matches none of the
				// three branches leaves every result unset without an error.
				if ( type.isReportDocument( ) )
				{
					getDesignFromDocumentFile( fileType );
				}
				else if ( type.isReportDesign( ) )
				{
					getDesignFromDesignFile( fileType );
				}
				else if(type == FileType.RPTLIBRARY)
				{
					openLibrary();
				}
			}
			else
			{
				getDesignFromCache( );
			}
		}
		catch(Exception e)
		{
            // Any failure, including the IllegalStateException for a missing document, is logged
            // and rethrown as JREMException 17018 in the task locale, while the finally block logs
            // the end time in both cases.
            logger.log( Level.WARNING, "GetReportDesignTask: " + e.getClass().toString(), e);
			throw new JREMException(17018, e.getLocalizedMessage(), e, locale);
		}
		finally
		{
			JremUtil.logTimeOfTask("End BIRT GetReportDesignTask.");
		}
	}

	private void openLibrary() throws JREMException, RepositoryFileException, BirtException
	{
		IActuateReportEngine birtReportEngine = BirtUtil.getBIRTEngine( this );
		// Option map read by openModule; the task itself is passed under the key JREMTask.
		HashMap map = new HashMap();
		// These local lists shadow the designACL field, so opening a library never changes the
		// task's design ACL.
		List designACL = new ArrayList();
		List libraryACLs = new ArrayList();
		IResourceLocator rl = ((BIRTEngine)this.reportEngine).createResourceLocator(
				designACL, libraryACLs);
		map.put("resourceLocator", rl);
		map.put("semanticCheck", Boolean.FALSE);
		map.put("locale", ULocale.forLocale(this.getLocale()));
		map.put("supportedUnknownVersion", Boolean.TRUE);
		map.put("JREMTask", this);
		String libraryPath = this.reportFile.getPhysicalFilePath();
		if (libraryPath != null )
		{
			library = (LibraryHandle)birtReportEngine.openModule( libraryPath, map);
			// The locator is marked as having read its resources only after the module opened, and
			// only when it is this package's ResourceLocator.
			if(rl instanceof ResourceLocator)
			{
				((ResourceLocator) rl).setResourcesRead();
			}
		}
		else
		{
			logger.log(Level.WARNING, "The physical path of library file \"{0}\" is null.", reportFile.getLogicalPath() );
			// doTask catches this and rewraps it as error 17018.
			throw new JREMBirtException("Error.repository.library.nullPhysicalPath", reportFile.getLogicalPath(), this.sessionInfo.getLocale());
		}
	}
	
	
	/**
	 * @return the library
	 */
	@Override
	public LibraryHandle getLibrary() 
	{
		return library;
	}

	public Object getReportDesignRunnable( )
	{
		return designRunnable;
	}

	public List<String> getDesignACL( )
	{
		return designACL;
	}

	private void getDesignFromDocumentFile( String fileType )
			throws Exception
	{
		// Finds the already opened document for this task's file and volume; a null result is
		// treated as an illegal state below.
		DocumentReference report = ReportDocumentManager.getInstance( ).getReportDocumentByTask(
		        jremContext, this.reportFile, sessionInfo.getVolumeName());
		if ( report != null )
		{
			String reportDocumentFileId = report.getReportDocument( ).getKey( );
			// A key that is not transient means the document lives in the repository, so its
			// content is copied into a new transient file opened "rw+" and later changes stay off
			// the repository copy.
			if ( !TransientManager.isTransientFile( reportDocumentFileId ) )
			{
				// if this is a document from repository, copy it to transient for replacement
				ITransientFile file = TransientManager.getInstance( )
						.createTransientFile( fileType );
				report = ReportDocumentManager.getInstance( )
				        .createReportDocumentByTask( file.getId( ), file.getId(), file.getPhysicalFilePath(), "rw+",
						report.getReportDocument( ), this.sessionInfo.getVolumeName(), true, fileType,
						this.jremContext);

				this.sessionInfo.setArchiveFileId( file.getId( ) );
				// Set working directory to Birt Temp spool folder.
				report.setWorkingFolder( this.workingFolder );
				// derive the object ID from the transient file name
				String archiveFileId = this.sessionInfo.getArchiveFileId( );
				// Only transient ids get an object id: for "/$$$Transient/abc.rptdocument" the
				// text between the last '/' and the last '.' gives "abc".
				if ( archiveFileId.startsWith( "/$$$Transient/" ) )
					this.sessionInfo.setObjectId( archiveFileId.substring( archiveFileId.lastIndexOf( '/' ) + 1, archiveFileId.lastIndexOf( '.' ) ) );
			}
			else
			{
				// if this is a transient document, use it as receiving media
				this.sessionInfo.setArchiveFileId( reportDocumentFileId );
			}
			
			// The ACL here comes from the per-user cache keyed by user name and volume, not from
			// the document file.
			designACL = UserACLCacheManager.getInstance( ).getUserACL(
					sessionInfo.getUserName( ), sessionInfo.getVolumeName( ) );	

			designRunnable = ReportDesignCacheManager.getInstance( )
					.getReportDesign( this, report, fileType );
		}
		else
		{
			throw new IllegalStateException( );
		}
	}

	/**
	 * Creates a runnable object for a report design file.
	 * 
	 * @param fileType
	 * @throws Exception
	 */
	private void getDesignFromDesignFile( String fileType )
			throws Exception
	{
		ReportDesignCacheManager reportDesignCacheManager = null;
		IRunnable designRunnableTemp = null;

		reportDesignCacheManager = ReportDesignCacheManager.getInstance( );
        // Doing this for requests made to a transient file like ProvisionalUpdate.
		boolean gotDesignFromCache = false;
		// A transient file reuses the cached runnable only when it is the very transient id the
		// session already tracks and the cache lookup succeeds; a hit also sets designACL.
		if(reportFile.isTransient())
		{
		    // only when the report runnable exists in cache, can get it from cache.
			if( reportFile.getLogicalPath().equals(this.sessionInfo.getArchiveFileId())
			&& getDesignFromCache( ))
			{
				gotDesignFromCache = true;
			}
		}
		if ( ! gotDesignFromCache )
		{
			// Falls back to the cache manager's loader for this file.
			designRunnableTemp = reportDesignCacheManager.getReportDesign(
					this, this.reportFile, true );
			BIRTReportType type = BIRTReportType.getType(FileType
					.getFileType(fileType));

			String transientId;
			boolean moveDesign = true;
			// A transient design is used as is, but its transient item must still exist or error
			// 19007 is raised; the handler attached to it evicts the cache entry when the item is
			// cleaned up.
			if ( reportFile.isTransient() )
			{
			    transientId = reportFile.getLogicalPath();
                ITransientItem item = TransientManager.getInstance().getTransientItem(transientId);
                if(item == null)
                {
                	throw new RepositoryFileInvalidItemException( 19007, transientId, sessionInfo.getLocale() );
                }
                item.setEventHandler(new TransientReportDesignEventHandler(transientId));
			    
				designRunnable = designRunnableTemp;
				designACL = reportDesignCacheManager
						.getTransienDesignACL( transientId );
			}
			else
			{
				// create a transient id
				transientId = TransientManager.getInstance( ).createTransientId( reportFile.getFileType( ) );
				reportFile.checkPermission( "E" );
				designACL = reportFile.getUserACL();
				if ( type == BIRTReportType.REPORT )
				{
					ReportDesignHandle designHandle = (ReportDesignHandle) ( (IReportRunnable) designRunnableTemp )
							.getDesignHandle( );
					// Works on a copy of the design returned by the cache manager, so changes made
					// through this task's runnable do not reach that design.
					ReportDesignHandle reportDesign = (ReportDesignHandle) designHandle.copy( ).getHandle(
							null );
					
					/*
					 * Copying the cached design will not give the design handle a
					 * filename, so create a new design handle and set the filename
					 * based on the filename of the cached design handle.
					 */
					reportDesign.setFileName( designHandle.getFileName() );
					
					IReportRunnable designRunnable = engine
							.openReportDesign( reportDesign );

					reportDesignCacheManager.createTransientReportDesignFile(
							transientId, System.currentTimeMillis( ),
							designRunnable, null, null, false, moveDesign,
							type, designACL );
					this.designRunnable = designRunnable;
				}
				else if ( type == BIRTReportType.DASHBOARD )
				{
					ReportDesignHandle designHandle = ( (IDashboardRunnable) designRunnableTemp )
							.getReportDesign( );
					IDesignElement designCopy = designHandle.copy( );
					ReportDesignHandle reportDesign = (ReportDesignHandle) designCopy.getHandle(
							(Module) designCopy );
					// For dashboards the copy's handle is built against the copy's own module, and
					// the file name is set on that module instead of on the handle.
					reportDesign.getModule( )
							.setFileName( designHandle.getModule( )
									.getFileName( ) );

					IDashboardHandle dashboardDesign = IDashboardHandle
							.getDashboard( reportDesign );
					IDashboardRunnable designRunnable = engine
							.createDashboardRunnable( dashboardDesign );
					reportDesignCacheManager.createTransientReportDesignFile(
							transientId, System.currentTimeMillis( ),
							designRunnable, null, null, false, moveDesign,
							type, designACL );
					this.designRunnable = designRunnable;
				}

				// A separate test rather than part of the chain above; a REPORT or DASHBOARD type
				// cannot match it, so at most one copy branch runs.
				if ( type == BIRTReportType.DATAMART )
				{
					DataMartHandle designHandle = ( (IDatamartRunnable) designRunnableTemp )
							.getDatamartDesign( );
					DataMartHandle reportDesign = (DataMartHandle) ( designHandle.copy( ) ).getHandle(
							null );

					/*
					 * Copying the cached design will not give the design handle a
					 * filename, so create a new design handle and set the filename
					 * based on the filename of the cached design handle.
					 */
					reportDesign.setFileName( designHandle.getFileName() );
					
					IDatamartRunnable designRunnable = engine
							.createDatamartRunnable( reportDesign );
					// Each copy branch registers its runnable under the same new transient id with
					// the current time and the file's ACL.
					reportDesignCacheManager.createTransientReportDesignFile(
							transientId, System.currentTimeMillis( ),
							designRunnable, null, null, false, moveDesign,
							type, designACL );
					this.designRunnable = designRunnable;
				}
			}

			// Later tasks sent without a file find this design through getDesignFromCache by this
			// id.
			this.sessionInfo.setArchiveFileId( transientId );
		}
	}

	/**
	 * Returns true only on a cache hit; on a miss with a non-null id, designRunnable is
	 * overwritten by the lookup's result and designACL is kept.
	 */
	private boolean getDesignFromCache()
	{
		ReportDesignCacheManager reportDesignCacheManager = ReportDesignCacheManager.getInstance( );
		String transientId = sessionInfo.getArchiveFileId( );

		if ( transientId != null )
		{
			designRunnable = reportDesignCacheManager
					.findTransientReportDesign( transientId );
			if ( designRunnable != null )
			{
				designACL = reportDesignCacheManager
						.getTransienDesignACL( transientId );
				return true;
			}
		}
		return false;
	}
	
    @Override
    protected void setWorkingFolder( IRepositoryFile file )
    {
		// Report documents use the BIRT working folder for this task type; every other file type
		// uses the base class's folder.
		if ( FileType.getFileType( file.getFileType( ) ).isReportDocument( ) )
			this.workingFolder = BirtUtil.getWorkingFolder( file, this.taskType, this.jremContext );
		else
			super.setWorkingFolder( file );
    }
    
    class TransientReportDesignEventHandler implements ITransientItemEventHandler
    {
        String key;

        TransientReportDesignEventHandler(String key)
        {
            this.key = key;
        }
        
        /**
         * Evicts the cached design for this key first, then deletes the backing file only when the
         * item is a TransientFile; it returns true in every case.
         */
        public boolean onCleanup(ITransientItem item)
        {
            ReportDesignCacheManager.getInstance().removeTransientReportDesign(key);
      	  if (item instanceof TransientFile) {
      		  deleteDiskFile((TransientFile)item);
      	  }
            return true;
        }
        
		private void deleteDiskFile( TransientFile file )
		{
			try 
			{
				File diskFile = new File(file.getPhysicalFilePath());
				if(diskFile.exists())
				{
					boolean deleted = diskFile.delete();
					if(deleted)
					{
						logger.info("Delete transient file successfully. Key: " + key);
					}
					else
					{
						// When immediate deletion fails, the file is scheduled for deletion at JVM
						// shutdown instead.
						diskFile.deleteOnExit();
						logger.info("Delete transient file when the JVM exists. Key: " + key);
					}
				}
			}
			catch (RepositoryFileException e) 
			{
				logger.log(Level.WARNING, "Cannot find repository file for cleaning up!", e);
			}
		}
    }
}
