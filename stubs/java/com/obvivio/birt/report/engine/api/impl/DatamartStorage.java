/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): a data mart storage. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.engine.api.IDatamartStorage;

import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;

/**
 * A data mart storage: the stand-in keeps the data mart design; it holds no
 * generated data.
 */
public class DatamartStorage extends ArchiveDocument implements IDatamartStorage
{
	private IDatamartRunnable runnable;

	public DatamartStorage(String name, IArchiveFile archive)
	{
		super(name, archive);
	}

	/**
	 * Opens a data mart storage and the design it holds.
	 */
	public static DatamartStorage open(IActuateReportEngine engine, IArchiveFile archive) throws BirtException
	{
		DatamartStorage storage = new DatamartStorage(archive.getName(), archive);
		InputStream in = storage.readDesign();
		if (in != null)
		{
			storage.runnable = engine.openDatamartDesign(storage.name, in, new HashMap<String, Object>());
		}
		return storage;
	}

	public IDatamartRunnable getDatamartRunnable()
	{
		return runnable;
	}

	/**
	 * Stores the design the data mart is generated from.
	 */
	void setDatamartRunnable(IDatamartRunnable runnable) throws EngineException
	{
		saveDesign(runnable.getDatamartDesign());
		this.runnable = runnable;
	}
}
