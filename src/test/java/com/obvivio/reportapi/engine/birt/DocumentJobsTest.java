/*
 * Tests the jobs on a report document run from the example design, under three engine settings.
 * Enclosed runs each inner class as its own test class. Each class's @BeforeClass starts an engine
 * with its own settings through start(), which also runs the example into a document. The static
 * helpers at the end prepare and perform tasks through EngineTestBase and hand the task back, so
 * each test reads its results off the task. copy gives a test its own file so the shared document
 * keeps its three pages. replaceWithFivePages swaps the content under a path for the five-page
 * version of fivePageDesign.
 */
package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.common.util.FileType;
import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.DocumentConversionOption;
import com.obvivio.reportapi.engine.IGetBookmarkTask;
import com.obvivio.reportapi.engine.IGetDocumentConversionOptionsTask;
import com.obvivio.reportapi.engine.IGetInstanceIdTask;
import com.obvivio.reportapi.engine.IGetPageCount;
import com.obvivio.reportapi.engine.IGetPageNumber;
import com.obvivio.reportapi.engine.IGetReportTOCTask;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.schemas.actuate11.birt.TOCItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.eclipse.birt.report.engine.api.InstanceID;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;

/**
 * The jobs on a report document run from the example design: page count and
 * its cache, TOC, page number and instance id of a bookmark, bookmarks,
 * release and rendering. Three engine settings are needed (the modification
 * check off, on with the page-count cache, and that with archives closed after
 * each job), one engine for each inner class.
 */
@RunWith( Enclosed.class )
public class DocumentJobsTest
{

	/** Jobs on an engine told not to check documents for modification. */
	public static class Jobs extends EngineTestBase
	{

		private static LocalRepositoryFile document;

		@BeforeClass
		public static void startEngine( ) throws Exception
		{
			// The modification check is off, so a replaced file is not read again until it is
			// released.
			document = start( "CheckModification", "false" );
		}

		@Test
		public void countsPages( ) throws Exception
		{
			IGetPageCount task = pageCount( document );
			assertEquals( 3, task.getPageCount( ) );
			assertTrue( task.isReportCompleted( ) );
			// A second document is run with the flag set to true, and it must give the same three
			// pages.
			LocalRepositoryFile sync = outputFile( "sync.rptdocument" );
			run( "/sales.rptdesign", sync, true );
			assertEquals( 3, pageCount( sync ).getPageCount( ) );
		}

		@Test
		public void readsTocByNodeName( ) throws Exception
		{
			// In non-recursive mode the node name picks one TOC entry; the same request in
			// recursive mode is refused with 17022 below.
			TOCItem item = toc( document, "South", false );
			assertEquals( "South", item.getDisplay( ) );
			assertEquals( "region_South", item.getBookmark( ) );
		}

		@Test
		public void findsPageOfBookmark( ) throws Exception
		{
			IGetPageNumber task = engine.createGetPageNumberTask( );
			task.setProperties( Collections.singletonMap( "bookMark", "region_South" ) );
			// region_South is on page 2, the page the viewer test also expects for this bookmark.
			assertEquals( "2", execute( task, document ).getPageNumber( ) );
		}

		@Test
		public void findsInstanceIdOfBookmark( ) throws Exception
		{
			IGetInstanceIdTask task = engine.createGetInstanceIdTask( );
			task.setProperties( Collections.singletonMap( "bookMark", "region_South" ) );
			// 19 is the id of the region group in the design
			assertEquals( 19, InstanceID.parse( execute( task, document ).getInstanceId( ) )
					.getComponentID( ) );
		}

		@Test
		public void listsBookmarks( ) throws Exception
		{
			IGetBookmarkTask task = engine.createGetBookmarkTask( );
			List<String> bookmarks = execute( task, document ).getBookmarks( );
			// containsAll lets the list hold other bookmarks too; on failure the message prints
			// the whole list.
			assertTrue( bookmarks.toString( ), bookmarks.containsAll( Arrays.asList(
					"region_East", "region_North", "region_South", "region_West" ) ) );
		}

