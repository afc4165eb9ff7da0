package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IOutputRepositoryFile;

/**
 * Runs an app and writes the app document.
 */
public interface IAppRunTask extends ITask
{
	void setAppName(String appName);

	void setOutputFile(IOutputRepositoryFile file);
}
