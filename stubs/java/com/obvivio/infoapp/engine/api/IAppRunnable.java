/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.api): an opened application. */
package com.obvivio.infoapp.engine.api;

import com.obvivio.infoapp.model.api.ApplicationHandle;

/**
 * An opened InfoApp application.
 */
public interface IAppRunnable
{

	ApplicationHandle getApplication();
}