		@Test
		public void releaseMakesTheNextOpenReadTheFileAgain( ) throws Exception
		{
			LocalRepositoryFile file = copy( document, "release.rptdocument" );
			assertEquals( 3, pageCount( file ).getPageCount( ) );
			replaceWithFivePages( file );
			// another user's ACL, so that no cached count could answer
			assertEquals( 3, pageCount( file, "b" ).getPageCount( ) );
			// Releasing the copy makes the next open read the five-page content in spite of the
			// check being off.
			execute( engine.createReleaseReportDocumentTask( ), file );
			assertEquals( 5, pageCount( file ).getPageCount( ) );
		}

		@Test
		public void viewerRequestRendersFirstPageOrPageOfBookmark( ) throws Exception
		{
			String html = view( document, "", null );
			assertTrue( html.contains( ">40<" ) );
			assertFalse( html.contains( ">41<" ) );
			IViewReportTask task = prepareView( document, null, null );
			// The bookmark makes the view render its page: 61 must show, while 40 and 81 must not,
			// so neither page 1 nor page 3 is in the output.
			task.setViewProperties( Collections.singletonMap( "bookMark", "region_South" ) );
			html = view( task );
			assertTrue( html.contains( ">61<" ) );
			assertFalse( html.contains( ">40<" ) );
			assertFalse( html.contains( ">81<" ) );
		}

		@Test
		public void rendersEveryListedFormat( ) throws Exception
		{
			// the start of each kind of output; the zip kinds name their parts
			Map<String, String> kinds = new HashMap<String, String>( );
			kinds.put( "pdf", "%PDF" );
			kinds.put( "ps", "%!PS" );
			// Pattern.DOTALL below lets the .* in these patterns cross line breaks.
			kinds.put( "doc", "<\\?xml.*Word" );
			kinds.put( "xls", "<\\?xml.*Workbook" );
			kinds.put( "ppt", "MIME-Version" );
			kinds.put( "docx", "PK.*word/" );
			kinds.put( "pptx", "PK.*ppt/" );
			kinds.put( "xlsx", "PK.*xl/" );
			kinds.put( "odt", "PK.*content\\.xml" );
			kinds.put( "ods", "PK.*content\\.xml" );
			kinds.put( "odp", "PK.*content\\.xml" );
			kinds.put( "xls_spudsoft", "\u00D0\u00CF\u0011\u00E0" ); // a BIFF (OLE2) file
			kinds.put( "csv", "title\\s" );
			kinds.put( "tsv", "title\\s" );
			kinds.put( "psv", "title\\s" );
			IGetDocumentConversionOptionsTask task = engine.createGetReportConversionOptionsTask( );
			task.setFileType( FileType.RPTDOCUMENT );
			// A null file makes execute skip setReportFile, since this task lists formats instead
			// of reading a document.
			execute( task, null );
			for ( DocumentConversionOption option : task.getConversionOptions( ) )
			{
				String format = option.getOutputFormat( );
				// remove both looks up and ticks off the format; a format listed twice finds null
				// the second time and fails. Locale.ROOT keeps the lower-casing independent of the
				// default locale.
				String kind = kinds.remove( format.toLowerCase( Locale.ROOT ) );
				String output = view( document, format, null );
				// lookingAt anchors the pattern at the start of the output but not at its end.
				assertTrue( format, kind != null
						&& Pattern.compile( kind, Pattern.DOTALL ).matcher( output ).lookingAt( ) );
			}
			// Anything left in the map is an expected format that the engine did not list.
			assertTrue( kinds.toString( ), kinds.isEmpty( ) );
		}

		@Test
		public void tocByNodeNameIsRefusedInRecursiveMode( ) throws Exception
		{
			assertRefused( "17022", ( ) -> toc( document, "South", true ) );
		}

		@Test
		public void documentNotInVolumeIsRefused( ) throws Exception
		{
			// No document is run into missing.rptdocument, so the count is refused with 17015.
			assertRefused( "17015", ( ) -> pageCount( outputFile( "missing.rptdocument" ) ) );
		}

