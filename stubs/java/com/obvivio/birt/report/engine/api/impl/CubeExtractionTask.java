/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the cube extraction task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.ICubeExtractionTask;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Extracts cube data of a report document. A plain stand-in: it lists no
 * cubes and extracts nothing.
 */
public class CubeExtractionTask extends EngineTask implements ICubeExtractionTask
{
	private static Logger logger = Logger.getLogger(CubeExtractionTask.class.getName());

	private IReportDocument document;

	private String cube;

	public CubeExtractionTask(ReportEngine engine)
	{
		super(engine, TASK_DATAEXTRACTION);
	}

	public void setReportDocument(IReportDocument document)
	{
		this.document = document;
	}

	public void setQuery(ICubeQueryDefinition query)
	{
	}

	public void selectBookmark(String bookmark)
	{
	}

	public void selectCube(String cubeName)
	{
		this.cube = cubeName;
	}

	public void setInstanceID(InstanceID iid)
	{
	}

	public void selectGroups(String[] groupNames)
	{
	}

	public void setMirrorStartingLevel(String level)
	{
	}

	public void setMaxRows(int maxRows)
	{
	}

	public List getCubes()
	{
		return Collections.EMPTY_LIST;
	}

	public void setFilters(IFilterDefinition[] filters)
	{
	}

	public void setSorts(ISortDefinition[] sorts)
	{
	}

	public Object extract()
	{
		return null;
	}

	public void extract(IExtractionOption option)
	{
		logger.fine("extract cube " + cube + " of " + document.getName());
	}
}
