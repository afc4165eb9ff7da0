/*
 * Mutable bean for one schema column, where each getter returns exactly what its setter stored.
 */
package com.obvivio.reportapi.engine;

/**
 * A column of a result set schema.
 */
public class DataColumn
{

	private String name;
	private String alias;
	/**
	 * Defaults to 0 until set, and nothing keeps it in step with typeName.
	 */
	private int dataType;
	private String typeName;
	private String label;
	/**
	 * Both booleans default to false, so a column whose flags were never set reports as hidden and
	 * not exportable.
	 */
	private boolean visibility;
	private boolean allowExport;

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getAlias( )
	{
		return alias;
	}

	public void setAlias( String alias )
	{
		this.alias = alias;
	}

	/**
	 * The BIRT column data type.
	 */
	public int getDataType( )
	{
		return dataType;
	}

	public void setDataType( int dataType )
	{
		this.dataType = dataType;
	}

	public String getTypeName( )
	{
		return typeName;
	}

	public void setTypeName( String typeName )
	{
		this.typeName = typeName;
	}

	public String getLabel( )
	{
		return label;
	}

	public void setLabel( String label )
	{
		this.label = label;
	}

	public boolean getVisibility( )
	{
		return visibility;
	}

	public void setVisibility( boolean visibility )
	{
		this.visibility = visibility;
	}

	public boolean getAllowExport( )
	{
		return allowExport;
	}

	public void setAllowExport( boolean allowExport )
	{
		this.allowExport = allowExport;
	}
}
