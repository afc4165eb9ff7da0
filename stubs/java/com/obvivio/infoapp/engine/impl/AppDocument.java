/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): an app document. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.IAppDocument;

/**
 * The document of an application; the stand-in writes nothing to its archive.
 */
public class AppDocument implements IAppDocument
{

	/**
	 * Nothing to release: the archive belongs to the caller, which closes it.
	 */
	public void close()
	{
	}
}
