/*
 * Sets up one engine per test class and gives subclasses short helpers for running designs,
 * rendering documents and checking refusals. A subclass's @BeforeClass calls startEngine, which
 * fills the static volume, session, engine and temporary folder. Every helper reads those fields,
 * and shutdownEngine ends the engine after the class. Each task goes through prepare (initialize,
 * session, locale), then is configured, then goes through perform or run. Both of those destroy
 * the task in a finally block, so a failing task is still released and its exception still reaches
 * the test.
 */
package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obvivio.common.util.FileType;
import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.host.LocalSessionInfo;
import com.obvivio.host.LocalVolumeManager;
import com.obvivio.reportapi.engine.DataColumn;
import com.obvivio.reportapi.engine.IGetResultSetMetaDataTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.ResultSetMetaData;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.function.ThrowingRunnable;

/**
 * Starts one engine on the example volume for a test class, through
 * ReportEngineManager, and runs and renders files with it.
 */
public abstract class EngineTestBase
{

	/**
	 * Relative to the working directory; inputFile resolves design names under it.
	 */
	protected static final String VOLUME = "examples/volume";

	/**
	 * These fields are static in this base class, so all subclasses share them; each class's
	 * startEngine overwrites them, and helpers fail until it has run.
	 */
	protected static LocalVolumeManager volume;
	protected static LocalSessionInfo session;
	protected static IReportEngine engine;
	protected static File folder;

	/**
	 * Must run before any other helper, since they read engine, session and folder.
	 */
	protected static void startEngine( Properties configProperties ) throws Exception
	{
		volume = new LocalVolumeManager( "local", VOLUME, "/Resources", null );
		session = new LocalSessionInfo( "local", "tester", Locale.US );
		engine = ReportEngineManager.getInstance( ).startEngine( volume, configProperties );
		// A new temporary folder on each call, so each test class writes its output files apart
		// from the others.
		folder = Files.createTempDirectory( "enginetest" ).toFile( );
	}

	/**
	 * JUnit runs this after each subclass's tests, so every startEngine is matched by one
	 * shutdown.
	 */
	@AfterClass
	public static void shutdownEngine( )
	{
		ReportEngineManager.getInstance( ).shutdownEngine( );
	}

	/** A file of the example volume. */
	protected static LocalRepositoryFile inputFile( String name )
	{
		// Callers pass a name with a leading slash: "/sales.rptdesign" gives that logical name and
		// the physical path examples/volume/sales.rptdesign.
		return new LocalRepositoryFile( name, new File( VOLUME, name ).getPath( ) );
	}

	/** A file in the test class's temporary folder. */
	protected static LocalRepositoryFile outputFile( String name )
	{
		// "sales.rptdocument" gives the logical path "/sales.rptdocument" and a physical file in
		// the temporary folder; folder is null until startEngine has run.
		return new LocalRepositoryFile( "/" + name, new File( folder, name ).getPath( ) );
	}

	/** Initializes the task for the test session. */
	protected static <T extends ITask> T prepare( T task ) throws Exception
	{
		// Initializes first, then sets session and locale; it answers the same task, so callers
		// can create and prepare it in one expression.
		task.initialize( );
		task.setSessionInfo( session );
		task.setLocale( Locale.US );
		return task;
	}

	/** Prepares and does the task, then destroys it. */
	protected static <T extends ITask> T perform( T task ) throws Exception
	{
		// Not in the try, so a failing doPrepare leaves destroy uncalled.
		task.doPrepare( );
		try
		{
			task.doTask( );
		}
		finally
		{
			task.destroy( );
		}
		// Answered after destroy so callers can read results such as getResultSetSchema.
		return task;
	}

	/**
	 * The job fails with a JREMException whose message starts with the code;
	 * answers the message.
	 */
	protected static String assertRefused( String code, ThrowingRunnable job )
	{
		// Any exception other than a JREMException or a subclass of it, or no exception at all,
		// fails the test here.
		String message = assertThrows( JREMException.class, job ).getMessage( );
		// The message is also the failure text, so a wrong code shows the actual message; a null
		// message makes startsWith throw a NullPointerException.
		assertTrue( message, message.startsWith( code ) );
		return message;
	}

	/** Runs the example design into a document of the test's folder. */
	protected static LocalRepositoryFile runExample( ) throws Exception
	{
		LocalRepositoryFile document = outputFile( "sales.rptdocument" );
		run( "/sales.rptdesign", document, false );
		return document;
	}

	/** The result sets of the document, each followed by its columns' names. */
	protected static String resultSets( LocalRepositoryFile document ) throws Exception
	{
		// For a document with one result set q of columns a and b, the answer is "[q, a, b]".
		IGetResultSetMetaDataTask task = prepare( engine.createGetResultSetMetaDataTask( ) );
		task.setReportFile( document );
		perform( task );
		List<String> names = new ArrayList<String>( );
		for ( ResultSetMetaData resultSet : task.getResultSetSchema( ) )
		{
			names.add( resultSet.getQueryName( ) );
			for ( DataColumn column : resultSet.getArraryOfDataColumn( ) )
				names.add( column.getName( ) );
		}
		return names.toString( );
	}

	/**
	 * Answers the task unrun, so callers can set more on it before passing it to run.
	 */
	protected static IReportGenerationTask prepareRun( String design,
			LocalRepositoryFile output, boolean synchronous ) throws Exception
	{
		IReportGenerationTask task = prepare( engine.createReportGenerationTask( ) );
		task.setExecutableFile( inputFile( design ) );
		task.setOutputFile( output );
		task.setIsSynchronousJob( synchronous );
		return task;
	}

	/**
	 * Uses generateReport rather than doTask, so it cannot go through perform; the
	 * destroy-in-finally order is the same.
	 */
	protected static void run( IReportGenerationTask task ) throws Exception
	{
		task.doPrepare( );
		try
		{
			task.generateReport( );
		}
		finally
		{
			task.destroy( );
		}
	}

	protected static void run( String design, LocalRepositoryFile output, boolean synchronous )
			throws Exception
	{
		run( prepareRun( design, output, synchronous ) );
	}

	protected static IViewReportTask prepareView( LocalRepositoryFile file, String format,
			String pageRange ) throws Exception
	{
		IViewReportTask task = prepare( engine.createViewReportTask( ) );
		task.setFileType( FileType.RPTDOCUMENT );
		task.setReportFile( file );
		// The output file is the input document itself; the rendered bytes go to the stream that
		// view sets.
		task.setOutputFile( file );
		task.setOutputFormat( format );
		task.setPageRange( pageRange );
		return task;
	}

	/** Renders with the task and answers the output as ISO-8859-1 text. */
	protected static String view( IViewReportTask task ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		perform( task );
		// ISO-8859-1 maps each byte to exactly one char, so binary output such as PDF keeps its
		// length and a "%PDF" prefix check works.
		return new String( out.toByteArray( ), StandardCharsets.ISO_8859_1 );
	}

	protected static String view( LocalRepositoryFile file, String format, String pageRange )
			throws Exception
	{
		return view( prepareView( file, format, pageRange ) );
	}
}
