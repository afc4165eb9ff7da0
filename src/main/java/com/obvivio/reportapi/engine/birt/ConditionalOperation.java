/*
 * Translates a filter operation name, matched without regard to case, into the BIRT
 * IConditionalExpression operator code. The lookup table is built lazily on first use: callers
 * test the volatile flag without locking, and the synchronized builder tests it again, so
 * concurrent first callers fill the table only once. A name missing from the table raises
 * JREMException 17058 in the caller's locale.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IConditionalExpression;

/**
 * Maps a filter operation name to the BIRT conditional operator.
 */
public class ConditionalOperation
{

	static Map<String, Integer> OPERATION_MAP = null;

	/**
	 * Written last, after every entry is put, so a caller that reads true also sees the filled
	 * map.
	 */
	static volatile boolean initializedOperationMap = false;

	public static int convertToEngineConditionalOperation( String operation,
			Locale locale ) throws JREMException
	{
		if ( !initializedOperationMap )
		{
			initializeOperationMap( );
		}
		// The operation must not be null. Upper-casing with Locale.ENGLISH keeps keys stable under
		// any default locale, e.g. "not_in" becomes "NOT_IN" and maps to OP_NOT_IN.
		if ( OPERATION_MAP.containsKey( operation.toUpperCase( Locale.ENGLISH ) ) )
		{
			return OPERATION_MAP.get( operation.toUpperCase( Locale.ENGLISH ) ).intValue( );
		}
		// Reached for any name not in the table, such as "CONTAINS".
		throw new JREMException( 17058, operation, locale );
	}

	private synchronized static void initializeOperationMap( )
	{
		// Another thread may have built the table while this one waited for the lock.
		if ( initializedOperationMap )
			return;
		// Keys are upper case to match the upper-cased lookup.
		OPERATION_MAP = new HashMap<String, Integer>( );
		OPERATION_MAP.put( "EQ", IConditionalExpression.OP_EQ ); //$NON-NLS-1$
		OPERATION_MAP.put( "NE", IConditionalExpression.OP_NE ); //$NON-NLS-1$
		OPERATION_MAP.put( "LT", IConditionalExpression.OP_LT ); //$NON-NLS-1$
		OPERATION_MAP.put( "LE", IConditionalExpression.OP_LE ); //$NON-NLS-1$
		OPERATION_MAP.put( "GE", IConditionalExpression.OP_GE ); //$NON-NLS-1$
		OPERATION_MAP.put( "GT", IConditionalExpression.OP_GT ); //$NON-NLS-1$
		OPERATION_MAP.put( "BETWEEN", IConditionalExpression.OP_BETWEEN ); //$NON-NLS-1$
		OPERATION_MAP.put( "NOT_BETWEEN", IConditionalExpression.OP_NOT_BETWEEN ); //$NON-NLS-1$
		OPERATION_MAP.put( "NULL", IConditionalExpression.OP_NULL ); //$NON-NLS-1$
		OPERATION_MAP.put( "NOT_NULL", IConditionalExpression.OP_NOT_NULL ); //$NON-NLS-1$
		OPERATION_MAP.put( "TRUE", IConditionalExpression.OP_TRUE ); //$NON-NLS-1$
		OPERATION_MAP.put( "FALSE", IConditionalExpression.OP_FALSE ); //$NON-NLS-1$
		OPERATION_MAP.put( "LIKE", IConditionalExpression.OP_LIKE ); //$NON-NLS-1$
		OPERATION_MAP.put( "NOT_LIKE", IConditionalExpression.OP_NOT_LIKE ); //$NON-NLS-1$
		OPERATION_MAP.put( "MATCH", IConditionalExpression.OP_MATCH ); //$NON-NLS-1$
		OPERATION_MAP.put( "NOT_MATCH", IConditionalExpression.OP_NOT_MATCH ); //$NON-NLS-1$
		OPERATION_MAP.put( "TOP_N", IConditionalExpression.OP_TOP_N ); //$NON-NLS-1$
		OPERATION_MAP.put( "BOTTOM_N", IConditionalExpression.OP_BOTTOM_N ); //$NON-NLS-1$
		OPERATION_MAP.put( "TOP_PERCENT", IConditionalExpression.OP_TOP_PERCENT ); //$NON-NLS-1$
		OPERATION_MAP.put( "BOTTOM_PERCENT", IConditionalExpression.OP_BOTTOM_PERCENT ); //$NON-NLS-1$
		OPERATION_MAP.put( "IN", IConditionalExpression.OP_IN ); //$NON-NLS-1$
		OPERATION_MAP.put( "NOT_IN", IConditionalExpression.OP_NOT_IN ); //$NON-NLS-1$
		initializedOperationMap = true;
	}
}
