/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): an app document. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.model.api.ApplicationHandle;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.w3c.dom.Element;

/**
 * The document of an application: the stand-in keeps the screen designs the
 * app was run with, one stream each in the archive.
 */
public class AppDocument implements IAppDocument
{
	private IArchiveFile archive;

	public AppDocument(IArchiveFile archive)
	{
		this.archive = archive;
	}

	void writeScreenDesign(String name, byte[] design) throws AppException
	{
		try
		{
			try (OutputStream out = new ArchiveWriter(archive).createOutputStream("/screendesign/" + name))
			{
				out.write(design);
			}
		}
		catch (Exception e)
		{
			throw new AppException("cannot write screen design " + name + " to " + archive.getName(), e);
		}
	}

	/**
	 * A screen of a screen design of the document.
	 */
	Element getScreen(String designName, String screenName) throws AppException
	{
		byte[] design;
		try (InputStream in = new ArchiveReader(archive).getStream("/screendesign/" + designName))
		{
			design = in.readAllBytes();
		}
		catch (Exception e)
		{
			throw new AppException("cannot read screen design " + designName + " of " + archive.getName(), e);
		}
		Element screen = ApplicationHandle.find(ApplicationHandle.parse(designName, design), "screen", screenName);
		if (screen == null)
			throw new AppException("no screen " + screenName + " in " + designName, null);
		return screen;
	}

	/**
	 * Nothing to release: the archive belongs to the caller, which closes it.
	 */
	public void close()
	{
	}
}
