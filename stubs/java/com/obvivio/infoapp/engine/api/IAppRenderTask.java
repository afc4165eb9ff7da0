/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): the app render task. */
package com.obvivio.infoapp.engine.api;

import java.io.OutputStream;

/**
 * Renders a screen of an application document, or the metadata of its data
 * views when data view names are set.
 */
public interface IAppRenderTask extends IAppTask
{

	void setScreenDesignName(String name);

	void setScreenName(String name);

	void setDeviceName(String name);

	void setDataViewNames(String[] names);

	void setOutputStream(OutputStream out);

	void render() throws AppException;
}
