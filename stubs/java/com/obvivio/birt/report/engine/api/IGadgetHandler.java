/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the gadget generation callback. */
package com.obvivio.birt.report.engine.api;

/**
 * Receives the progress of a dashboard run, gadget by gadget.
 */
public interface IGadgetHandler
{
	int STATUS_GENERATING = 0;

	int STATUS_FINISHED = 1;

	int STATUS_CANCELLED = 2;

	int STATUS_ERROR = 3;

	/**
	 * @param status one of the STATUS_ codes
	 */
	void onGadgetStatus(String gadgetName, int status);

	/**
	 * Called once when the run ends.
	 */
	void onDashboardFinished();
}
