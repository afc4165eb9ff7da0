/*
 * Checks that a gadget wait ends early when generation outlasts the engine's gadget timeout. The
 * test writes a copy of the example dashboard with a 4000 ms sleep in it and starts a waiter
 * thread on its salesTable gadget. Once that thread is in a timed wait, it runs the generation in
 * a second thread. It then measures how long the run goes on after the waiter returns.
 */
package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.IWaitGadgetGenerationTask;
import com.obvivio.reportapi.engine.dataType.GenerationStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * With serverType=View the engine's gadget monitor ends the wait for a
 * gadget that runs past gadgetGenerationTimeout.
 */
public class GadgetTimeoutTest extends EngineTestBase
{

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		Properties properties = new Properties( );
		properties.setProperty( "serverType", "View" );
		// Much smaller than the 60 the wait task sets for itself, so a release during the run
		// comes from this setting.
		properties.setProperty( "gadgetGenerationTimeout", "1" );
		startEngine( properties );
	}

	/** Does the job in a thread of its own. */
	private static Thread start( ThrowingRunnable job )
	{
		// Runnable cannot throw checked exceptions, so they are wrapped; a failure only ends this
		// thread and never reaches the test thread directly.
		Thread thread = new Thread( ( ) -> {
			try
			{
				job.run( );
			}
			catch ( Throwable e )
			{
				throw new IllegalStateException( e );
			}
		} );
		thread.start( );
		return thread;
	}

	@Test( timeout = 30000 )
	public void gadgetPastTimeoutIsEnded( ) throws Exception
	{
		// the example dashboard whose data set takes 4 s to open
		File slow = new File( folder, "slow.dashboard" );
		String design = new String( Files.readAllBytes( new File( VOLUME, "sales.dashboard" ).toPath( ) ),
				StandardCharsets.UTF_8 );
		// If "count = 0;" is absent, replace changes nothing, the run is fast and the timing
		// assertion fails.
		Files.write( slow.toPath( ), design.replace( "count = 0;", "count = 0; java.lang.Thread.sleep( 4000 );" )
				.getBytes( StandardCharsets.UTF_8 ) );
		LocalRepositoryFile output = outputFile( "slow.dashboarddocument" );
		IReportGenerationTask task = prepare( engine.createReportGenerationTask( ) );
		task.setExecutableFile( new LocalRepositoryFile( "/slow.dashboard", slow.getPath( ) ) );
		task.setOutputFile( output );
		task.setIsSynchronousJob( true );
		// The same logical path the waiter reads at setInputFile, so both tasks refer to one
		// document.
		task.setDashboardGadgets( new String[]{"salesTable"}, output.getLogicalPath( ) );
		IWaitGadgetGenerationTask wait = prepare( engine.createGadgetGenerationTask( ) );
		wait.setInputFile( output.getLogicalPath( ) );
		wait.setGadgetName( "salesTable" );
		wait.setTimeout( 60 );
		Thread waiter = start( ( ) -> perform( wait ) );
		// The run starts only once the waiter sits in a timed wait, so the wait is under way
		// first; the 30000 ms test timeout bounds this loop.
		while ( waiter.getState( ) != Thread.State.TIMED_WAITING )
			Thread.sleep( 5 );
		Thread runner = start( ( ) -> run( task ) );
		waiter.join( );
		// Taken when the waiter has returned; the run still has over 1000 ms of its 4000 ms sleep
		// left.
		long released = System.currentTimeMillis( );
		runner.join( );
		// released by the monitor, well before the end of the run
		assertTrue( System.currentTimeMillis( ) - released > 1000 );
		assertEquals( GenerationStatus.FINISHED, wait.getGadgetGenerationStatus( ) );
	}
}
