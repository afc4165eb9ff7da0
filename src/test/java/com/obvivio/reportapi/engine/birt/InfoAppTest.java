/*
 * Builds one app document in @BeforeClass and renders from it in every test. Tasks are created by
 * number through create, cast to the app interface each test needs and pointed at a screen of that
 * document. Output is collected in memory, as raw bytes for the image and as UTF-8 text otherwise.
 */
package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.IAppDataTask;
import com.obvivio.reportapi.engine.IAppGetDataViewMetaDataTask;
import com.obvivio.reportapi.engine.IAppGetImageTask;
import com.obvivio.reportapi.engine.IAppRunTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.SortCriteria;
import com.obvivio.reportapi.engine.TaskInfo;
import com.obvivio.reportapi.engine.app.AppViewTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the demo app of the example volume into an app document, then renders
 * a screen, a data view's rows and metadata and an image of it, through the
 * app tasks the engine creates for TaskInfo 23-27.
 */
public class InfoAppTest extends EngineTestBase
{

	private static final String APP = "/apps/demo";
	private static final String DESIGN = "main.scrdesign";

	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		startEngine( new Properties( ) );
		document = outputFile( "demo.appdocument" );
		// Every view test reads this document, so a failed run here fails the whole class.
		runApp( APP + "/" + DESIGN, document );
	}

	private static ITask create( int taskType ) throws Exception
	{
		// The caller's cast throws ClassCastException if the engine answers another task type for
		// the number.
		return prepare( engine.createTask( new TaskInfo( taskType, null ) ) );
	}

	private static void runApp( String app, LocalRepositoryFile output ) throws Exception
	{
		IAppRunTask task = (IAppRunTask) create( 23 );
		task.setAppName( app );
		task.setOutputFile( output );
		perform( task );
	}

	/** A task 24-27 on a screen of the demo app's document. */
	private static AppViewTask prepareView( int taskType, String screen ) throws Exception
	{
		// Task types 24 to 27 all answer an AppViewTask, so one preparation sets app, design,
		// screen, device and input for all of them.
		AppViewTask task = (AppViewTask) create( taskType );
		task.setAppName( APP );
		task.setDesignName( DESIGN );
		task.setScreenName( screen );
		task.setDeviceName( "desktop" );
		task.setInputFile( document );
		return task;
	}

	/**
	 * Answers raw bytes, so the image test compares the file exactly; viewText decodes as UTF-8,
	 * not ISO-8859-1 as the base view does.
	 */
	private static byte[] view( AppViewTask task ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		perform( task );
		return out.toByteArray( );
	}

	private static String viewText( AppViewTask task ) throws Exception
	{
		return new String( view( task ), StandardCharsets.UTF_8 );
	}

	@Test
	public void runsAppIntoDocument( ) throws Exception
	{
		ArchiveFile archive = new ArchiveFile( document.getPhysicalFilePath( ), "r" );
		try
		{
			// The entry list is the failure message, so a missing design shows what the archive
			// does hold.
			assertTrue( archive.listEntries( "/" ).toString( ),
					archive.exists( "/screendesign/" + DESIGN ) );
		}
		finally
		{
			// In finally so the archive file is released even when the assertion fails.
			archive.close( );
		}
	}

	@Test
	public void rendersScreen( ) throws Exception
	{
		String html = viewText( prepareView( 24, "orders" ) );
		assertTrue( html, html.contains( "<p>Orders by region</p>" ) );
		assertTrue( html, html.contains( "<tr><td>West</td><td>7</td><td>830.00</td></tr>" ) );
		assertFalse( html, html.contains( "demo app" ) );
	}

	@Test
	public void extractsDataViewRows( ) throws Exception
	{
		AppViewTask task = prepareView( 25, "orders" );
		IAppDataTask data = (IAppDataTask) task;
		data.setDataViewName( "regions" );
		// Columns come out in the requested order amount,region, not in the data view's order
		// region, orders, amount.
		data.setColumns( new String[]{"amount", "region"} );
		data.setStartRow( 1 );
		// With start row 1 and at most 2 rows, exactly West and North come back.
		data.setMaxRow( 2 );
		// Adds the type line "decimal,string" under the names line; 550 shows that without it only
		// the names line appears.
		data.setExportMetaData( true );
		assertEquals( "amount,region\ndecimal,string\n830.00,West\n410.25,North\n",
				viewText( task ) );
	}

	@Test
	public void extractsFilteredSortedRows( ) throws Exception
	{
		AppViewTask task = prepareView( 25, "orders" );
		IAppDataTask data = (IAppDataTask) task;
		data.setDataViewName( "regions" );
		data.setColumns( new String[]{"region", "orders"} );
		FilterCondition filter = new FilterCondition( );
		filter.setColumnName( "amount" );
		filter.setOperation( "GT" );
		filter.setOperand1( "800" );
		// Only rows with amount over 800 pass, here East, South and West; "DES" then orders them
		// by orders 12, 9, 7.
		data.setFilters( new FilterCondition[]{filter} );
		SortCriteria sort = new SortCriteria( );
		sort.setColumnName( "orders" );
		sort.setSortDirection( "DES" );
		data.setSorts( new SortCriteria[]{sort} );
		assertEquals( "region,orders\nEast,12\nSouth,9\nWest,7\n", viewText( task ) );
	}

	@Test
	public void writesDataViewMetaData( ) throws Exception
	{
		AppViewTask task = prepareView( 27, "orders" );
		( (IAppGetDataViewMetaDataTask) task ).setDataViewNames( new String[]{"regions"} );
		// One line per column in "view,column,type" form, in the data view's column order.
		assertEquals( "regions,region,string\nregions,orders,integer\nregions,amount,decimal\n",
				viewText( task ) );
	}

	@Test
	public void readsImageRelativeToDesignFolder( ) throws Exception
	{
		AppViewTask task = prepareView( 26, "orders" );
		( (IAppGetImageTask) task ).setImageName( "logo" );
		assertArrayEquals( Files.readAllBytes( new File( VOLUME, APP + "/images/logo.png" ).toPath( ) ),
				view( task ) );
	}

	@Test
	public void unknownImageNameWritesNothing( ) throws Exception
	{
		AppViewTask task = prepareView( 26, "orders" );
		( (IAppGetImageTask) task ).setImageName( "images/logo.png" );
		assertEquals( 0, view( task ).length );
	}

	@Test
	public void appOrScreenThatIsNotThereIsRefused( ) throws Exception
	{
		// A missing app must give exactly code 17030; the missing screen below is checked only for
		// the broader "170" prefix plus its name in the message.
		assertRefused( "17030", ( ) -> runApp( "/apps/missing/" + DESIGN,
				outputFile( "missing.appdocument" ) ) );
		assertTrue( assertRefused( "170", ( ) -> view( prepareView( 24, "missing" ) ) )
				.contains( "missing" ) );
	}
}
