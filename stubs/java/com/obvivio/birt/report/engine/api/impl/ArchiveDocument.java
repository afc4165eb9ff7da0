/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): a document in an archive. */
package com.obvivio.birt.report.engine.api.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDocument;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentConstants;
import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * A document in an archive that also keeps the design it was generated from.
 */
public abstract class ArchiveDocument implements IDocument
{
	protected String name;

	protected IArchiveFile archive;

	protected ArchiveDocument(String name, IArchiveFile archive)
	{
		this.name = name;
		this.archive = archive;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Nothing to release: the archive belongs to the caller, which closes it.
	 */
	public void close()
	{
	}

	/**
	 * Writes the design into the archive.
	 */
	protected void saveDesign(ModuleHandle design) throws EngineException
	{
		try
		{
			OutputStream out = new ArchiveWriter(archive).createOutputStream(ReportDocumentConstants.DESIGN_STREAM);
			try
			{
				design.serialize(out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new EngineException("cannot save the design of {0}", name, e);
		}
	}

	/**
	 * Reads the design from the archive; null if it holds none.
	 */
	protected InputStream readDesign() throws EngineException
	{
		if (!archive.exists(ReportDocumentConstants.DESIGN_STREAM))
		{
			return null;
		}
		try
		{
			InputStream in = new ArchiveReader(archive).getStream(ReportDocumentConstants.DESIGN_STREAM);
			try
			{
				return new ByteArrayInputStream(in.readAllBytes());
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new EngineException("cannot read the design of {0}", name, e);
		}
	}
}
