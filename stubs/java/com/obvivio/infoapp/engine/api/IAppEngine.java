/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): the app engine. */
package com.obvivio.infoapp.engine.api;

import com.obvivio.infoapp.model.api.Project;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.model.api.ModuleOption;

/**
 * Opens InfoApp applications and documents and creates their tasks; obtained
 * from the report engine as extension "com.obvivio.infoapp.engine".
 */
public interface IAppEngine
{

	IAppRunnable openRunnable(Project project, ModuleOption options) throws AppException;

	/**
	 * Creates a new app document in a writable archive.
	 */
	IAppDocument createDocument(String name, IArchiveFile archive) throws AppException;

	IAppDocument openDocument(IArchiveFile archive) throws AppException;

	IAppRunTask createRunTask();

	IAppRenderTask createRenderTask();

	IAppDataTask createDataTask();
}
