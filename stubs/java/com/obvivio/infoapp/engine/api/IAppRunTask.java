/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): the app run task. */
package com.obvivio.infoapp.engine.api;

/**
 * Generates the document of an application.
 */
public interface IAppRunTask extends IAppTask
{

	void run() throws AppException;
}
