package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.reportapi.engine.JremUtil;

import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.emitter.config.IConfigurableOption;

/**
 * Maps BIRT parameter and emitter-option data types to the integer type codes of the parameter
 * value parser, and builds parser values from JREM data types.
 */
public class ParameterValueUtil {
	
	public static IParameterValue getIParameterValueFromObject(Object value, int jremDataType )
	{
		// Converts the JREM type with JremUtil before the parser builds the value.
		return ParameterUtil.getIParameterValueFromObject(value, JremUtil.convertJREMDataTypeToParserDataType(jremDataType));
	}

	/**
	 * An unknown BIRT type yields 0, the same code as TYPE_STRING, so the initial -1 is never
	 * returned.
	 */
	public static int convertBIRTDataTypeToParserDataType(int iType)
	{
		int jType = -1;
		switch(iType)
		{
		case IParameterDefn.TYPE_STRING:
			jType = 0;
			break;
		case IParameterDefn.TYPE_FLOAT:
			jType = 2;
			break;
		case IParameterDefn.TYPE_DECIMAL:
			jType = 3;
			break;
		case IParameterDefn.TYPE_DATE_TIME:
			jType = 1;
			break;
		case IParameterDefn.TYPE_BOOLEAN:
			jType = 6;
			break;
		case IParameterDefn.TYPE_INTEGER:
			jType = 4;
			break;
		case IParameterDefn.TYPE_DATE:
			jType = 7;
			break;
		case IParameterDefn.TYPE_TIME:
			jType = 8;
			break;
		default:
			jType = 0;
		break;
		}
		return jType;
	}
	
	/**
	 * Uses the same codes as the BIRT mapping for the four types they share. Any other option
	 * type, including null, yields 0, as STRING does.
	 */
	public static int convertBIRTEmitterOptionDataTypeToParserDataType(IConfigurableOption.DataType iType)
	{
		if (iType == IConfigurableOption.DataType.BOOLEAN)
		{
			return 6;
		}
		else if (iType == IConfigurableOption.DataType.FLOAT)
		{
			return 2;
		}
		else if (iType == IConfigurableOption.DataType.INTEGER)
		{
			return 4;
		}
		else if (iType == IConfigurableOption.DataType.STRING)
		{
			return 0;
		}
		return 0;
	}
}
