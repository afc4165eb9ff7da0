package com.obvivio.reportapi.engine.birt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Watches gadgets in "generating" state and drops from tracking the ones that
 * take longer than the time out, waking up whoever waits for them.
 */
public class GadgetGenerationMonitor
{
	private static Logger logger = Logger.getLogger( GadgetGenerationMonitor.class.getName( ) );

	private static final long CHECK_INTERVAL_MS = 1000;

	private final long timeoutInMS;

	/**
	 * Lower case dashboard name -> gadget name -> time its generation started
	 */
	private final Map<String, Map<String, Long>> startTimes = new HashMap<String, Map<String, Long>>( );

	/**
	 * Lower case dashboard name -> JREM task id generating it
	 */
	private final Map<String, Integer> taskIds = new HashMap<String, Integer>( );

	private Timer timer = null;

	/**
	 * @param timeoutInSeconds time out of one gadget generation; no check if <= 0
	 */
	public GadgetGenerationMonitor( int timeoutInSeconds )
	{
		this.timeoutInMS = timeoutInSeconds * 1000L;
	}

	public synchronized void start( )
	{
		if ( timeoutInMS <= 0 )
			return;
		timer = new Timer( "GadgetGenerationMonitor", true );
		timer.schedule( new TimerTask( ) {

			public void run( )
			{
				checkTimeOut( );
			}
		}, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS );
	}

	public synchronized void stopMonitoringGadgetGeneration( )
	{
		if ( timer != null )
		{
			timer.cancel( );
			timer = null;
		}
		startTimes.clear( );
		taskIds.clear( );
	}

	/**
	 * Removes any state of the dashboard before its generation starts over.
	 */
	public synchronized void initMonitorForDashboardGeneration( String dashboardName )
	{
		startTimes.remove( dashboardName.toLowerCase( ) );
		taskIds.remove( dashboardName.toLowerCase( ) );
	}

	public synchronized void addGadget( String lcDashboardName, String gadgetName, Integer jremTaskId )
	{
		Map<String, Long> gadgets = startTimes.get( lcDashboardName );
		if ( gadgets == null )
		{
			gadgets = new HashMap<String, Long>( );
			startTimes.put( lcDashboardName, gadgets );
		}
		gadgets.put( gadgetName, Long.valueOf( System.currentTimeMillis( ) ) );
		taskIds.put( lcDashboardName, jremTaskId );
	}

	public synchronized void removeGadgetFromMonitor( String lcDashboardName, String gadgetName )
	{
		Map<String, Long> gadgets = startTimes.get( lcDashboardName );
		if ( gadgets == null )
			return;
		gadgets.remove( gadgetName );
		if ( gadgets.isEmpty( ) )
		{
			startTimes.remove( lcDashboardName );
			taskIds.remove( lcDashboardName );
		}
	}

	/*
	 * Marks every timed out gadget as no longer tracked (status 1), which
	 * wakes its waiters and removes it from this monitor.
	 */
	private void checkTimeOut( )
	{
		List<String[]> expired = new ArrayList<String[]>( );
		long now = System.currentTimeMillis( );
		synchronized ( this )
		{
			for ( Map.Entry<String, Map<String, Long>> dashboard : startTimes.entrySet( ) )
			{
				Iterator<Map.Entry<String, Long>> it = dashboard.getValue( ).entrySet( ).iterator( );
				while ( it.hasNext( ) )
				{
					Map.Entry<String, Long> gadget = it.next( );
					if ( now - gadget.getValue( ).longValue( ) > timeoutInMS )
					{
						expired.add( new String[]{dashboard.getKey( ), gadget.getKey( )} );
						logger.warning( "Generation of gadget " + gadget.getKey( ) + " of dashboard "
								+ dashboard.getKey( ) + " (task " + taskIds.get( dashboard.getKey( ) )
								+ ") timed out; it is no longer tracked." );
					}
				}
			}
		}
		DashboardGenerationManager manager = DashboardGenerationManager.getInstatnce( );
		for ( String[] gadget : expired )
		{
			removeGadgetFromMonitor( gadget[0], gadget[1] );
			// the dashboard may have been reset meanwhile
			if ( manager.checkGadgetGeneration( gadget[0], gadget[1] ).intValue( ) != Integer.MIN_VALUE )
				manager.notifyGadgetGeneration( gadget[0], gadget[1], 1 );
		}
	}
}
