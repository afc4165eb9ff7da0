/*
 * Resolves a resource name to a URL for each request. A string that java.net.URL accepts is
 * returned as is. Otherwise the session comes from the app context (JREMSessionInfo, else the
 * session of the JREMTask task). The resource is then searched for in the repository when the
 * volume's resource path is logical, then in the session's BIRT resource folder, then among bundle
 * resources. Null is returned with no app context, no session or no match.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.repository.RepositoryException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * Resource locator used when BirtAllowDynamicResourcePath is set: the BIRT
 * resource folder is resolved for the session of each request instead of
 * being fixed, so results are not cached across requests.
 */
public class DynamicResourceLocator extends ResourceLocator
{
	private static Logger logger = Logger.getLogger( DynamicResourceLocator.class.getName( ) );

	public DynamicResourceLocator( IVolumeManager volumeManager,
			List<ResourceFileMetaData> resourceList )
	{
		// The third ResourceLocator argument is left null; findResource here does not use it.
		super( volumeManager, resourceList, null );
	}

	@Override
	public URL findResource( ModuleHandle module, String fileName, int type,
			Map appContext )
	{
		if ( appContext == null )
		{
			logger.warning( "The appContext passed in for resource locator is null" );
			return null;
		}
		try
		{
			// Returned without checking that the target exists.
			return new URL( fileName );
		}
		catch ( MalformedURLException ex )
		{
			// not a URL: a resource name
		}

		IReportDocumentOperationTask task = (IReportDocumentOperationTask) appContext
				.get( "JREMTask" );
		ISessionInfo sessionInfo = (ISessionInfo) appContext.get( "JREMSessionInfo" );
		if ( sessionInfo == null && task != null )
			sessionInfo = task.getSessionInfo( );
		if ( sessionInfo == null )
		{
			logger.warning( "The sessionInfo in DynamicResourceLocator is null. Returning null URL" );
			return null;
		}

		URL url = null;
		if ( volumeManager.isResourcePathLogical( sessionInfo ) )
		{
			try
			{
				// A RepositoryException is logged only at FINE, and the search goes on to the file
				// system.
				url = getURLForRepositoryResource( module, fileName, sessionInfo, task );
			}
			catch ( RepositoryException rex )
			{
				logger.log( Level.FINE, "Resource '" + fileName + "' not found in the repository", rex );
			}
		}
		if ( url == null )
		{
			File file = new File( volumeManager.getBIRTResourcePath( sessionInfo ), fileName );
			// Only a readable file counts; otherwise url stays null and the bundle lookup runs.
			if ( file.canRead( ) )
			{
				try
				{
					url = file.toURI( ).toURL( );
				}
				catch ( MalformedURLException ex )
				{
				}
			}
		}
		if ( url == null )
			url = getURLForBundleResource( fileName );
		if ( url == null )
			logger.log( Level.INFO, "Cannot find resource '" + fileName + "' for volume "
					+ sessionInfo.getVolumeName( ) );
		return url;
	}
}
