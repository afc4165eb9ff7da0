/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): an app document. */
package com.obvivio.infoapp.engine.api;

/**
 * The generated document of an application.
 */
public interface IAppDocument
{

	void close();
}
