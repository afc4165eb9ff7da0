/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the engine; open BIRT does the open work. */
package com.obvivio.birt.report.engine.api;

import com.obvivio.birt.report.engine.api.impl.DashboardDocument;
import com.obvivio.birt.report.engine.api.impl.DashboardExtractTask;
import com.obvivio.birt.report.engine.api.impl.DashboardRenderTask;
import com.obvivio.birt.report.engine.api.impl.DashboardRunTask;
import com.obvivio.birt.report.engine.api.impl.DashboardRunnable;
import com.obvivio.birt.report.engine.api.impl.DatamartRunTask;
import com.obvivio.birt.report.engine.api.impl.DatamartRunnable;
import com.obvivio.birt.report.engine.api.impl.DatamartStorage;
import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;
import com.obvivio.infoapp.engine.impl.AppEngine;
import com.ibm.icu.util.ULocale;

import java.io.InputStream;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ModuleOption;

/**
 * The vendor report engine: open BIRT's ReportEngine, with plain stand-ins for
 * dashboards, data marts and the InfoApp engine.
 */
public class ActuateReportEngine extends ReportEngine implements IActuateReportEngine
{
	/** name of the InfoApp engine extension */
	private static final String APP_ENGINE = "com.obvivio.infoapp.engine";

	private AppEngine appEngine = new AppEngine(this);

	public ActuateReportEngine(EngineConfig config)
	{
		super(config);
	}

	/**
	 * Opens the dashboard's report design with open BIRT.
	 */
	public IDashboardRunnable openDashboardDesign(String name, InputStream in, Map options) throws BirtException
	{
		DashboardRunnable runnable = new DashboardRunnable(this, helper.getReportDesignHandle(name, in, options));
		runnable.setReportName(name);
		return runnable;
	}

	/**
	 * Opens the data mart design with open BIRT's model, as a report design.
	 */
	public IDatamartRunnable openDatamartDesign(String name, InputStream in, Map options) throws BirtException
	{
		return new DatamartRunnable(new DataMartHandle(helper.getReportDesignHandle(name, in, options).getModule()));
	}

	public IDashboardRunnable createDashboardRunnable(IDashboardHandle dashboard)
	{
		return new DashboardRunnable(this, ((DesignElementHandle) dashboard).getModuleHandle());
	}

	public IDatamartRunnable createDatamartRunnable(DataMartHandle datamart)
	{
		return new DatamartRunnable(datamart);
	}

	/**
	 * Opens the file with open BIRT's model (SessionHandle.openModule).
	 */
	public ModuleHandle openModule(String fileName, Map options) throws BirtException
	{
		return new DesignEngine(new DesignConfig()).newSessionHandle(ULocale.getDefault()).openModule(fileName,
				new ModuleOption(options));
	}

	public IDashboardDocument createDashboardDocument(String name, IArchiveFile archive)
	{
		return new DashboardDocument(name, archive);
	}

	public IDashboardDocument openDashboardDocument(IArchiveFile archive) throws BirtException
	{
		return DashboardDocument.open(this, archive);
	}

	public IDatamartStorage createDatamartStorage(IArchiveFile archive)
	{
		return new DatamartStorage(archive.getName(), archive);
	}

	public IDatamartStorage openDatamartStorage(IArchiveFile archive) throws BirtException
	{
		return DatamartStorage.open(this, archive);
	}

	public IDashboardRunTask createDashboardRunTask()
	{
		return new DashboardRunTask(this);
	}

	public IDashboardRenderTask createDashboardRenderTask()
	{
		return new DashboardRenderTask(this);
	}

	public IDashboardExtractTask createDashboardExtractTask()
	{
		return new DashboardExtractTask(this);
	}

	public IDatamartRunTask createDatamartRunTask()
	{
		return new DatamartRunTask(this);
	}

	/**
	 * The InfoApp engine for APP_ENGINE, otherwise the open BIRT engine
	 * extension of that name.
	 */
	public Object getExtension(String name)
	{
		return APP_ENGINE.equals(name) ? appEngine : getEngineExtension(name);
	}
}
