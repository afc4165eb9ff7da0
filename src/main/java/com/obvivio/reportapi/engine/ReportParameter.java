/*
 * A plain data holder for one parameter definition: each field is set and read through its own
 * accessor, with no validation, defaults or links between fields. Unset references stay null, ints
 * 0 and flags false. The getIs... getters box their primitive with Boolean.valueOf and so never
 * return null, while the other getters return primitives or the stored references.
 */
package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Definition of a report parameter (or of a conversion option) returned to
 * the client.
 */
public class ReportParameter
{

	private String name;
	private String displayName;
	private String promptText;
	private String helpText;
	private String groupName;
	private String groupPromptText;
	private boolean startExpanded;
	/**
	 * Stored as given; nothing here checks that the name refers to another parameter.
	 */
	private String cascadingParentName;
	/**
	 * The numeric codes for dataType, controlType and columnType are not checked here; any int is
	 * stored as given.
	 */
	private int dataType;
	private int controlType;
	private String columnName;
	private int columnType;
	private boolean allowEmptyValue;
	private int autoSuggestThreshold;
	private boolean isPassword;
	private boolean isAdHoc;
	private boolean isHidden;
	/**
	 * When true, the matching ReportParameterValue carries its values "|"-separated; this class
	 * itself does not split anything.
	 */
	private boolean isMultiValue;
	private boolean dynamicSelectionList;
	private String pattern;
	private boolean mustMatch;
	private List<String> operatorList;
	/**
	 * The default is kept as text. Whether it is null or an expression is carried by the two flags
	 * below, which are not checked against this value, so a non-null defaultValue can coexist with
	 * isDefaultValueNull set to true.
	 */
	private String defaultValue;
	private boolean isDefaultValueNull;
	private boolean isDefaultValueExpr;
	private List<NameValuePair> selectNameValueList;

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getDisplayName( )
	{
		return displayName;
	}

	public void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}

	public String getPromptText( )
	{
		return promptText;
	}

	public void setPromptText( String promptText )
	{
		this.promptText = promptText;
	}

	public String getHelpText( )
	{
		return helpText;
	}

	public void setHelpText( String helpText )
	{
		this.helpText = helpText;
	}

	public String getGroupName( )
	{
		return groupName;
	}

	public void setGroupName( String groupName )
	{
		this.groupName = groupName;
	}

	public String getGroupPromptText( )
	{
		return groupPromptText;
	}

	public void setGroupPromptText( String groupPromptText )
	{
		this.groupPromptText = groupPromptText;
	}

	/**
	 * Unlike the getIs... flags, this getter and getAllowEmptyValue, getDynamicSelectionList and
	 * getMustMatch return a primitive boolean.
	 */
	public boolean getStartExpanded( )
	{
		return startExpanded;
	}

	public void setStartExpanded( boolean startExpanded )
	{
		this.startExpanded = startExpanded;
	}

	public String getCascadingParentName( )
	{
		return cascadingParentName;
	}

	public void setCascadingParentName( String cascadingParentName )
	{
		this.cascadingParentName = cascadingParentName;
	}

	/**
	 * The JREM data type (0 string, 1 boolean, 3 date-time, 4 float,
	 * 5 integer, 8 date, 9 time).
	 */
	public int getDataType( )
	{
		return dataType;
	}

	public void setDataType( int dataType )
	{
		this.dataType = dataType;
	}

	public int getControlType( )
	{
		return controlType;
	}

	public void setControlType( int controlType )
	{
		this.controlType = controlType;
	}

	public String getColumnName( )
	{
		return columnName;
	}

	public void setColumnName( String columnName )
	{
		this.columnName = columnName;
	}

	public int getColumnType( )
	{
		return columnType;
	}

	public void setColumnType( int columnType )
	{
		this.columnType = columnType;
	}

	public boolean getAllowEmptyValue( )
	{
		return allowEmptyValue;
	}

	public void setAllowEmptyValue( boolean allowEmptyValue )
	{
		this.allowEmptyValue = allowEmptyValue;
	}

	public int getAutoSuggestThreshold( )
	{
		return autoSuggestThreshold;
	}

	public void setAutoSuggestThreshold( int autoSuggestThreshold )
	{
		this.autoSuggestThreshold = autoSuggestThreshold;
	}

	/**
	 * Boolean.valueOf returns the shared TRUE or FALSE instance, so callers get a non-null object
	 * they may compare by value or by identity.
	 */
	public Boolean getIsPassword( )
	{
		return Boolean.valueOf( isPassword );
	}

	public void setIsPassword( boolean isPassword )
	{
		this.isPassword = isPassword;
	}

	public Boolean getIsAdHoc( )
	{
		return Boolean.valueOf( isAdHoc );
	}

	public void setIsAdHoc( boolean isAdHoc )
	{
		this.isAdHoc = isAdHoc;
	}

	public Boolean getIsHidden( )
	{
		return Boolean.valueOf( isHidden );
	}

	public void setIsHidden( boolean isHidden )
	{
		this.isHidden = isHidden;
	}

	public Boolean getIsMultiValue( )
	{
		return Boolean.valueOf( isMultiValue );
	}

	public void setIsMultiValue( boolean isMultiValue )
	{
		this.isMultiValue = isMultiValue;
	}

	public boolean getDynamicSelectionList( )
	{
		return dynamicSelectionList;
	}

	public void setDynamicSelectionList( boolean dynamicSelectionList )
	{
		this.dynamicSelectionList = dynamicSelectionList;
	}

	public String getPattern( )
	{
		return pattern;
	}

	public void setPattern( String pattern )
	{
		this.pattern = pattern;
	}

	public boolean getMustMatch( )
	{
		return mustMatch;
	}

	public void setMustMatch( boolean mustMatch )
	{
		this.mustMatch = mustMatch;
	}

	public List<String> getOperatorList( )
	{
		return operatorList;
	}

	/**
	 * The caller's list is kept, not copied, so changes made to it later are visible through
	 * getOperatorList.
	 */
	public void setOperatorList( List<String> operatorList )
	{
		this.operatorList = operatorList;
	}

	public String getDefaultValue( )
	{
		return defaultValue;
	}

	public void setDefaultValue( String defaultValue )
	{
		this.defaultValue = defaultValue;
	}

	public Boolean getIsDefaultValueNull( )
	{
		return Boolean.valueOf( isDefaultValueNull );
	}

	public void setIsDefaultValueNull( boolean isDefaultValueNull )
	{
		this.isDefaultValueNull = isDefaultValueNull;
	}

	public Boolean getIsDefaultValueExpr( )
	{
		return Boolean.valueOf( isDefaultValueExpr );
	}

	public void setIsDefaultValueExpr( boolean isDefaultValueExpr )
	{
		this.isDefaultValueExpr = isDefaultValueExpr;
	}

	/**
	 * The selection list, may be null.
	 */
	public List<NameValuePair> getSelectNameValueList( )
	{
		return selectNameValueList;
	}

	public void setSelectNameValueList( List<NameValuePair> selectNameValueList )
	{
		// Stored by reference, not copied; the getter hands back this same list.
		this.selectNameValueList = selectNameValueList;
	}
}
