/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): a dashboard document. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;

/**
 * A dashboard document: the stand-in keeps the dashboard design; gadgets have
 * no generated content.
 */
public class DashboardDocument extends ArchiveDocument implements IDashboardDocument
{
	private IDashboardRunnable runnable;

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
	 * None: the stand-in generates no gadget content.
	 */
	public Map<String, List<String>> getDocumentErrors()
	{
		return Collections.emptyMap();
	}
}
