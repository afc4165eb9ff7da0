package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.engine.dataType.GenerationStatus;

/**
 * Waits until a dashboard or one of its gadgets has been generated, or the
 * timeout has passed.
 */
public interface IWaitGadgetGenerationTask extends ITask
{
	/**
	 * @param inputFile full path of the dashboard document
	 */
	void setInputFile(String inputFile);

	/**
	 * @param gadgetName gadget to wait for; null waits for the dashboard
	 */
	void setGadgetName(String gadgetName);

	/**
	 * @param timeout in seconds
	 */
	void setTimeout(int timeout);

	Boolean getDashboardGenerationDone();

	GenerationStatus getGadgetGenerationStatus();
}