		@Test
		public void pageNumberNeedsBookmark( ) throws Exception
		{
			// No bookMark property is set, and the task is refused with 17016.
			assertRefused( "17016", ( ) -> execute( engine.createGetPageNumberTask( ), document ) );
		}
	}

	/** The page-count cache, on an engine that checks documents for modification. */
	public static class PageCountCache extends EngineTestBase
	{

		private static LocalRepositoryFile document;

		@BeforeClass
		public static void startEngine( ) throws Exception
		{
			// The modification check is on, together with the page-count cache.
			document = start( "CheckModification", "true",
					"PageCountCacheEnabled", "true" );
		}

		@Test
		public void sameUserTwiceGetsCompletedCount( ) throws Exception
		{
			LocalRepositoryFile file = copy( document, "same.rptdocument" );
			// The second pass for user a may be answered from the cache, and it must still give 3
			// and report a completed report.
			for ( int i = 0; i < 2; i++ )
			{
				IGetPageCount task = pageCount( file, "a" );
				assertEquals( 3, task.getPageCount( ) );
				assertTrue( task.isReportCompleted( ) );
			}
		}

		@Test
		public void everyUserGetsTheCountOfTheReplacedDocument( ) throws Exception
		{
			LocalRepositoryFile file = copy( document, "acl.rptdocument" );
			assertEquals( 3, pageCount( file, "a" ).getPageCount( ) );
			assertEquals( 3, pageCount( file ).getPageCount( ) );
			// the engine reads the replaced file again and drops the cached counts
			replaceWithFivePages( file );
			// User b asks first, then a, whose count of 3 was cached, then the task without an
			// ACL; all must see 5.
			assertEquals( 5, pageCount( file, "b" ).getPageCount( ) );
			assertEquals( 5, pageCount( file, "a" ).getPageCount( ) );
			assertEquals( 5, pageCount( file ).getPageCount( ) );
		}

		@Test
		public void runOnTheOpenDocumentDropsTheUsersCount( ) throws Exception
		{
			LocalRepositoryFile file = outputFile( "rerun.rptdocument" );
			run( "/sales.rptdesign", file, true );
			// Caches a count of 3 for user a before the document is run again.
			assertEquals( 3, pageCount( file, "a" ).getPageCount( ) );
			// a design run again on the document's own data
			IReportGenerationTask task = prepare( engine.createReportGenerationTask( ) );
			// The five-page design is opened through the task's BIRT engine and set as a design
			// object, not as an executable file.
			task.setReportDesign( BirtUtil.getBIRTEngine( task ).openReportDesign(
					fivePageDesign( ).getPath( ) ) );
			task.setOutputFile( file );
			task.setIsSynchronousJob( true );
			// ACL a is the user whose count was cached, and that user must then get 5.
			task.setUserACL( Arrays.asList( "a" ) );
			run( task );
			assertEquals( 5, pageCount( file, "a" ).getPageCount( ) );
		}
	}

	/** The page-count cache, on an engine that closes a document's archive after each job. */
	public static class AutoClose extends EngineTestBase
	{

		private static LocalRepositoryFile document;

		@BeforeClass
		public static void startEngine( ) throws Exception
		{
			// Adds closing of a document's archive after each job to the settings of
			// PageCountCache.
			document = start( "CheckModification", "true", "PageCountCacheEnabled", "true",
					"ArchiveAutoCloseEnabled", "true" );
		}

		@Test
		public void countOfTheReplacedDocument( ) throws Exception
		{
			LocalRepositoryFile file = copy( document, "closed.rptdocument" );
			assertEquals( 3, pageCount( file, "a" ).getPageCount( ) );
			replaceWithFivePages( file );
			assertEquals( 5, pageCount( file, "a" ).getPageCount( ) );
		}
	}

