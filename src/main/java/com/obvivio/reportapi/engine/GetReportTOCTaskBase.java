/*
 * Gathers the start node, depth flag and stream for a subclass to serialise into. A null from
 * getOutputStream means serialisation failed.
 */
package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Map;

/**
 * Base of TOC tasks (task type 3).
 */
public abstract class GetReportTOCTaskBase extends ReportDocumentOperationTask implements IGetReportTOCTask
{
	protected Map component = null;
	/**
	 * The default false limits output to two levels.
	 */
	protected boolean recursiveFlag = false;
	protected OutputStream output = null;

	public GetReportTOCTaskBase(IReportEngine engine)
	{
		super(engine, 3);
	}

	public void setComponent(Map component)
	{
		this.component = component;
	}

	public void setRecursiveFlag(boolean recursiveFlag)
	{
		this.recursiveFlag = recursiveFlag;
	}

	public void setOutputStream(OutputStream output)
	{
		this.output = output;
	}

	public OutputStream getOutputStream()
	{
		return output;
	}
}
