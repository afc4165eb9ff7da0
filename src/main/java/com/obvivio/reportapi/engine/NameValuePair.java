package com.obvivio.reportapi.engine;

/**
 * An entry of a selection list: the value and the text shown for it.
 */
public class NameValuePair
{

	/**
	 * The name is the text shown for the value.
	 */
	private String name;
	private String value;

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
}
