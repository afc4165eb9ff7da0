package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.IGetParameterPickListTask;
import com.obvivio.reportapi.engine.IGetReportDesignTask;
import com.obvivio.reportapi.engine.IGetReportParameterTask;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ISaveTransientReportTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.NameValuePair;
import com.obvivio.reportapi.engine.ReportParameter;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.transientstore.ITransientFile;
import com.obvivio.transientstore.TransientManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.birt.report.model.api.LibraryHandle;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lists parameters and pick lists, runs with parameter values, gets designs
 * and saves a transient report, through the engine that ReportEngineManager
 * starts.
 */
public class ParameterJobsTest extends EngineTestBase
{

	private static final String DESIGN = "/params.rptdesign";

	/** parameter values in the parser's forms: plain, multi-value, grouped integer */
	private static final String[] GIVEN = { "region", "North", "item", "Item 7",
			"regions", "North|West", "cRegion", "West", "cNum", "1,000" };

	/** the given values as the report prints them */
	private static final String PRINTED = "North;Item 7;[North, West];West;1000";

	/**
	 * Generated once in startEngine with the GIVEN values; the document tests and
	 * runShowsParameterValues all read it.
	 */
	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		startEngine( new Properties( ) );
		document = outputFile( "params.rptdocument" );
		// Not synchronous, so the document is written to its file; a synchronous run leaves no
		// file at the output path, as RunAndViewReportTest shows.
		run( DESIGN, document, false, GIVEN );
	}

	/**
	 * Takes name and value in turn, so ("cRegion", "North") gives one value. No arguments give an
	 * empty list. An odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static ArrayList<ReportParameterValue> values( String... namesAndValues )
	{
		ArrayList<ReportParameterValue> values = new ArrayList<ReportParameterValue>( );
		for ( int i = 0; i < namesAndValues.length; i += 2 )
		{
			ReportParameterValue value = new ReportParameterValue( );
			value.setName( namesAndValues[i] );
			value.setValue( namesAndValues[i + 1] );
			values.add( value );
		}
		return values;
	}

	private static void run( String design, LocalRepositoryFile output, boolean synchronous,
			String... namesAndValues ) throws Exception
	{
		IReportGenerationTask task = prepareRun( design, output, synchronous );
		task.setParameters( values( namesAndValues ) );
		run( task );
	}

	/** The parameters of the file, or of the session's design for null. */
	private static List<ReportParameter> parameters( LocalRepositoryFile file ) throws Exception
	{
		IGetReportParameterTask task = prepare( engine.createGetReportParameterTask( ) );
		task.setReportFile( file );
		return perform( task ).getExecutionParam( );
	}

	/**
	 * Always asks about DESIGN. The preceding values fill the cascading parents. The task is
	 * returned without being performed, so callers can set filter and paging first, or expect a
	 * refusal.
	 */
	private static IGetParameterPickListTask pickListTask( String name, String group,
			String... precedingNamesAndValues ) throws Exception
	{
		IGetParameterPickListTask task = prepare( engine.createGetParameterPickListTask( ) );
		task.setInputFile( inputFile( DESIGN ) );
		task.setParameterName( name );
		task.setGroupName( group );
		task.setPrecedingValues( values( precedingNamesAndValues ) );
		return task;
	}

	/** "name:default:group:parent" of each parameter */
	private static String describe( List<ReportParameter> parameters )
	{
		StringBuilder text = new StringBuilder( );
		for ( ReportParameter p : parameters )
		{
			// Unset fields print as "null", and the expected strings in the tests rely on that.
			text.append( p.getName( ) + ":" + p.getDefaultValue( ) + ":" + p.getGroupName( )
					+ ":" + p.getCascadingParentName( ) + " " );
		}
		return text.toString( ).trim( );
	}

	/**
	 * Joins only the values, not the names, with single spaces.
	 */
	private static String listed( List<NameValuePair> list )
	{
		StringBuilder text = new StringBuilder( );
		for ( NameValuePair pair : list )
		{
			text.append( pair.getValue( ) + " " );
		}
		return text.toString( ).trim( );
	}

	/**
	 * Performing this task also makes the design the session's transient design; see
	 * designBecomesTheSessionsTransientDesign.
	 */
	private static IGetReportDesignTask design( LocalRepositoryFile file ) throws Exception
	{
		IGetReportDesignTask task = prepare( engine.createGetReportDesignTask( ) );
		task.setReportFile( file );
		return perform( task );
	}

	private static void assertRefused( String code, ITask task )
	{
		// The lambda defers perform so the failure happens inside the assertion.
		assertRefused( code, ( ) -> perform( task ) );
	}

	@Test
	public void listsParametersOfDesignWithCascadingGroup( ) throws Exception
	{
		List<ReportParameter> parameters = parameters( inputFile( DESIGN ) );
		// Only regions has a default in the design. cNum's cascading parent is cRegion.
		assertEquals( "region:null:null:null item:null:null:null regions:East|West:null:null"
				+ " cRegion:null:Region and Number:null cNum:null:Region and Number:cRegion",
				describe( parameters ) );
		// Index 0 is region and index 3 is cRegion, in the order describe prints.
		assertEquals( "East North West", listed( parameters.get( 0 ).getSelectNameValueList( ) ) );
		assertEquals( "East North West", listed( parameters.get( 3 ).getSelectNameValueList( ) ) );
	}

	@Test
	public void listsParametersOfDocumentWithItsValues( ) throws Exception
	{
		// The document keeps the run values. The grouped "1,000" comes back as 1000.
		assertEquals( "region:North:null:null item:Item 7:null:null regions:North|West:null:null"
				+ " cRegion:West:Region and Number:null cNum:1000:Region and Number:cRegion",
				describe( parameters( document ) ) );
	}

	@Test
	public void dynamicAndCascadingPickLists( ) throws Exception
	{
		assertEquals( "East North West",
				listed( perform( pickListTask( "region", null ) ).getParamPickList( ) ) );
		// cNum's list depends on the cRegion value given before it: North gives 5 to 8.
		assertEquals( "5 6 7 8", listed( perform( pickListTask( "cNum", "cascade",
				"cRegion", "North" ) ).getParamPickList( ) ) );
	}

	@Test
	public void autoSuggestPickListFiltersFromStartIndex( ) throws Exception
	{
		IGetParameterPickListTask task = pickListTask( "item", null );
		// "item 1" still matches the capitalised items. Start index 1 skips the first match, and
		// fetch size 2 keeps the next two.
		task.setFilter( "item 1" );
		task.setStartIndex( 1 );
		task.setFetchSize( 2 );
		task.setCountLimit( -1L );
		assertEquals( "Item 10 Item 11", listed( perform( task ).getParamPickList( ) ) );
		// The total counts all three matches, not only the two fetched.
		assertEquals( 3, task.getTotalCount( ) );
	}

	@Test
	public void runShowsParameterValues( ) throws Exception
	{
		assertTrue( view( document, "html", null ).contains( PRINTED ) );
	}

	@Test
	public void absentMultiValueParameterKeepsItsDefault( ) throws Exception
	{
		LocalRepositoryFile output = outputFile( "default.rptdocument" );
		// regions is left out, so its default East|West prints as [East, West].
		run( DESIGN, output, false, "region", "North", "item", "Item 7", "cRegion", "West",
				"cNum", "10" );
		assertTrue( view( output, "html", null ).contains( "North;Item 7;[East, West];West;10" ) );
	}

	@Test
	public void designBecomesTheSessionsTransientDesign( ) throws Exception
	{
		IGetReportDesignTask task = design( inputFile( DESIGN ) );
		// After design() the session's archive is a transient file whose cached runnable is the
		// task's own.
		assertTrue( TransientManager.isTransientFile( session.getArchiveFileId( ) ) );
		assertSame( task.getReportDesignRunnable( ), ReportDesignCacheManager.getInstance( )
				.findTransientReportDesign( session.getArchiveFileId( ) ) );
		// With a null file, parameters reads the session's design, which gives the same list as
		// the file.
		assertEquals( describe( parameters( inputFile( DESIGN ) ) ),
				describe( parameters( null ) ) );
	}

	@Test
	public void getsLibrary( ) throws Exception
	{
		LibraryHandle library = (LibraryHandle) design( inputFile( "/lib.rptlibrary" ) ).getLibrary( );
		assertNotNull( library.findDataSource( "libSource" ) );
	}

	@Test
	public void savesTransientReportAsDocument( ) throws Exception
	{
		ITransientFile file = TransientManager.getInstance( ).createTransientFile( "rptdocument" );
		LocalRepositoryFile transientReport = new LocalRepositoryFile( file.getId( ),
				file.getPhysicalFilePath( ) );
		// Run synchronously into the transient file. The save task then writes it out as an
		// ordinary document that renders the same values.
		run( DESIGN, transientReport, true, GIVEN );
		LocalRepositoryFile saved = outputFile( "saved.rptdocument" );
		ISaveTransientReportTask task = prepare( engine.createSaveTransientReportTask( ) );
		task.setReportFile( transientReport );
		task.setOutputFile( saved );
		perform( task );
		assertTrue( view( saved, "html", null ).contains( PRINTED ) );
	}

	@Test
	public void pickListOfUnknownOrUnpreparedParameterIsRefused( ) throws Exception
	{
		// 17053 is for a name the design lacks. 17052 is for cNum asked without its parent
		// cRegion.
		assertRefused( "17053", pickListTask( "unknown", null ) );
		assertRefused( "17052", pickListTask( "cNum", "cascade" ) );
	}

	@Test
	public void rejectedValueOrMissingDesignIsRefused( ) throws Exception
	{
		IReportGenerationTask task = prepareRun( DESIGN, outputFile( "rejected.rptdocument" ), false );
		// "ten" is not a number, so the run is refused before any document is written.
		task.setParameters( values( "cNum", "ten" ) );
		assertRefused( "17043", task );
		IGetReportParameterTask missing = prepare( engine.createGetReportParameterTask( ) );
		missing.setReportFile( inputFile( "/missing.rptdesign" ) );
		assertRefused( "17019", missing );
	}
}
