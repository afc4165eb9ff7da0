/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api.impl): the cube extraction task. */
package com.obvivio.birt.report.engine.api.impl;

import com.obvivio.birt.report.engine.api.ICubeExtractionTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDataExtractionOption;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ExtractionResults;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.api.impl.ResultMetaData;
import org.eclipse.birt.report.engine.api.impl.ResultSetItem;
import org.eclipse.birt.report.engine.extension.IDataExtractionExtension;
import org.eclipse.birt.report.engine.extension.internal.ExtensionManager;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;

/**
 * Extracts cube data of a report document. A plain stand-in: it runs the
 * cube's data set through open BIRT, grouped by the cube's levels with the
 * measures aggregated by their functions, and hands the rows to open BIRT's
 * data extraction extension of the option's format.
 */
public class CubeExtractionTask extends EngineTask implements ICubeExtractionTask
{
	private IReportDocument document;

	private String cubeName;

	private String bookmark;

	private InstanceID instance;

	private String[] groups;

	private int maxRows = -1;

	private IFilterDefinition[] filters;

	private ISortDefinition[] sorts;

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

	/** Selects the cube of the report item at the bookmark. */
	public void selectBookmark(String bookmark)
	{
		this.bookmark = bookmark;
	}

	public void selectCube(String cubeName)
	{
		this.cubeName = cubeName;
	}

	/** Selects the cube of the report item of the instance. */
	public void setInstanceID(InstanceID iid)
	{
		this.instance = iid;
	}

	/**
	 * The levels and measures to extract, by name; the measures are
	 * aggregated over the levels left out.
	 */
	public void selectGroups(String[] groupNames)
	{
		this.groups = groupNames;
	}

	public void setMirrorStartingLevel(String level)
	{
	}

