/* Stand-in for the InfoApp engine (com.obvivio.infoapp.model.api): an image of an application. */
package com.obvivio.infoapp.model.api;

/**
 * An image: a file of the application, or embedded data.
 */
public class ImageResourceHandle
{
	private String file;

	private byte[] data;

	public ImageResourceHandle(String file, byte[] data)
	{
		this.file = file;
		this.data = data;
	}

	/**
	 * Path relative to the application, null for an embedded image.
	 */
	public String getFile()
	{
		return file;
	}

	public byte[] getData()
	{
		return data;
	}
}
