package com.obvivio.reportapi.engine;

/**
 * A sort key of a data request.
 */
public class SortCriteria
{

	private String columnName;
	private String sortDirection;

	public String getColumnName( )
	{
		return columnName;
	}

	public void setColumnName( String columnName )
	{
		this.columnName = columnName;
	}

	/**
	 * "ASC" or "DES".
	 */
	public String getSortDirection( )
	{
		return sortDirection;
	}

	public void setSortDirection( String sortDirection )
	{
		this.sortDirection = sortDirection;
	}
}
