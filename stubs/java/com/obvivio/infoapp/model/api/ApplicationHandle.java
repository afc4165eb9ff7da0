/* Stand-in for the InfoApp engine (com.obvivio.infoapp.model.api): an application. */
package com.obvivio.infoapp.model.api;

/**
 * An application model.
 */
public class ApplicationHandle
{
	private Project project;

	public ApplicationHandle(Project project)
	{
		this.project = project;
	}

	public Project getProject()
	{
		return project;
	}

	/**
	 * The stand-in model keeps images as files of the application: the handle
	 * names the file.
	 */
	public ImageResourceHandle getImageResource(String screenDesign, String device, String screen, String locale,
			String imageName)
	{
		return new ImageResourceHandle(imageName);
	}
}
