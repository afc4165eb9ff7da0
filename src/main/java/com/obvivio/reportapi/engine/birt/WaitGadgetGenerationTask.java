package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IWaitGadgetGenerationTask;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.WaitGadgetGenerationTaskBase;
import com.obvivio.reportapi.engine.dataType.GenerationStatus;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Waits for one gadget, or for the whole dashboard when no gadget name is given, for up to timeout
 * seconds.
 */
public class WaitGadgetGenerationTask extends WaitGadgetGenerationTaskBase implements
		IWaitGadgetGenerationTask
{
	private static Logger logger = Logger
			.getLogger( WaitGadgetGenerationTask.class.getName( ) );

	public WaitGadgetGenerationTask( IReportEngine engine )
	{
		super( engine );
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IWaitGadgetGenerationTask#doTask()
	 */
	public void doTask( ) throws JREMException
	{

		logger
				.log(
						Level.INFO,
						"Start BIRT WaitGadgetGenerationTask execution.\nSoapRequestID: {0} TaskID: {1} InputFile: {2} GadgetName: {3} Volume: {4} Time: {5}",
						new Object[]{
								getSoapRequestID( ),
								taskID,
								inputFile,
								gadgetName,
								getVolumeName( ),
								JremUtil.formatCurrentTime( ) } );		
		
		try
		{
			DashboardGenerationManager dashboardGenerationManager = DashboardGenerationManager
					.getInstatnce( );
			dashboardGenerationDone = dashboardGenerationManager
					.checkDashboardGeneration( inputFile );
			checkGadgetStatus( inputFile, gadgetName,
					dashboardGenerationManager );
		}
		finally
		{
			JremUtil.logTimeOfTask( "End BIRT WaitGadgetGenerationTask." ); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks the gadget status
	 * @param reportFileName 
	 * @param gadgetName 
	 * @param dashboardGenerationManager 
	 * @throws JREMException
	 */
	private void checkGadgetStatus( String reportFileName, String gadgetName,
			DashboardGenerationManager dashboardGenerationManager ) throws JREMException
	{
		if ( gadgetName != null )
		{
			Integer LOCK = dashboardGenerationManager.checkGadgetGeneration(
					reportFileName, gadgetName );
			// Status codes: -1 means registered but not started, 0 means generating, 1 means done,
			// and MIN_VALUE means the dashboard item expired. Other values leave
			// gadgetGenerationStatus unchanged.
			switch ( LOCK.intValue( ) )
			{
				case -1 :
					// The gadget is not generated but it has records in the manager.
					// The generation is not started;
					waitUntilTimeOut(LOCK, timeout)	;
					// Still -1 after a full wait means TIME_OUT. Any other code is evaluated
					// again, so a gadget that moved to 0 gets one further wait.
					if ( dashboardGenerationManager.checkGadgetGeneration( reportFileName, gadgetName ).intValue( ) == -1 )
						gadgetGenerationStatus = GenerationStatus.TIME_OUT;
					else
						checkGadgetStatus(reportFileName,gadgetName,dashboardGenerationManager);
					break;
				case 0 :
					// The gadget is not generated. it is under generating;
					waitUntilTimeOut(LOCK, timeout)	;
					gadgetGenerationStatus = recheckGadgetStatus(reportFileName,gadgetName,dashboardGenerationManager) ;
					break;
				case 1 :
					// The gadget is generated;
					gadgetGenerationStatus = GenerationStatus.FINISHED;
					break;
				case Integer.MIN_VALUE :
					// The dashboard transient file may be expired.
					String errMsg = "The specified dashboard document {0} appears to have expired. Can not get the generation status of gadget {1}"; 
					logger.log( Level.WARNING, errMsg, new Object[]{reportFileName,gadgetName});
					throw new JREMException(
							17071,
							getLocale( ) );
			}	
		}
		else{
			// The waitGadgetGenerationTask handles dashborad generation;
			// Wait for the dashboard generation until the lock is notified or  timeout;
			dashboardGenerationManager.waitForDashbordGeneration( reportFileName,
					timeout*1000 );
			dashboardGenerationDone = dashboardGenerationManager.checkDashboardGeneration(reportFileName) ;
		}
	}
	
	/**
	 * Rechecks the gadget status in case it had to wait
	 * @param reportFileName
	 * @param gadgetName
	 * @param dashboardGenerationManager
	 * @return
	 * @throws JREMException
	 */
	private GenerationStatus recheckGadgetStatus( String reportFileName, String gadgetName,
			DashboardGenerationManager dashboardGenerationManager ) throws JREMException
	{
		Integer LOCK = dashboardGenerationManager.checkGadgetGeneration(
				reportFileName, gadgetName );
		GenerationStatus status = null;
		// Here a 0 after waiting counts as TIME_OUT and 2 as CANCELED. -1 or any unlisted code
		// returns null.
		switch ( LOCK.intValue( ))
		{
			case 0 :
				status = GenerationStatus.TIME_OUT;
				break;
			case 1 :
				status = GenerationStatus.FINISHED;
				break;
			case 2 :
				status = GenerationStatus.CANCELED;
				break;
			case Integer.MIN_VALUE :
				// The dashboard transient file may be expired.
				throw new JREMException( 17071, getLocale( ) );
		}
		return status;
	}

	/**
	 * literally! wait for timeout secs or lock being notified;
	 * @param LOCK
	 * @param timeout
	 */
	private void waitUntilTimeOut( Integer LOCK, int timeout )
	{
		// Waits on the Integer instance returned by the manager, so a notify on that same object
		// ends the wait early. A timeout of 0 waits until notified. An interrupt ends the wait and
		// restores the thread's interrupt flag.
		synchronized ( LOCK )
		{
			try
			{
				LOCK.wait( timeout*1000 );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread( ).interrupt( );
			}
		}
	}
}
