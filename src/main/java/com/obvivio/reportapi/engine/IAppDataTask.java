package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

import java.io.OutputStream;

/**
 * Extracts the data of a data view of an app document.
 */
public interface IAppDataTask extends ITask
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

	void setDataViewName(String dataViewName);

	void setColumns(String[] columns);

	void setFilters(FilterCondition[] filters);

	void setSorts(SortCriteria[] sorts);

	void setStartRow(int startRow);

	void setMaxRow(int maxRow);

	void setExportMetaData(boolean exportMetaData);
}
