package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.reportapi.engine.JremUtil;

import org.eclipse.birt.report.engine.emitter.config.IConfigurableOption;

public class ParameterValueUtil {
	
	public static IParameterValue getIParameterValueFromObject(Object value, int birtParameterDataType )
	{
		return ParameterUtil.getIParameterValueFromObject(value, JremUtil.convertJREMDataTypeToParserDataType(birtParameterDataType));
	}

	public static int convertBIRTDataTypeToParserDataType(int iType)
	{
		int jType = -1;
		switch(iType)
		{
		case 1:
			jType = 0;
			break;
		case 2:
			jType = 2;
			break;
		case 3:
			jType = 3;
			break;
		case 4:
			jType = 1;
			break;
		case 5:
			jType = 6;
			break;
		case 6:
			jType = 4;
			break;
		case 7:
			jType = 7;
			break;
		case 8:
			jType = 8;
			break;
		default:
			jType = 0;
		break;
		}
		return jType;
	}
	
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
