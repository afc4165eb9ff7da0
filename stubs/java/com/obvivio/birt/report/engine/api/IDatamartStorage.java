/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): a data mart storage. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.IDocument;

/**
 * The generated data of a data mart, with the design it was generated from.
 */
public interface IDatamartStorage extends IDocument
{

	/**
	 * The design the data mart was generated from, null before a run.
	 */
	IDatamartRunnable getDatamartRunnable();
}
