/*
 * Runs the example design once in @BeforeClass and shares the three-page document across tests.
 * The tests count its pages, render page two to HTML and everything to PDF, run synchronously, and
 * check refusals for a missing design and a page past the end.
 */
package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.host.LocalRepositoryFile;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example design into documents and renders them, through the
 * engine that ReportEngineManager starts.
 */
public class RunAndViewReportTest extends EngineTestBase
{

	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		startEngine( new Properties( ) );
		document = runExample( );
	}

	@Test
	public void runsDesignIntoDocument( ) throws Exception
	{
		// Counted through open BIRT directly, not through a task.
		assertEquals( 3, ( (BIRTEngine) engine ).getReportEngine( )
				.openReportDocument( document.getPhysicalFilePath( ) )
				.getPageCount( ) );
	}

	@Test
	public void rendersPageTwoToHtml( ) throws Exception
	{
		String html = view( document, "html", "2" );
		// Page 2 holds values 41 to 80, so 40 and 81 must be absent; the > and < keep 41 from
		// matching inside 141 or 410.
		assertTrue( html.contains( ">41<" ) );
		assertTrue( html.contains( ">80<" ) );
		assertFalse( html.contains( ">40<" ) );
		assertFalse( html.contains( ">81<" ) );
		// The repository file's own page count agrees with the 3 open BIRT reports.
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
		// A synchronous run writes no file at the physical path, yet page 3 still renders, value
		// 120 included.
		assertFalse( new File( sync.getPhysicalFilePath( ) ).exists( ) );
		assertTrue( view( sync, "html", "3" ).contains( ">120<" ) );
	}

	@Test
	public void missingDesignIsRefused( ) throws Exception
	{
		assertRefused( "170", ( ) -> run( "/missing.rptdesign", outputFile( "missing.rptdocument" ), false ) );
	}

	@Test
	public void pageRangePastTheEndIsRefused( ) throws Exception
	{
		// Page 4 is past the end of the 3-page document.
		assertRefused( "170", ( ) -> view( document, "html", "4" ) );
	}
}
