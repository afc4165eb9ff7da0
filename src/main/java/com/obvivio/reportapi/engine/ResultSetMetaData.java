/*
 * A plain holder pairing a query's name and display name with its columns; nothing is validated or
 * derived.
 */
package com.obvivio.reportapi.engine;

/**
 * The schema of a result set (query) of a report.
 */
public class ResultSetMetaData
{

	private String queryName;
	private String displayName;
	private DataColumn[] arraryOfDataColumn;

	public String getQueryName( )
	{
		return queryName;
	}

	public void setQueryName( String queryName )
	{
		this.queryName = queryName;
	}

	public String getDisplayName( )
	{
		return displayName;
	}

	public void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}

	public DataColumn[] getArraryOfDataColumn( )
	{
		return arraryOfDataColumn;
	}

	/**
	 * The array is stored and returned as the same reference, so element changes by either side
	 * are shared.
	 */
	public void setArraryOfDataColumn( DataColumn[] arraryOfDataColumn )
	{
		this.arraryOfDataColumn = arraryOfDataColumn;
	}
}
