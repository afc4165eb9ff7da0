/*
 * Resolves resource file names used by BIRT designs to URLs, and loads datamart designs, for one
 * engine task. getURL is reached through the four-argument findResource and needs the appContext,
 * which supplies the session and the task. Absolute URLs are returned as given. Other names are
 * looked up in the repository (only when the volume's resource path is logical), then in the BIRT
 * resource folder, then in the resources bundle, as enabled by the search-location mask. Found
 * URLs are cached by file name. Each repository or datamart file consulted is appended to the
 * caller's resource list until setResourcesRead freezes it, and repository failures that leave a
 * name unresolved go to the caller's exception list.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.reportapi.engine.IJREMContext;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.BundleFactory;
import org.eclipse.birt.report.model.api.DefaultResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;

public class ResourceLocator extends DefaultResourceLocator
{

	private static Logger logger = Logger
			.getLogger(ResourceLocator.class.getName());

	/**
	 * When true, the datamart design file read for the "transient" version type is appended to the
	 * resource list.
	 */
	private static boolean includeDataDesignResource = true;

	/**
	 * When true, the datamart document read for "specificVersion" or "latest" is appended to the
	 * resource list; as set, it is not.
	 */
	private static boolean includeDataMartResource = false;

	protected IVolumeManager volumeManager = null;
	/**
	 * List owned by the caller that collects the metadata of resource files read; when null,
	 * nothing is recorded.
	 */
	protected List<ResourceFileMetaData> resourceList = null;
	/**
	 * Caller-owned list that receives repository exceptions for names that no location could
	 * resolve; may be null.
	 */
	protected List<Exception> exceptionList = null;
	/**
	 * Keyed only by the requested file name, not by module or session, so a name resolved once is
	 * reused for every later lookup on this instance; misses are not stored and are searched
	 * again.
	 */
	protected Map<String, URL> cachedResults = new HashMap<String, URL>();
	/**
	 * Once true, both addResourceList overloads ignore new entries.
	 */
	protected boolean resourcesRead = false;
	protected String birtResourcePath;

	public ResourceLocator( IVolumeManager volumeManager,
			List<ResourceFileMetaData> resourceList,
			List<Exception> exceptionList )
	{
		this.volumeManager = volumeManager;
		this.resourceList = resourceList;
		this.exceptionList = exceptionList;
		// Read once here; folder lookups and the not-found log message use this value.
		birtResourcePath = volumeManager.getBIRTResourcePath();
	}

	private URL getURL( ModuleHandle module, String fileName, Map appContext )
	{

		if ( appContext == null )
		{
			logger.warning( "The appContext passed in for resource locator is null" );
			return null;
		}

		// A cached hit returns before any session check, so it does not depend on this call's
		// appContext.
		if ( cachedResults.containsKey( fileName ) )
			return cachedResults.get( fileName );

		ISessionInfo sessionInfo = (ISessionInfo) appContext
				.get( "JREMSessionInfo" );
		IReportDocumentOperationTask task = (IReportDocumentOperationTask) appContext
				.get( "JREMTask" );
		// The session comes from "JREMSessionInfo" first and from the task otherwise; with
		// neither, nothing is resolved.
		if ( sessionInfo == null )
		{
			// getsession from task
			if ( task != null )
			{
				sessionInfo = task.getSessionInfo( );
			}

			if ( sessionInfo == null )
			{
				logger
						.warning( "The sessionInfo in ResourceLocator is null. Returning null URL" );
				return null;
			}
		}

		String name = fileName;
		// A plain relative name such as "images/logo.png" has no protocol, so parsing fails, this
		// is null and the name goes to the search below unchanged.
		URL url = getOriginalURL( fileName );

		if ( url != null )
		{
			if ( url.getProtocol( ).trim( ).length( ) != 0 )
			{
				if ( logger.isLoggable( Level.FINEST ) )
				{
					logger.finest( "File name: " + fileName
							+ " is resolved to URL: " + url.toString( ) );
				}
				cachedResults.put( fileName, url );
				return url;
			}
			else
			{
				// Only the URL's file part is passed to the repository search; the folder and
				// bundle searches below still use the original fileName.
				name = url.getFile( );
			}
		}

		RepositoryException repositoryException = null;
		url = null;
		boolean searchRepository = true;
		boolean searchBundle = true;
		boolean searchFolder = true;
		// bit mask of the locations to search: 0x10 repository, 2 bundle, 4 folder
		Integer searchLocation = (Integer) appContext
				.get( "birtResourceLocatorSearchLocation" );
		// For example, a mask of 0x14 keeps the repository (0x10) and the folder (4) and drops the
		// bundle, since 0x14 & 2 is 0; with no mask, all three locations are searched.
		if ( searchLocation != null )
		{
			int loc = searchLocation.intValue( );
			if ( ( loc & 0x10 ) == 0 )
			{
				searchRepository = false;
			}
			if ( ( loc & 2 ) == 0 )
			{
				searchBundle = false;
			}
			if ( ( loc & 4 ) == 0 )
			{
				searchFolder = false;
			}
		}
		// A RepositoryException is kept rather than thrown, so the folder and bundle can still be
		// tried.
		if ( volumeManager.isResourcePathLogical( sessionInfo ) )
		{
			if ( searchRepository )
			{
				try
				{
					url = getURLForRepositoryResource( module, name,
							sessionInfo, task );
				}
				catch ( RepositoryException rex )
				{
					repositoryException = rex;
				}
			}

		}

		// The folder is tried first, then the bundle, each only if enabled and only if nothing was
		// found before it.
		if ( url == null || repositoryException != null )
		{
			if ( searchFolder )
			{
				url = getURLForFolderResource( fileName );
			}
			if ( url == null && searchBundle )
			{
				url = getURLForBundleResource( fileName );
			}
		}

		// The kept repository exception is reported only when every location failed.
		log( url, fileName, repositoryException );
		if ( url != null )
		{
			cachedResults.put( fileName, url );
		}

		return url;
	}

	/**
	 * Returns the session's app path when it is non-empty. Otherwise it returns the path JremUtil
	 * derives from the report path and the volume owner's app path, or null if that owner path is
	 * empty too.
	 */
	protected String getAppPath( ISessionInfo sessionInfo, String reportFilePath )
	{
		String appPath = sessionInfo.getAppPath( );
		if ( !JremUtil.isEmptyPath( appPath ) )
			return appPath;

		// fallback to use owner's app path setting
		String ownerAppPath = volumeManager.getVolumeAppPath( sessionInfo );
		if ( !JremUtil.isEmptyPath( ownerAppPath ) )
		{
			return JremUtil.getAppPath( reportFilePath, ownerAppPath );
		}

		return null;
	}

	/**
	 * Builds the repository path of a resource referenced by a report. An app-relative report path
	 * is first resolved against the app path. Without an app path, the resource is placed under
	 * the volume owner's resource path and canonicalized, ignoring where the report is; otherwise
	 * a non-dot-relative resource is resolved against the app path.
	 */
	public String getLogicalPath( ISessionInfo sessionInfo,
			String reportFilePath, String resourceFilePath )
	{
		String appPath = getAppPath( sessionInfo, reportFilePath );
		if ( JremUtil.isAppRelativePath( reportFilePath ) )
		{
			reportFilePath = JremUtil.resolvePath( appPath, reportFilePath );
		}

		if ( JremUtil.isEmptyPath( appPath ) )
		{
			// fallback to use owner's reosurce path and start from that path

			String ownerReourcePath = volumeManager
					.getVolumeReourcePath( sessionInfo );
			return JremUtil.getCanonicalPath( ownerReourcePath + '/'
					+ resourceFilePath );
		}

		// a dot relative path is resolved against the report's folder
		if ( JremUtil.isDotRelativePath( resourceFilePath ) )
		{
			String base = JremUtil.getBaseFolder( reportFilePath );
			return JremUtil.resolvePath( base, resourceFilePath );
		}

		return JremUtil.resolvePath( appPath, resourceFilePath );
	}

	/**
	 * A malformed name yields null instead of an exception, which getURL takes to mean the name
	 * must be searched for.
	 */
	private URL getOriginalURL( String fileName )
	{
		URL url = null;

		try
		{
			url = new URL( fileName );
		}
		catch ( MalformedURLException ex )
		{

		}

		return url;
	}

	/**
	 * A miss is logged at WARNING, lowered to INFO for names JremUtil treats as property files. A
	 * kept repository exception is also logged at that level and added to exceptionList when one
	 * was given. Hits are logged only at FINEST.
	 */
	private void log( URL url, String fileName, RepositoryException rex )
	{
		if ( url == null )
		{
			Level level = Level.WARNING;
			if ( JremUtil.isPropertieFile( fileName ) )
			{
				level = Level.INFO;
			}

			logger
					.log(
							level,
							"Cannot find resource '"
									+ fileName
									+ "' in repository, default resource location '"
									+ this.birtResourcePath
									+ "', and the fragment resource location." );

			if ( rex != null )
			{
				if ( exceptionList != null )
				{
					exceptionList.add( rex );
				}
				logger.log( level, ExceptionUtil
						.encapsulatedExceptionString( rex ) );
			}
		}
		else
		{
			if ( logger.isLoggable( Level.FINEST ) )
			{
				logger.finest( "File name: " + fileName
						+ " is resolved to URL: " + url.toString( ) );
			}
		}
	}

	/**
	 * Maps the name to a repository path with getLogicalPath and asks the volume manager for the
	 * physical file, using the task's auth ID and volume name when a task is present. It then
	 * records the metadata and returns a file URL of the absolute path; null metadata from the
	 * task branch gives a null URL.
	 */
	public URL getURLForRepositoryResource( ModuleHandle module,
			String fileName, ISessionInfo sessionInfo,
			IReportDocumentOperationTask task ) throws RepositoryException
	{
		String resourceName = null;
		String path = getLogicalPath( sessionInfo, module.getFileName( ),
				fileName );

		ResourceFileMetaData resData = null;

		if ( task != null )
		{
			String authID = task.getAuthID( );
			String volumeName = task.getVolumeName( );

			resData = volumeManager.getPhysicalPath( sessionInfo, path,
					authID, volumeName );

			if ( resData != null )
				resourceName = resData.getAbsolutePath( );

		}
		else if ( sessionInfo != null )
		{
			resData = volumeManager.getPhysicalPath( sessionInfo, path );
			resourceName = resData.getAbsolutePath( );

		}
		else
		{
			logger
					.warning( "Task and sessionInfo in ResourceLocator are null" );
		}
		addResourceList( resData );
		return convertToURL( resourceName );
	}

	/**
	 * Only a readable file under birtResourcePath is returned, so a missing or unreadable file
	 * yields null.
	 */
	public URL getURLForFolderResource( String fileName )
	{
		File file = new File( birtResourcePath, fileName );
		if ( file.canRead( ) )
		{
			return convertToURL( file.getAbsolutePath( ) );
		}

		return null;
	}

	/**
	 * Looks the name up in the "org.eclipse.birt.resources" bundle through BIRT's BundleFactory.
	 */
	public URL getURLForBundleResource( String fileName )
	{
		return BundleFactory.getBundleFactory( ).getBundleResource(
				"org.eclipse.birt.resources", fileName );
	}

	/**
	 * Builds a file URL with an empty host; null input or a construction failure gives null.
	 */
	private URL convertToURL( String resourcePath )
	{
		if ( resourcePath != null )
		{
			try
			{
				return new URL( "file", "", resourcePath );
			}
			catch ( MalformedURLException ex )
			{
				logger.warning( "Failed to construct URL. Resource Path: "
						+ resourcePath );
			}
		}

		return null;
	}

	@Override
	public URL findResource( ModuleHandle module, String fileName, int type,
			Map appContext )
	{
		return getURL( module, fileName, appContext );
	}

	/**
	 * Without an appContext there is no session, so this overload resolves nothing.
	 */
	@Override
	public URL findResource( ModuleHandle module, String fileName, int type )
	{
		return null;
	}

	/**
	 * Sets the resourcesRead flag to true. Prevents further changes to the
	 * resource list.
	 */
	public void setResourcesRead( )
	{
		resourcesRead = true;
	}

	/**
	 * versionType is compared ignoring case. "specificVersion" and "latest" read the datamart
	 * document through the report document manager, passing whether the exact version is wanted,
	 * and "transient" reads the datamart design file through the design cache. Any other value,
	 * including null, returns null. A task in appContext is required, and any failure is logged
	 * and rethrown as a BirtException naming the file.
	 */
	public DataMartHandle findDatamart( ModuleHandle module,
			String fileName, int version, String versionType, Map appContext )
			throws BirtException
	{
		DataMartHandle datamartHandle = null;
		IJREMContext jremContext = null;

		IReportDocumentOperationTask task = (IReportDocumentOperationTask) appContext
				.get( "JREMTask" );

		if ( task == null )
		{
			throw new BirtException( "The task in appContext can not be null" );
		}

		ISessionInfo sessionInfo = task.getSessionInfo( );

		if ( "specificVersion"
				.equalsIgnoreCase( versionType )
				|| "latest"
						.equalsIgnoreCase( versionType ) )
		{
			// data mart document
			IInputRepositoryFile dataDocFile = null;
			boolean specificVersion = false;

			if ( versionType
					.equalsIgnoreCase( "specificVersion" ) )
			{
				specificVersion = true;
			}

			try
			{
				dataDocFile = volumeManager.getDatamartDataFile( fileName,
						sessionInfo, specificVersion, version );

				if ( includeDataMartResource )
				{
					addResourceList( dataDocFile );
				}

				jremContext = task.getJREMContext( );
				DocumentReference docRef = ReportDocumentManager.getInstance( )
						.getReportDocumentByTask( jremContext, dataDocFile,
								sessionInfo.getVolumeName( ) );

				datamartHandle = docRef.getDatamartDocument( task )
						.getDatamartRunnable( ).getDatamartDesign( );
			}
			catch ( Exception ex )
			{
				// The message shows the version number only for "specificVersion"; otherwise it
				// says "latest".
				String vStr = Integer.toString( version );
				if ( !specificVersion )
				{
					vStr = "latest";
				}
				String errMsg = "Error getting datamart document file :"
						+ fileName + "(version:" + vStr + ") "
						+ ex.getLocalizedMessage( ) + "\r\n";
				logger.severe( errMsg );
				logger.severe( ExceptionUtil.getStackTrace( ex ) );
				throw new BirtException( errMsg );
			}
		}
		else if ( "transient"
				.equalsIgnoreCase( versionType ) )
		{

			// datamart design file
			IInputRepositoryFile dataDesignFile = null;

			try
			{
				dataDesignFile = volumeManager.getDatamartDesignFile( fileName,
						sessionInfo );

				if ( includeDataDesignResource )
				{
					addResourceList( dataDesignFile );
				}
				datamartHandle = ( (IDatamartRunnable) ReportDesignCacheManager
						.getInstance( ).getReportDesign( task, dataDesignFile,
								false ) ).getDatamartDesign( );

			}
			catch ( Exception ex )
			{
				String errMsg = "Error getting data design file :" + fileName
						+ " " + ex.getLocalizedMessage( ) + "\r\n";
				logger.severe( errMsg );
				logger.severe( ExceptionUtil.getStackTrace( ex ) );
				throw new BirtException( errMsg );
			}
		}
		return datamartHandle;
	}

	/**
	 * Without an appContext there is no task, so this overload returns null.
	 */
	public DataMartHandle findDatamart( ModuleHandle module, String fileName,
			int version, String versionType ) throws BirtException
	{
		return null;
	}

	/**
	 * Records a repository file's physical path, logical path and version. Nothing is added when
	 * there is no list, the list is frozen or the file is null.
	 */
	protected void addResourceList( IInputRepositoryFile file )
			throws RepositoryFileException
	{
		if ( resourceList == null || resourcesRead || file == null )
		{
			return;
		}
		ResourceFileMetaData resource = new ResourceFileMetaData(
				file.getPhysicalFilePath( ), file.getLogicalPath( ), file
						.getVersion( ) );
		resourceList.add( resource );
	}

	protected void addResourceList( ResourceFileMetaData metaData )
			throws RepositoryFileException
	{
		if ( resourceList == null || resourcesRead || metaData == null )
		{
			return;
		}
		resourceList.add( metaData );
	}
}
