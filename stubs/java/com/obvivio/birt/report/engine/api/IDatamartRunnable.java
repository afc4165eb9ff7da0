/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): an opened data mart design. */
package com.obvivio.birt.report.engine.api;

import com.obvivio.birt.report.model.api.DataMartHandle;

import org.eclipse.birt.report.engine.api.IRunnable;

/**
 * An opened data mart design.
 */
public interface IDatamartRunnable extends IRunnable
{

	DataMartHandle getDatamartDesign();
}
