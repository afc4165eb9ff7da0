/*
 * Turns an app path into a Project whose root folder and document list control how the app model
 * loads files. Every file the project reads is mapped to a disk path through the volume manager
 * for the given session.
 */
package com.obvivio.reportapi.engine.app;

import com.obvivio.infoapp.model.api.Project;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.repository.RepositoryException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Project implementation to load application and resources from repository files
 */
public class RepositoryProject
{
	/**
	 * Create project for specified application file
	 * 
	 * @param app
	 * @return
	 */
	public static Project createProject(IReportEngine re, ISessionInfo session, String app)
	{
		String root = app;
		String[] docs = null;

		// For example, "/apps/demo/main.scrdesign" gives root "/apps/demo/" and docs
		// ["main.scrdesign"]. "main.scrdesign" with no slash gives root "/" and the whole name as
		// the document. "/apps/demo" gives root "/apps/demo/" and no documents.
		int index = app.lastIndexOf('.');
		if (index != -1 && ".scrdesign".equals(app.substring(index)))
		{
			index = app.lastIndexOf('/');
			if (index != -1)
			{
				root = app.substring(0, index + 1);
				docs = new String[] { app.substring(index + 1) };
			}
			else
			{
				docs = new String[] { app };
				root = "/";
			}
		}
		else
		{
			// An empty app name reaches charAt(-1) here and throws
			// StringIndexOutOfBoundsException.
			if (root.charAt(root.length() - 1) != '/')
				root += '/';
			docs = new String[0];
		}

		return new Project(root, docs, new RepositoryProjectEntryHandle(re
				.getVolumeManager(), session, root));
	}

	/**
	 * Get input stream from repository file
	 */
	protected static class RepositoryProjectEntryHandle implements
			Project.EntryHandle
	{
		protected IVolumeManager volumeManager;

		protected ISessionInfo session;

		protected String root;

		/**
		 * Creates a new RepositoryProjectEntryHandle.
		 * 
		 * @param manager
		 * @param session
		 * @param root
		 */
		RepositoryProjectEntryHandle(IVolumeManager manager,
				ISessionInfo session, String root)
		{
			this.volumeManager = manager;
			this.session = session;
			this.root = root;
		}

		/* (non-Javadoc)
		 * @see com.obvivio.infoapp.model.api.Project.EntryHandle#getInputStream(java.lang.String)
		 */
		public InputStream getInputStream(String name) throws IOException
		{
			// Names without a leading slash are taken relative to the project root, so "img/a.png"
			// under root "/apps/demo/" becomes "/apps/demo/img/a.png". Repository errors surface
			// as IOException with the cause kept.
			if (!name.startsWith("/"))
				name = root + name;
			try
			{
				String path = volumeManager.getPhysicalPath(session, name).getAbsolutePath();
				return new FileInputStream(path);
			}
			catch (RepositoryException e)
			{
				throw new IOException(e);
			}
		}
		
	}

}