	public void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}

	/**
	 * One result set per cube of the document (or the selected cube), its
	 * levels and measures as columns.
	 */
	public List getCubes() throws EngineException
	{
		List cubes = new ArrayList();
		String name = getCubeName();
		boolean all = name == null && bookmark == null && instance == null;
		try
		{
			for (Object cube : getDesign().getAllCubes())
			{
				if (!all && !((CubeHandle) cube).getName().equals(name))
				{
					continue;
				}
				QueryDefinition query = createQuery((CubeHandle) cube, null);
				cubes.add(new ResultSetItem(((CubeHandle) cube).getName(), new ResultMetaData(query)));
			}
		}
		catch (BirtException e)
		{
			throw new EngineException(e);
		}
		return cubes;
	}

	/** Cube filters on the levels and measures, as data["name"] conditions. */
	public void setFilters(IFilterDefinition[] filters)
	{
		this.filters = filters;
	}

	/** Sorts on the levels and measures, by name. */
	public void setSorts(ISortDefinition[] sorts)
	{
		this.sorts = sorts;
	}

	public Object extract()
	{
		return null;
	}

	/**
	 * Writes one row per member combination of the selected cube; a cube the
	 * document lacks is an error of the task.
	 */
	public void extract(IExtractionOption option) throws BirtException
	{
		String name = getCubeName();
		CubeHandle handle = name == null ? null : getDesign().findCube(name);
		if (handle == null)
		{
			executionContext.addException(new EngineException("The document {0} has no cube {1}.",
					new Object[] {document.getName(), name}));
			return;
		}
		DataSessionContext context = new DataSessionContext(DataSessionContext.MODE_DIRECT_PRESENTATION,
				handle.getModuleHandle());
		context.setAppContext(getAppContext());
		DataRequestSession session = DataRequestSession.newSession(context);
		try
		{
			QueryDefinition query = createQuery(handle, groups);
			for (int i = 0; filters != null && i < filters.length; i++)
			{
				IScriptExpression column = ((IConditionalExpression) filters[i].getExpression()).getExpression();
				((ScriptExpression) column).setText(column.getText().replace("data[", "row["));
				query.addFilter(filters[i]);
			}
			sort(query.getGroups());
			IResultIterator rows = session.executeQuery(query, null, null, null).getResultIterator();
			IDataExtractionExtension extension = ExtensionManager.getInstance().createDataExtractionExtensionByFormat(
					option.getOutputFormat());
			extension.initialize(executionContext.getReportContext(), (IDataExtractionOption) option);
			extension.output(new ExtractionResults(rows, new ResultMetaData(query), groups, 0, maxRows));
			extension.release();
		}
		finally
		{
			session.shutdown();
		}
	}

	/**
	 * A sort on a level orders that level's group; one on a measure orders the
	 * innermost group.
	 */
	private void sort(List<GroupDefinition> levels)
	{
		for (int i = 0; sorts != null && i < sorts.length && !levels.isEmpty(); i++)
		{
			GroupDefinition group = levels.get(levels.size() - 1);
			for (GroupDefinition level : levels)
			{
				if (level.getName().equals(sorts[i].getColumn()))
				{
					group = level;
				}
			}
			SortDefinition sort = new SortDefinition();
			sort.setExpression(ExpressionUtil.createJSRowExpression(sorts[i].getColumn()));
			sort.setSortDirection(sorts[i].getSortDirection());
			group.addSort(sort);
		}
	}

	private ModuleHandle getDesign()
	{
		return (ModuleHandle) document.getReportRunnable().getDesignHandle();
	}

	/**
	 * The cube of the report item that the bookmark or the instance names, else
	 * the cube selected by name.
	 */
	private String getCubeName()
	{
		InstanceID iid = bookmark != null ? document.getBookmarkInstance(bookmark) : instance;
		if (iid == null)
		{
			return bookmark != null ? null : cubeName;
		}
		DesignElementHandle item = getDesign().getElementByID(iid.getComponentID());
		return item == null ? null : item.getStringProperty("cube");
	}

	/**
	 * The cube's data set grouped by its levels (all, or those named), one row
	 * per member combination (distinct rows) with the measures (all, or those
	 * named) aggregated.
	 */
	private QueryDefinition createQuery(CubeHandle cube, String[] names) throws BirtException
	{
		List<String> selected = names == null ? null : Arrays.asList(names);
		QueryDefinition query = new QueryDefinition();
		query.setDataSetName(((TabularCubeHandle) cube).getDataSet().getQualifiedName());
		query.setDistinctValue(true);
		String lastGroup = null;
		for (Object dimension : cube.getContents(CubeHandle.DIMENSIONS_PROP))
		{
			HierarchyHandle hierarchy = ((DimensionHandle) dimension).getDefaultHierarchy();
			for (int i = 0; i < hierarchy.getLevelCount(); i++)
			{
				TabularLevelHandle level = (TabularLevelHandle) hierarchy.getLevel(i);
				if (selected == null || selected.contains(level.getName()))
				{
					String key = ExpressionUtil.createJSDataSetRowExpression(level.getColumnName());
					GroupDefinition group = new GroupDefinition(level.getName());
					group.setKeyExpression(key);
					query.addGroup(group);
					query.addBinding(createBinding(level.getName(), new ScriptExpression(key),
							level.getDisplayLabel(), level.getDataType()));
					lastGroup = level.getName();
				}
			}
		}
		for (Object group : cube.getContents(CubeHandle.MEASURE_GROUPS_PROP))
		{
			for (Object content : ((MeasureGroupHandle) group).getContents(MeasureGroupHandle.MEASURES_PROP))
			{
				MeasureHandle measure = (MeasureHandle) content;
				if (selected == null || selected.contains(measure.getName()))
				{
					// the measure's type is that of the aggregate, not of its argument
					Binding binding = createBinding(measure.getName(), null,
							measure.getDisplayLabel(), measure.getDataType());
					binding.addArgument(new ScriptExpression(measure.getMeasureExpression()));
					binding.setAggrFunction(DataAdapterUtil.adaptModelAggregationType(measure.getFunction()));
					if (lastGroup != null)
					{
						binding.addAggregateOn(lastGroup);
					}
					query.addBinding(binding);
				}
			}
		}
		return query;
	}

	private Binding createBinding(String name, ScriptExpression expression, String label, String dataType)
			throws BirtException
	{
		Binding binding = new Binding(name, expression);
		binding.setDisplayName(label);
		binding.setDataType(DataAdapterUtil.adaptModelDataType(dataType));
		return binding;
	}
}
