/*
 * Resolves ODA resource URIs: the base locator resolves the relative URI, then the volume manager
 * maps its path to a physical file, which is returned as a file: URI or as null on failure.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.repository.RepositoryException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.util.ResourceIdentifiers;

/**
 * This URILocator calls IVolumeManager
 * 
 */

public class JREMURILocator extends ResourceIdentifiers.URILocator {
	private static Logger logger = Logger.getLogger(JREMURILocator.class.getName());
	
	private IVolumeManager volumeManager;
	private ISessionInfo sessionInfo;
	
	public JREMURILocator(ResourceIdentifiers ids, URI base, IVolumeManager volumeMgr, ISessionInfo sessInfo) {
		// Qualified superclass constructor call, needed because URILocator is an inner class of
		// ResourceIdentifiers.
		ids.super(base);
		this.volumeManager = volumeMgr;
		this.sessionInfo = sessInfo;
	}
	
	@Override
	protected URI resolveImpl(URI relative) {
		URI relativeURI = super.resolveImpl(relative);
		return getFilePath(relativeURI);
	}
	
	/**
	 * Public entry point that goes through the same volume-manager mapping as resolveImpl.
	 */
	public URI resolve(URI relative) {
		return resolveImpl(relative);
	}
		
	private URI getFilePath(URI rptdesign) {

		try {
			String path = volumeManager.getPhysicalPath(sessionInfo, rptdesign
					.getPath()).getAbsolutePath();

			if (path != null) {
				// A URI with a scheme needs an absolute path, so "C:/x" becomes "/C:/x"; otherwise
				// the URI constructor throws URISyntaxException.
				if (!path.startsWith("/"))
					path = "/" + path;
			}
			return new URI("file", null, path, null);
		} catch (RepositoryException e) {
			logger.warning(e.getLocalizedMessage());
			String trace = ExceptionUtil.getStackTrace(e);
			logger.warning(trace);
			// Repository and URI syntax failures are logged and produce null rather than an
			// exception.
			return null;
		}catch (URISyntaxException e) {
			logger.warning(e.getLocalizedMessage());
			String trace = ExceptionUtil.getStackTrace(e);
			logger.warning(trace);
			return null;
		}
	}
}
