/*
 * Collects the settings of a report view request through setters into protected fields, for
 * subclasses to read when they render; nothing here checks or combines them. The constructor
 * passes task type 2 to ReportDocumentOperationTask. Every field starts null or false except
 * outputProperties, which starts as an empty map.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IOutputRepositoryFile;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of view report tasks (task type 2): holds the render request.
 */
public abstract class ViewReportTaskBase extends ReportDocumentOperationTask implements IViewReportTask
{
	/**
	 * Null means the caller never set the value; the setters store whatever they get, null
	 * included.
	 */
	protected String outputFormat = null;
	protected OutputStream output = null;
	protected IOutputRepositoryFile outputFile = null;
	protected List<ReportParameterValue> parameters = null;
	protected Map viewProperties = null;
	protected String pageRange = null;
	protected String pageId = null;
	protected String gadget = null;
	protected Object reportDesign = null;
	protected String printerName = null;
	protected Map printerOptions = null;
	protected Object metaDataFilter = null;
	protected String connectionHandle = null;
	protected boolean isAsynchronousJob = false;
	/**
	 * No setter replaces this map here, so the one created with the task is the one
	 * getOutputProperties hands out.
	 */
	protected Map<String, Object> outputProperties = new HashMap<String, Object>();

	public ViewReportTaskBase(IReportEngine engine)
	{
		super(engine, 2);
	}

	public void setOutputFormat(String outputFormat)
	{
		this.outputFormat = outputFormat;
	}

	public void setOutputStream(OutputStream output)
	{
		this.output = output;
	}

	public void setOutputFile(IOutputRepositoryFile outputFile)
	{
		this.outputFile = outputFile;
	}

	public void setParameters(List<ReportParameterValue> parameters)
	{
		this.parameters = parameters;
	}

	public void setViewProperties(Map viewProperties)
	{
		this.viewProperties = viewProperties;
	}

	public void setPageRange(String pageRange)
	{
		this.pageRange = pageRange;
	}

	public void setPageId(String pageId)
	{
		this.pageId = pageId;
	}

	public void setGadget(String gadget)
	{
		this.gadget = gadget;
	}

	public void setReportDesign(Object reportDesign)
	{
		this.reportDesign = reportDesign;
	}

	public void setPrinterName(String printerName)
	{
		this.printerName = printerName;
	}

	public void setPrinterOptions(Map printerOptions)
	{
		this.printerOptions = printerOptions;
	}

	public void setMetaDataFilter(Object metaDataFilter)
	{
		this.metaDataFilter = metaDataFilter;
	}

	public void setConnectionHandle(String connectionHandle)
	{
		this.connectionHandle = connectionHandle;
	}

	public void setIsAsynchronousJob(boolean isAsynchronousJob)
	{
		this.isAsynchronousJob = isAsynchronousJob;
	}

	/**
	 * Returns the map itself, not a copy, so entries put into it by a subclass or a caller are
	 * seen by both.
	 */
	public Map<String, Object> getOutputProperties()
	{
		return outputProperties;
	}
}
