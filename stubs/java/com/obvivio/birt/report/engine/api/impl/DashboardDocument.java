/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): a dashboard document. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.ArchiveEntry;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentConstants;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * A dashboard document: the dashboard design, and each generated gadget as an
 * open BIRT report document in the archive under /gadget/name; a run with no
 * gadget chosen generates the whole dashboard at the archive's root.
 */
public class DashboardDocument extends ArchiveDocument implements IDashboardDocument
{
	/** where the streams of a gadget are */
	private static final String GADGET = "/gadget/";

	private IDashboardRunnable runnable;

	private Map<String, List<String>> errors = new HashMap<String, List<String>>();

	public DashboardDocument(String name, IArchiveFile archive)
	{
		super(name, archive);
	}

	/**
	 * Opens a dashboard document and the design it holds.
	 */
	public static DashboardDocument open(IActuateReportEngine engine, IArchiveFile archive) throws BirtException
	{
		DashboardDocument document = new DashboardDocument(archive.getName(), archive);
		InputStream in = document.readDesign();
		if (in != null)
		{
			document.runnable = engine.openDashboardDesign(document.name, in, new HashMap<String, Object>());
		}
		return document;
	}

	public IDashboardRunnable getDashboardRunnable()
	{
		return runnable;
	}

	/**
	 * Stores the design the dashboard is generated from.
	 */
	void setDashboardRunnable(IDashboardRunnable runnable) throws EngineException
	{
		saveDesign(runnable.getReportDesign());
		this.runnable = runnable;
	}

	/**
	 * The messages of the gadgets that failed in the last run of this
	 * document.
	 */
	public Map<String, List<String>> getDocumentErrors()
	{
		return errors;
	}

	/**
	 * The archive of the gadget's report document; of the whole dashboard for
	 * null.
	 */
	IArchiveFile getArchive(String gadget)
	{
		return gadget == null ? archive : new GadgetArchive(archive, GADGET + gadget);
	}

	/**
	 * The names of the generated gadgets.
	 */
	List<String> getGadgets()
	{
		List<String> gadgets = new ArrayList<String>();
		for (String entry : archive.listEntries(GADGET))
		{
			if (entry.endsWith(ReportDocumentConstants.CORE_STREAM))
			{
				gadgets.add(entry.substring(GADGET.length(), entry.length()
						- ReportDocumentConstants.CORE_STREAM.length()));
			}
		}
		return gadgets;
	}

	/**
	 * Opens the report document of the gadget (of the whole dashboard for
	 * null) with open BIRT.
	 */
	IReportDocument openGadget(ReportEngine engine, String gadget) throws EngineException
	{
		IArchiveFile gadgetArchive = getArchive(gadget);
		if (!gadgetArchive.exists(ReportDocumentConstants.CORE_STREAM))
		{
			throw new EngineException("The dashboard {0} has no generated gadget {1}.", new Object[] {name, gadget});
		}
		try
		{
			return engine.openReportDocument(name, new ArchiveReader(gadgetArchive), new HashMap<String, Object>());
		}
		catch (IOException e)
		{
			throw new EngineException("cannot open gadget {0} of {1}", new Object[] {gadget, name}, e);
		}
	}

	/**
	 * The streams of one gadget: those of the archive under a prefix.
	 */
	private static class GadgetArchive implements IArchiveFile
	{
		private IArchiveFile archive;

		private String prefix;

		GadgetArchive(IArchiveFile archive, String prefix)
		{
			this.archive = archive;
			this.prefix = prefix;
		}

		public String getName()
		{
			return archive.getName();
		}

		/**
		 * Nothing to release: the archive belongs to the document.
		 */
		public void close()
		{
		}

		public void flush() throws IOException
		{
			archive.flush();
		}

		public void refresh() throws IOException
		{
			archive.refresh();
		}

		public boolean exists(String name)
		{
			return archive.exists(prefix + name);
		}

		public void setCacheSize(long cacheSize)
		{
			archive.setCacheSize(cacheSize);
		}

		public long getUsedCache()
		{
			return archive.getUsedCache();
		}

		public ArchiveEntry openEntry(String name) throws IOException
		{
			return archive.openEntry(prefix + name);
		}

		public List<String> listEntries(String namePattern)
		{
			List<String> names = new ArrayList<String>();
			for (String name : archive.listEntries(prefix + namePattern))
			{
				names.add(name.substring(prefix.length()));
			}
			return names;
		}

		public ArchiveEntry createEntry(String name) throws IOException
		{
			return archive.createEntry(prefix + name);
		}

		public boolean removeEntry(String name) throws IOException
		{
			return archive.removeEntry(prefix + name);
		}

		public Object lockEntry(String name) throws IOException
		{
			return archive.lockEntry(prefix + name);
		}

		public void unlockEntry(Object locker) throws IOException
		{
			archive.unlockEntry(locker);
		}

		public String getSystemId()
		{
			return archive.getSystemId() + prefix;
		}

		public String getDependId()
		{
			return archive.getDependId();
		}

		public void save() throws IOException
		{
			archive.save();
		}

		public long getLength()
		{
			return archive.getLength();
		}
	}
}