	/**
	 * Starts the engine with the settings (name, value, ...) and runs the
	 * example into a document.
	 */
	static LocalRepositoryFile start( String... settings ) throws Exception
	{
		Properties properties = new Properties( );
		// Settings come as name/value pairs; an odd count makes settings[i + 1] go out of range.
		for ( int i = 0; i < settings.length; i += 2 )
			properties.setProperty( settings[i], settings[i + 1] );
		EngineTestBase.startEngine( properties );
		return EngineTestBase.runExample( );
	}

	static <T extends ITask> T execute( T task, LocalRepositoryFile file ) throws Exception
	{
		EngineTestBase.prepare( task );
		// The cast runs only when a file is given; a task that is not an
		// IReportDocumentOperationTask would then throw ClassCastException.
		if ( file != null )
			( (IReportDocumentOperationTask) task ).setReportFile( file );
		return EngineTestBase.perform( task );
	}

	static IGetPageCount pageCount( LocalRepositoryFile file, String... acl ) throws Exception
	{
		IGetPageCount task = EngineTestBase.engine.createGetPageCountTask( );
		// With no ACL arguments, setUserACL is never called on the task.
		if ( acl.length > 0 )
			task.setUserACL( Arrays.asList( acl ) );
		return execute( task, file );
	}

	static TOCItem toc( LocalRepositoryFile file, String nodeName, boolean recursive )
			throws Exception
	{
		IGetReportTOCTask task = EngineTestBase.engine.createGetTOCTask( );
		task.setComponent( Collections.singletonMap( "nodeName", nodeName ) );
		task.setRecursiveFlag( recursive );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		execute( task, file );
		// The output stream carries a Java-serialized TOCItem, which is read back and cast.
		return (TOCItem) new ObjectInputStream( new ByteArrayInputStream( out.toByteArray( ) ) )
				.readObject( );
	}

	static LocalRepositoryFile copy( LocalRepositoryFile file, String name ) throws Exception
	{
		LocalRepositoryFile copy = EngineTestBase.outputFile( name );
		// Files.copy without REPLACE_EXISTING throws if the target exists, so each caller passes
		// its own name.
		Files.copy( new File( file.getPhysicalFilePath( ) ).toPath( ),
				new File( copy.getPhysicalFilePath( ) ).toPath( ) );
		return copy;
	}

	/** A copy of the example that breaks pages every 30 rows: five pages. */
	static File fivePageDesign( ) throws Exception
	{
		File design = new File( EngineTestBase.folder, "five.rptdesign" );
		String text = new String( Files.readAllBytes( new File( EngineTestBase.VOLUME,
				"sales.rptdesign" ).toPath( ) ), StandardCharsets.UTF_8 );
		// A plain text replace of the interval 40 by 30; if that text is absent, the design is
		// written unchanged.
		Files.write( design.toPath( ), text.replace( "\"pageBreakInterval\">40",
				"\"pageBreakInterval\">30" ).getBytes( StandardCharsets.UTF_8 ) );
		return design;
	}

	/**
	 * Replaces the file with a document of five pages, run from
	 * fivePageDesign(), and dates it later.
	 */
	static void replaceWithFivePages( LocalRepositoryFile file ) throws Exception
	{
		File design = fivePageDesign( );
		LocalRepositoryFile five = EngineTestBase.outputFile( "five.rptdocument" );
		IReportGenerationTask task = EngineTestBase.prepareRun( "/sales.rptdesign", five, false );
		// The run is prepared with the example path, then its executable file is replaced by the
		// five-page design under the logical path /five.rptdesign.
		task.setExecutableFile( new LocalRepositoryFile( "/five.rptdesign", design.getPath( ) ) );
		EngineTestBase.run( task );
		File target = new File( file.getPhysicalFilePath( ) );
		// Keeps the date the file had before it is overwritten.
		long modified = target.lastModified( );
		Files.copy( new File( five.getPhysicalFilePath( ) ).toPath( ), target.toPath( ),
				StandardCopyOption.REPLACE_EXISTING );
		// The replaced file is dated 2000 ms after its old date, so its date differs even when the
		// copy ends within the file system's timestamp resolution.
		target.setLastModified( modified + 2000 );
	}
}
