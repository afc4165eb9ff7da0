/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): the app data task. */
package com.obvivio.infoapp.engine.api;

import java.io.OutputStream;

import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;

/**
 * Extracts the data of a data view of an application screen.
 */
public interface IAppDataTask extends IAppTask
{

	void setScreenDesignName(String name);

	void setScreenName(String name);

	void setDeviceName(String name);

	void setDataViewName(String name);

	void setExportMetaData(boolean exportMetaData);

	void setColumns(String[] columns);

	void setMaxRow(int maxRow);

	void setStartRow(int startRow);

	void setFilters(IFilterDefinition[] filters);

	void setSorts(ISortDefinition[] sorts);

	void setOutputStream(OutputStream out);

	void extract() throws AppException;
}
