/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): an opened data mart design. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.IDatamartRunnable;
import com.obvivio.birt.report.model.api.DataMartHandle;

/**
 * A data mart design.
 */
public class DatamartRunnable implements IDatamartRunnable
{
	private DataMartHandle design;

	public DatamartRunnable(DataMartHandle design)
	{
		this.design = design;
	}

	public DataMartHandle getDatamartDesign()
	{
		return design;
	}
}
