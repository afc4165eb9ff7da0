/* Stand-in for the InfoApp engine (com.obvivio.infoapp.model.api): the files of an application. */
package com.obvivio.infoapp.model.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * The files of an application: a root folder, its screen designs and the
 * handle that reads them.
 */
public class Project
{
	private String root;

	private String[] documents;

	private EntryHandle entryHandle;

	/**
	 * Reads the files of a project.
	 */
	public interface EntryHandle
	{

		/**
		 * @param name relative to the root, or absolute when it starts with "/"
		 */
		InputStream getInputStream(String name) throws IOException;
	}

	/**
	 * @param documents the screen designs, none for the whole folder
	 */
	public Project(String root, String[] documents, EntryHandle entryHandle)
	{
		this.root = root;
		this.documents = documents;
		this.entryHandle = entryHandle;
	}

	public String getRoot()
	{
		return root;
	}

	public String[] getDocuments()
	{
		return documents;
	}

	public EntryHandle getEntryHandle()
	{
		return entryHandle;
	}
}
