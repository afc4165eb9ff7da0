/* Stand-in for the InfoApp engine (com.obvivio.infoapp.model.api): an image of an application. */
package com.obvivio.infoapp.model.api;

/**
 * An image: a file of the application, or embedded data.
 */
public class ImageResourceHandle
{
	private String file;

	public ImageResourceHandle(String file)
	{
		this.file = file;
	}

	/**
	 * Path relative to the application, null for an embedded image.
	 */
	public String getFile()
	{
		return file;
	}

	/**
	 * None: the stand-in model embeds no images.
	 */
	public byte[] getData()
	{
		return null;
	}
}
