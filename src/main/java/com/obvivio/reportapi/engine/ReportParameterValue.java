package com.obvivio.reportapi.engine;

/**
 * A parameter (or conversion option) value given by the client; the value
 * of a multi-value parameter is "|"-separated.
 */
public class ReportParameterValue
{

	private String name;
	private String value;
	private Boolean isValueNull;
	private String displayName;

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue( )
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	/**
	 * True if the value is null; may itself be null (not null).
	 */
	public Boolean getIsValueNull( )
	{
		return isValueNull;
	}

	public void setIsValueNull( Boolean isValueNull )
	{
		this.isValueNull = isValueNull;
	}

	public String getDisplayName( )
	{
		return displayName;
	}

	public void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}
}
