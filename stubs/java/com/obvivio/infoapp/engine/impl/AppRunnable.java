/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): an opened application. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.model.api.ApplicationHandle;
import com.obvivio.infoapp.model.api.Project;

/**
 * An opened application.
 */
public class AppRunnable implements IAppRunnable
{
	private ApplicationHandle application;

	public AppRunnable(Project project)
	{
		this.application = new ApplicationHandle(project);
	}

	public ApplicationHandle getApplication()
	{
		return application;
	}
}
