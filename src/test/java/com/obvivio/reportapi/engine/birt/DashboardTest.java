/*
 * Tests dashboard jobs on one engine, started once for the class with default settings. The class
 * setup runs the example dashboard into a shared dashboard document, which the render, page count,
 * extraction and result-set tests then read. The wait tests each run into a document of their own
 * and start gadget waiters on separate threads through startWait. startWait returns only once a
 * waiter is parked in a timed wait or has ended, so those waiters are already waiting when the
 * generation run begins. Refusal checks go through assertRefused and look at the message's code
 * prefix and at the name it reports.
 */
package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.common.util.FileType;
import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.IDataExtractionTask;
import com.obvivio.reportapi.engine.IGetPageCount;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.IWaitGadgetGenerationTask;
import com.obvivio.reportapi.engine.dataType.GenerationStatus;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example dashboard into a dashboard document, renders, counts and
 * extracts its gadgets and waits for their generation, through the engine
 * that ReportEngineManager starts.
 */
public class DashboardTest extends EngineTestBase
{

	private static final String DASHBOARD = "/sales.dashboard";

	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		// Empty properties, so the engine starts with its default settings.
		startEngine( new Properties( ) );
		document = outputFile( "sales.dashboarddocument" );
		// noSuchGadget is also requested here, and unknownGadgetIsRefused later renders it from
		// this same document.
		run( prepareDashboard( document, "titleLabel", "salesTable", "noSuchGadget" ) );
	}

	/**
	 * Returns the run prepared but not yet executed, so callers can start waiters before calling
	 * run; the output's logical path goes along with the gadget names.
	 */
	private static IReportGenerationTask prepareDashboard( LocalRepositoryFile output,
			String... gadgets ) throws Exception
	{
		IReportGenerationTask task = prepareRun( DASHBOARD, output, true );
		task.setDashboardGadgets( gadgets, output.getLogicalPath( ) );
		return task;
	}

	/**
	 * A null gadget name waits for the dashboard as a whole, as the dashboard waiters in
	 * runReleasesGadgetAndDashboardWaiters use it.
	 */
	private static IWaitGadgetGenerationTask prepareWait( LocalRepositoryFile dashboard,
			String gadget, int timeout ) throws Exception
	{
		IWaitGadgetGenerationTask task = engine.createGadgetGenerationTask( );
		prepare( task );
		task.setInputFile( dashboard.getLogicalPath( ) );
		task.setGadgetName( gadget );
		task.setTimeout( timeout );
		task.doPrepare( );
		return task;
	}

	/** Runs the task in a thread of its own, returned once the task waits. */
	private static Thread startWait( IWaitGadgetGenerationTask task ) throws Exception
	{
		// A Runnable cannot throw the checked JREMException, so it is rethrown unchecked; that
		// only ends the thread, and it is the later status asserts that fail the test.
		Thread thread = new Thread( ( ) -> {
			try
			{
				task.doTask( );
			}
			catch ( JREMException e )
			{
				throw new IllegalStateException( e );
			}
		} );
		thread.start( );
		// Polls every 5 ms; the isAlive check also ends the loop when the task returns or throws
		// before it ever waits.
		while ( thread.isAlive( ) && thread.getState( ) != Thread.State.TIMED_WAITING )
		{
			Thread.sleep( 5 );
		}
		return thread;
	}

	private static String render( String gadget, String format ) throws Exception
	{
		IViewReportTask task = prepareView( document, format, null );
		task.setFileType( FileType.DASHBOARDDOCUMENT );
		// The file type is set to the dashboard document kind, and the view property names the
		// single gadget to render.
		task.setViewProperties( Collections.singletonMap( "BIRTDashboardGadget", gadget ) );
		return view( task );
	}

	private static String extract( String resultSet ) throws Exception
	{
		IDataExtractionTask task = engine.createDataExtractionTask( );
		prepare( task );
		task.setReportFile( document );
		// The result set is named by the gadget, the same name that
		// listsResultSetOfGeneratedGadget finds.
		task.setComponent( Collections.singletonMap( "resultSetName", resultSet ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		perform( task );
		return new String( out.toByteArray( ), StandardCharsets.UTF_8 );
	}

	@Test
	public void runReleasesGadgetAndDashboardWaiters( ) throws Exception
	{
		LocalRepositoryFile output = outputFile( "run.dashboarddocument" );
		IReportGenerationTask task = prepareDashboard( output, "titleLabel", "salesTable" );
		IWaitGadgetGenerationTask gadget = prepareWait( output, "salesTable", 60 );
		// Two dashboard-level waiters check that one completion releases more than one waiter on
		// the same document.
		IWaitGadgetGenerationTask first = prepareWait( output, null, 60 );
		IWaitGadgetGenerationTask second = prepareWait( output, null, 60 );
		Thread[] waiters = { startWait( gadget ), startWait( first ), startWait( second ) };
		run( task );
		for ( Thread waiter : waiters )
		{
			// Waits up to 10 s for each waiter; a waiter still alive after that means the run
			// never released it.
			waiter.join( 10000 );
			assertFalse( waiter.isAlive( ) );
		}
		assertEquals( GenerationStatus.FINISHED, gadget.getGadgetGenerationStatus( ) );
		assertTrue( first.getDashboardGenerationDone( ) );
		assertTrue( second.getDashboardGenerationDone( ) );
	}

	@Test
	public void rendersGadgetToHtml( ) throws Exception
	{
		String html = render( "salesTable", "html" );
		// Cells 1 and 60 must show, while the dashboard title text must not, so only the table
		// gadget was rendered.
		assertTrue( html.contains( ">1<" ) );
		assertTrue( html.contains( ">60<" ) );
		assertFalse( html.contains( "Sales Dashboard" ) );
	}

	@Test
	public void viewerRequestRendersFirstPageOfGadget( ) throws Exception
	{
		// An empty format is a viewer request, which renders only the first page; that page ends
		// at 40, so 41 is absent.
		String html = render( "salesTable", "" );
		assertTrue( html.contains( ">40<" ) );
		assertFalse( html.contains( ">41<" ) );
	}

	@Test
	public void countsPagesOfGadget( ) throws Exception
	{
		IGetPageCount task = engine.createGetPageCountTask( );
		prepare( task );
		task.setReportFile( document );
		task.setGadget( "salesTable" );
		perform( task );
		// The first page holds rows 1 to 40 and the remaining rows up to 60 make a second, which
		// gives 2.
		assertEquals( 2, task.getPageCount( ) );
	}

	@Test
	public void extractsGadgetResultSetAsCsv( ) throws Exception
	{
		// Splits on CR LF or LF; there are 61 lines, and the last, lines[60], holds 60 and 750, so
		// one line comes before the 60 rows.
		String[] lines = extract( "salesTable" ).split( "\r?\n" );
		assertEquals( 61, lines.length );
		assertEquals( "60,750", lines[60] );
	}

	@Test
	public void listsResultSetOfGeneratedGadget( ) throws Exception
	{
		// The string resultSets gives here is the result set name followed by the columns ROWNUM
		// and AMOUNT.
		assertEquals( "[salesTable, ROWNUM, AMOUNT]", resultSets( document ) );
	}

	@Test
	public void cancelledGadgetEndsCanceled( ) throws Exception
	{
		LocalRepositoryFile output = outputFile( "cancel.dashboarddocument" );
		// salesTable again keeps the run going while the waiter reads the cancel
		IReportGenerationTask task = prepareDashboard( output, "salesTable", "titleLabel", "salesTable" );
		IWaitGadgetGenerationTask wait = prepareWait( output, "titleLabel", 60 );
		Thread waiter = startWait( wait );
		Thread runner = new Thread( ( ) -> {
			try
			{
				run( task );
			}
			catch ( Exception e )
			{
				throw new IllegalStateException( e );
			}
		} );
		runner.start( );
		// The cancel is repeated every millisecond for as long as the run lasts, since the moment
		// titleLabel is pending or running is not known.
		while ( runner.isAlive( ) )
		{
			task.cancelGadgetGeneration( new String[]{"titleLabel"} );
			Thread.sleep( 1 );
		}
		waiter.join( 10000 );
		assertEquals( GenerationStatus.CANCELED, wait.getGadgetGenerationStatus( ) );
	}

	@Test( timeout = 30000 )
	public void waitForGadgetNeverStartedTimesOut( ) throws Exception
	{
		LocalRepositoryFile output = outputFile( "queued.dashboarddocument" );
		// This run is prepared but never executed, so salesTable is never generated and the waiter
		// can only end at its timeout.
		IReportGenerationTask queued = prepareDashboard( output, "salesTable" );
		try
		{
			// The timeout of 1 keeps the wait short, and the 30 s test timeout bounds it if the
			// wait never ends.
			IWaitGadgetGenerationTask wait = prepareWait( output, "salesTable", 1 );
			wait.doTask( );
			assertEquals( GenerationStatus.TIME_OUT, wait.getGadgetGenerationStatus( ) );
		}
		finally
		{
			// Destroys the unrun task even when the assertion fails.
			queued.destroy( );
		}
	}

	@Test
	public void unknownGadgetIsRefused( ) throws Exception
	{
		// The prefix "170" matches any 170xx code, since the message starts with the code; the
		// message must also name the gadget.
		assertTrue( assertRefused( "170", ( ) -> render( "noSuchGadget", "html" ) )
				.contains( "noSuchGadget" ) );
	}

	@Test
	public void unknownResultSetIsRefused( ) throws Exception
	{
		assertTrue( assertRefused( "170", ( ) -> extract( "noSuchResult" ) )
				.contains( "noSuchResult" ) );
	}
}
