/*
 * Maps a sort direction name, case-insensitively, to an engine code: "asc" gives 0 and "des" gives
 * 1, while "desc" or any other name raises JREMException 17056.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SortDirection
{

	static Map<String, Integer> SORT_DIRCTION_MAP = null;

	/**
	 * Set only after the map is filled, so a thread that sees true also sees the full map;
	 * initializeSortMap rechecks it under the lock.
	 */
	static volatile boolean initializedSortMap = false;

	public static int convertToEngineSortDirection( String direction,
			Locale locale ) throws JREMException
	{
		if ( !initializedSortMap )
		{
			initializeSortMap( );
		}
		if ( SORT_DIRCTION_MAP.containsKey( direction.toUpperCase( ) ) )
		{
			return SORT_DIRCTION_MAP.get( direction.toUpperCase( ) )
					.intValue( );
		}
		throw new JREMException( 17056,
				direction, locale );
	}

	private synchronized static void initializeSortMap( )
	{
		if ( initializedSortMap )
			return;
		SORT_DIRCTION_MAP = new HashMap<String, Integer>( );
		SORT_DIRCTION_MAP.put( "ASC", 0 ); //$NON-NLS-1$
		SORT_DIRCTION_MAP.put( "DES", 1 ); //$NON-NLS-1$
		initializedSortMap = true;
	}
}
