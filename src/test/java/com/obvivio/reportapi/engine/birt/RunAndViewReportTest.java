package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.common.util.FileType;
import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.host.LocalSessionInfo;
import com.obvivio.host.LocalVolumeManager;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example design into documents and renders them, through the
 * engine that ReportEngineManager starts.
 */
public class RunAndViewReportTest
{

	private static LocalVolumeManager volume;
	private static LocalSessionInfo session;
	private static IReportEngine engine;
	private static File folder;
	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		volume = new LocalVolumeManager( "local", "examples/volume", "/Resources", null );
		session = new LocalSessionInfo( "local", "tester", Locale.US );
		engine = ReportEngineManager.getInstance( ).startEngine( volume, new Properties( ) );
		folder = Files.createTempDirectory( "runview" ).toFile( );
		document = outputFile( "sales.rptdocument" );
		run( "/sales.rptdesign", document, false );
	}

	@AfterClass
	public static void shutdownEngine( )
	{
		ReportEngineManager.getInstance( ).shutdownEngine( );
	}

	private static LocalRepositoryFile outputFile( String name )
	{
		return new LocalRepositoryFile( "/" + name, new File( folder, name ).getPath( ) );
	}

	private static void run( String design, LocalRepositoryFile output, boolean synchronous )
			throws Exception
	{
		IReportGenerationTask task = engine.createReportGenerationTask( );
		task.initialize( );
		task.setSessionInfo( session );
		task.setLocale( Locale.US );
		task.setExecutableFile( new LocalRepositoryFile( design,
				new File( "examples/volume", design ).getPath( ) ) );
		task.setOutputFile( output );
		task.setIsSynchronousJob( synchronous );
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

	private static String view( LocalRepositoryFile file, String format, String pageRange )
			throws Exception
	{
		IViewReportTask task = engine.createViewReportTask( );
		task.initialize( );
		task.setSessionInfo( session );
		task.setLocale( Locale.US );
		task.setFileType( FileType.RPTDOCUMENT );
		task.setReportFile( file );
		task.setOutputFile( file );
		task.setOutputFormat( format );
		task.setPageRange( pageRange );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		task.doPrepare( );
		try
		{
			task.doTask( );
		}
		finally
		{
			task.destroy( );
		}
		return new String( out.toByteArray( ), StandardCharsets.ISO_8859_1 );
	}

	@Test
	public void runsDesignIntoDocument( ) throws Exception
	{
		assertEquals( 3, ( (BIRTEngine) engine ).getReportEngine( )
				.openReportDocument( document.getPhysicalFilePath( ) )
				.getPageCount( ) );
	}

	@Test
	public void rendersPageTwoToHtml( ) throws Exception
	{
		String html = view( document, "html", "2" );
		assertTrue( html.contains( ">41<" ) );
		assertTrue( html.contains( ">80<" ) );
		assertFalse( html.contains( ">40<" ) );
		assertFalse( html.contains( ">81<" ) );
		assertEquals( 3, document.getPageCount( ) );
	}

	@Test
	public void rendersWholeDocumentToPdf( ) throws Exception
	{
		String pdf = view( document, "pdf", null );
		assertTrue( pdf.startsWith( "%PDF" ) );
	}

	@Test
	public void synchronousRunKeepsDocumentInDocumentManager( ) throws Exception
	{
		LocalRepositoryFile sync = outputFile( "sync.rptdocument" );
		run( "/sales.rptdesign", sync, true );
		assertFalse( new File( sync.getPhysicalFilePath( ) ).exists( ) );
		assertTrue( view( sync, "html", "3" ).contains( ">120<" ) );
	}

	@Test
	public void missingDesignIsRefused( ) throws Exception
	{
		try
		{
			run( "/missing.rptdesign", outputFile( "missing.rptdocument" ), false );
			fail( );
		}
		catch ( JREMException e )
		{
			assertTrue( e.getMessage( ), e.getMessage( ).startsWith( "170" ) );
		}
	}

	@Test
	public void pageRangePastTheEndIsRefused( ) throws Exception
	{
		try
		{
			view( document, "html", "4" );
			fail( );
		}
		catch ( JREMException e )
		{
			assertTrue( e.getMessage( ), e.getMessage( ).startsWith( "170" ) );
		}
	}
}
