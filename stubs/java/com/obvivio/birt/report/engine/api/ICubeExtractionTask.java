/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the cube extraction task. */
package com.obvivio.birt.report.engine.api;

import java.util.List;

import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IExtractionTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.InstanceID;

/**
 * Extracts cube data of a report document; created by
 * createEngineTask("actuate.cubeExtract").
 */
public interface ICubeExtractionTask extends IExtractionTask
{

	void setReportDocument(IReportDocument document);

	void setQuery(ICubeQueryDefinition query);

	void selectBookmark(String bookmark);

	void selectCube(String cubeName);

	void setInstanceID(InstanceID iid);

	void selectGroups(String[] groupNames);

	void setMirrorStartingLevel(String level);

	void setMaxRows(int maxRows);

	/**
	 * The cubes of the selected element (BIRT IResultSetItem).
	 */
	List getCubes() throws EngineException;
}
