/*
 * Holds the input of a wait-for-gadget request (input file, gadget name, timeout) and the two
 * results that subclasses fill in, under task type 17 passed to Task.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.engine.dataType.GenerationStatus;

/**
 * Base of wait gadget generation tasks (task type 17).
 */
public abstract class WaitGadgetGenerationTaskBase extends Task implements IWaitGadgetGenerationTask
{
	protected String inputFile = null;
	protected String gadgetName = null;
	/**
	 * Zero until setTimeout is called; this class gives the value no meaning.
	 */
	protected int timeout = 0;
	/**
	 * Both results stay null until a subclass assigns them.
	 */
	protected Boolean dashboardGenerationDone = null;
	protected GenerationStatus gadgetGenerationStatus = null;

	public WaitGadgetGenerationTaskBase(IReportEngine engine)
	{
		super(engine, 17);
	}

	public void setInputFile(String inputFile)
	{
		this.inputFile = inputFile;
	}

	public void setGadgetName(String gadgetName)
	{
		this.gadgetName = gadgetName;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public Boolean getDashboardGenerationDone()
	{
		return dashboardGenerationDone;
	}

	public GenerationStatus getGadgetGenerationStatus()
	{
		return gadgetGenerationStatus;
	}
}
