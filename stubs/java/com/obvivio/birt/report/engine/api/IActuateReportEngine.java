/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the engine interface. */
package com.obvivio.birt.report.engine.api;

import com.obvivio.birt.report.model.api.DataMartHandle;
import com.obvivio.birt.report.model.api.dashboard.IDashboardHandle;

import java.io.InputStream;
import java.util.Map;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * The report engine with the vendor additions: dashboards, data marts,
 * modules and named engine extensions.
 */
public interface IActuateReportEngine extends IReportEngine
{

	/**
	 * Opens a dashboard design; the options are those of openReportDesign.
	 */
	IDashboardRunnable openDashboardDesign(String name, InputStream in, Map options) throws BirtException;

	/**
	 * Opens a data mart design; the options are those of openReportDesign.
	 */
	IDatamartRunnable openDatamartDesign(String name, InputStream in, Map options) throws BirtException;

	IDashboardRunnable createDashboardRunnable(IDashboardHandle dashboard);

	IDatamartRunnable createDatamartRunnable(DataMartHandle datamart);

	/**
	 * Opens a library or a design file with the given module options.
	 */
	ModuleHandle openModule(String fileName, Map options) throws BirtException;

	/**
	 * Creates a new dashboard document in a writable archive.
	 */
	IDashboardDocument createDashboardDocument(String name, IArchiveFile archive) throws BirtException;

	IDashboardDocument openDashboardDocument(IArchiveFile archive) throws BirtException;

	/**
	 * Creates a new data mart storage in a writable archive.
	 */
	IDatamartStorage createDatamartStorage(IArchiveFile archive) throws BirtException;

	IDatamartStorage openDatamartStorage(IArchiveFile archive) throws BirtException;

	IDashboardRunTask createDashboardRunTask();

	IDashboardRenderTask createDashboardRenderTask();

	IDashboardExtractTask createDashboardExtractTask();

	IDatamartRunTask createDatamartRunTask();

	/**
	 * Returns the engine extension of the given name, or null.
	 */
	Object getExtension(String name);
}
