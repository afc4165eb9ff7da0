/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app data task. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDataTask;
import com.obvivio.infoapp.model.api.ApplicationHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.mozilla.javascript.NativeObject;
import org.w3c.dom.Element;

/**
 * Extracts the rows of a data view of the document as CSV: a line of column
 * names, with the metadata a line of column types, then the rows that pass
 * the filters, in the order of the sorts, from the start row (0 based), at
 * most the maximum rows (all when not positive).
 */
public class AppDataTask extends AppTask implements IAppDataTask
{
	private static Logger logger = Logger.getLogger(AppDataTask.class.getName());

	private String dataViewName;

	private boolean exportMetaData;

	private String[] columns;

	private int maxRow;

	private int startRow;

	private IFilterDefinition[] filters;

	private ISortDefinition[] sorts;

	public AppDataTask(ReportEngine engine)
	{
		super(engine, TASK_DATAEXTRACTION);
	}

	public void setDataViewName(String name)
	{
		this.dataViewName = name;
	}

	public void setExportMetaData(boolean exportMetaData)
	{
		this.exportMetaData = exportMetaData;
	}

	/**
	 * @param columns the columns to extract, all when null or empty
	 */
	public void setColumns(String[] columns)
	{
		this.columns = columns;
	}

	public void setMaxRow(int maxRow)
	{
		this.maxRow = maxRow;
	}

	public void setStartRow(int startRow)
	{
		this.startRow = startRow;
	}

	public void setFilters(IFilterDefinition[] filters)
	{
		this.filters = filters;
	}

	public void setSorts(ISortDefinition[] sorts)
	{
		this.sorts = sorts;
	}

	public void extract() throws AppException
	{
		logger.fine("extract data view " + dataViewName + " of " + screenDesignName + " rows " + startRow + "+"
				+ maxRow + (exportMetaData ? " with metadata" : ""));
		changeStatusToRunning();
		try
		{
			Element dataView = getDataView(document.getScreen(screenDesignName, screenName), dataViewName);
			List<Element> all = ApplicationHandle.children(dataView, "column");
			String[] names = new String[all.size()];
			String[] types = new String[all.size()];
			for (int i = 0; i < all.size(); i++)
			{
				names[i] = all.get(i).getAttribute("name");
				types[i] = all.get(i).getAttribute("type");
			}
			List<Integer> chosen = new ArrayList<Integer>();
			for (String name : columns == null || columns.length == 0 ? names : columns)
			{
				int index = Arrays.asList(names).indexOf(name);
				if (index < 0)
					throw new AppException("no column " + name + " in data view " + dataViewName, null);
				chosen.add(index);
			}
			StringBuilder sb = new StringBuilder();
			appendLine(sb, chosen, names);
			if (exportMetaData)
				appendLine(sb, chosen, types);
			List<Object[]> rows = filterAndSort(ApplicationHandle.children(dataView, "row"), names, types);
			int end = maxRow > 0 ? Math.min(rows.size(), startRow + maxRow) : rows.size();
			for (int r = startRow; r < end; r++)
				appendLine(sb, chosen, (String[]) rows.get(r)[0]);
			write(sb);
		}
		finally
		{
			changeStatusToStopped();
		}
	}

	/**
	 * The rows (their text, then their values of the column types) that pass
	 * every filter, as BIRT evaluates it on the row, sorted by the sorts.
	 */
	private List<Object[]> filterAndSort(List<Element> rows, String[] names, String[] types) throws AppException
	{
		List<Object[]> kept = new ArrayList<Object[]>();
		ScriptContext context = new ScriptContext();
		try
		{
			for (Element row : rows)
			{
				String[] text = row.getTextContent().trim().split(",");
				Object[] values = new Object[names.length];
				NativeObject scope = new NativeObject();
				for (int i = 0; i < names.length; i++)
				{
					values[i] = DataTypeUtil.convert(text[i], typeCode(types[i]));
					scope.put(names[i], scope, values[i]);
				}
				ScriptContext rowContext = context.newContext(null, Collections.<String, Object>singletonMap("row", scope));
				boolean accepted = true;
				for (int f = 0; filters != null && f < filters.length; f++)
					accepted &= Boolean.TRUE.equals(ScriptEvalUtil.evalExpr(filters[f].getExpression(), rowContext, "filter", 1));
				if (accepted)
					kept.add(new Object[] {text, values});
			}
		}
		catch (BirtException e)
		{
			throw new AppException("cannot filter data view " + dataViewName + ": " + e.getMessage(), e);
		}
		finally
		{
			context.close();
		}
		for (int s = (sorts == null ? 0 : sorts.length) - 1; s >= 0; s--)
		{
			final int column = Arrays.asList(names).indexOf(sorts[s].getColumn());
			if (column < 0)
				throw new AppException("no column " + sorts[s].getColumn() + " in data view " + dataViewName, null);
			final int direction = sorts[s].getSortDirection() == ISortDefinition.SORT_DESC ? -1 : 1;
			Collections.sort(kept, new Comparator<Object[]>()
			{
				@SuppressWarnings({"unchecked", "rawtypes"})
				public int compare(Object[] a, Object[] b)
				{
					return direction * ((Comparable) ((Object[]) a[1])[column]).compareTo(((Object[]) b[1])[column]);
				}
			});
		}
		return kept;
	}

	/** The BIRT data type of a column type name, a string when it names none. */
	private static int typeCode(String type)
	{
		for (int code = DataType.ANY_TYPE; code <= DataType.JAVA_OBJECT_TYPE; code++)
			if (DataType.getName(code).equalsIgnoreCase(type))
				return code;
		return DataType.STRING_TYPE;
	}

	private static void appendLine(StringBuilder sb, List<Integer> chosen, String[] values)
	{
		for (int i = 0; i < chosen.size(); i++)
			sb.append((i == 0 ? "" : ",") + values[chosen.get(i)]);
		sb.append("\n");
	}
}
