package com.obvivio.reportapi.engine;

/**
 * A filter of a data request: a column (or an expression when set), an
 * operation and its operands.
 */
public class FilterCondition
{

	private String expression;
	private String columnName;
	private String operation;
	private String operand1;
	private String operand2;
	private String[] operand3;
	private String scriptId;

	/**
	 * The filtered expression; null to filter the column.
	 */
	public String getExpression( )
	{
		return expression;
	}

	public void setExpression( String expression )
	{
		this.expression = expression;
	}

	public String getColumnName( )
	{
		return columnName;
	}

	public void setColumnName( String columnName )
	{
		this.columnName = columnName;
	}

	public String getOperation( )
	{
		return operation;
	}

	public void setOperation( String operation )
	{
		this.operation = operation;
	}

	public String getOperand1( )
	{
		return operand1;
	}

	public void setOperand1( String operand1 )
	{
		this.operand1 = operand1;
	}

	public String getOperand2( )
	{
		return operand2;
	}

	public void setOperand2( String operand2 )
	{
		this.operand2 = operand2;
	}

	/**
	 * The operand list of the in / not-in operations.
	 */
	public String[] getOperand3( )
	{
		return operand3;
	}

	public void setOperand3( String[] operand3 )
	{
		this.operand3 = operand3;
	}

	/**
	 * "constant" if the operands are constants, else the script id of the
	 * operand expressions.
	 */
	public String getScriptId( )
	{
		return scriptId;
	}

	public void setScriptId( String scriptId )
	{
		this.scriptId = scriptId;
	}
}
