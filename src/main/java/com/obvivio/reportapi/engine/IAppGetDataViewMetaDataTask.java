package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

import java.io.OutputStream;

/**
 * Gets the metadata of data views of an app document.
 */
public interface IAppGetDataViewMetaDataTask extends ITask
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

	void setDataViewNames(String[] dataViews);
}
