package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

import java.io.OutputStream;

/**
 * Streams an image resource of an app.
 */
public interface IAppGetImageTask extends ITask
{
	/**
	 * @param appName path of the app
	 */
	void setAppName(String appName);

	void setDesignName(String designName);

	void setScreenName(String screenName);

	void setDeviceName(String deviceName);

	/**
	 * @param file the app document
	 */
	void setInputFile(IInputRepositoryFile file);

	void setOutputStream(OutputStream stream);

	void setImageName(String imageName);
}
