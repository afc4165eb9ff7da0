/* Stand-in for the vendor's BIRT model extension (com.obvivio.birt.report.model.api): a data mart design. */
package com.obvivio.birt.report.model.api;

import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.interfaces.IReportDesignModel;

/**
 * A data mart design module; the stand-in's module is a report design.
 */
public class DataMartHandle extends ModuleHandle
{

	public DataMartHandle(Module module)
	{
		super(module);
	}

	public SlotHandle getCubes()
	{
		return getSlot(IReportDesignModel.CUBE_SLOT);
	}

	/**
	 * Open BIRT's model has no incremental update setting: a data mart is
	 * always generated in full.
	 */
	public boolean isEnableIncremetalUpdate()
	{
		return false;
	}
}
