package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.DataColumn;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.ICubeExtractionTask;
import com.obvivio.reportapi.engine.IDataExtractionTask;
import com.obvivio.reportapi.engine.IGetInstanceIdTask;
import com.obvivio.reportapi.engine.IGetResultSetMetaDataTask;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.ResultSetMetaData;
import com.obvivio.reportapi.engine.SortCriteria;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extracts the cube of a document with a cross tab, lists its metadata, and
 * runs a data design into data objects and extracts their rows, through the
 * engine that ReportEngineManager starts.
 */
public class CubeAndDataObjectTest extends EngineTestBase
{

	private static final String ORDERS = "REGION,AMOUNT\nEast,100\nWest,40\nEast,25\nNorth,60\nWest,15\nEast,5\n";

	/** The rows of ordersCube: the sum of AMOUNT and the count of REGION by region. */
	private static final String ORDERS_CUBE = "REGION,AMOUNT,ORDERCOUNT\nEast,130,3\nNorth,60,1\nWest,55,2\n";

	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		startEngine( new Properties( ) );
		document = outputFile( "cube.rptdocument" );
		// Run with false, as in asynchronousDataObjectIsWrittenToFile, so the document is written
		// to the file that every test opens.
		run( "/cube.rptdesign", document, false );
	}

	/**
	 * Generic, so callers keep the concrete task type after the report file is set.
	 */
	private static <T extends IReportDocumentOperationTask> T prepare( T task, LocalRepositoryFile file )
			throws Exception
	{
		prepare( task );
		task.setReportFile( file );
		return task;
	}

	/** A cube extraction of the document, its component the one key and value. */
	private static ICubeExtractionTask cubeTask( String key, String value ) throws Exception
	{
		ICubeExtractionTask task = prepare( engine.createCubeExtractionTask( ), document );
		task.setComponent( Collections.singletonMap( key, value ) );
		return task;
	}

	private static String extract( ICubeExtractionTask task ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		perform( task );
		return out.toString( "UTF-8" );
	}

	private static String extractCube( String cube, String[] columns, String maxRows ) throws Exception
	{
		ICubeExtractionTask task = cubeTask( "resultSetName", cube );
		task.setColumns( columns );
		// With null properties the task uses its default row limit.
		task.setProperties( maxRows == null ? null
				: Collections.singletonMap( "BIRTDataExtractionMaxRows", maxRows ) );
		return extract( task );
	}

	private static String extractOrders( LocalRepositoryFile dataObject ) throws Exception
	{
		IDataExtractionTask task = prepare( engine.createDatamartDataExtractionTask( ), dataObject );
		task.setComponent( Collections.singletonMap( "resultSetName", "orders" ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		perform( task );
		return out.toString( "UTF-8" );
	}

	@Test
	public void extractsCubeAggregatedByItsLevel( ) throws Exception
	{
		// Worked numbers: East 100+25+5=130 from 3 orders, North 60 from 1, West 40+15=55 from 2.
		// The rows come ordered by region.
		assertEquals( ORDERS_CUBE, extractCube( "ordersCube", null, null ) );
	}

	@Test
	public void crosstabsBookmarkSelectsItsCube( ) throws Exception
	{
		// The cross tab's bookmark must select the same cube as its resultSetName.
		assertEquals( ORDERS_CUBE, extract( cubeTask( "bookMark", "ordersCrosstab" ) ) );
	}

	@Test
	public void crosstabsInstanceIdSelectsItsCube( ) throws Exception
	{
		// The instance id is first looked up from the bookmark by a separate task on the same
		// document.
		IGetInstanceIdTask instance = prepare( engine.createGetInstanceIdTask( ), document );
		instance.setProperties( Collections.singletonMap( "bookMark", "ordersCrosstab" ) );
		perform( instance );
		assertEquals( ORDERS_CUBE, extract( cubeTask( "objectId", instance.getInstanceId( ) ) ) );
	}

	@Test
	public void filtersAndSortsTheCubesRows( ) throws Exception
	{
		ICubeExtractionTask task = cubeTask( "resultSetName", "ordersCube" );
		FilterCondition filter = new FilterCondition( );
		filter.setColumnName( "AMOUNT" );
		filter.setOperation( "GT" );
		filter.setOperand1( "55" );
		task.setFilterConditionList( new FilterCondition[]{filter} );
		SortCriteria sort = new SortCriteria( );
		sort.setColumnName( "REGION" );
		sort.setSortDirection( "DES" );
		task.setSortCriteriaList( new SortCriteria[]{sort} );
		// GT 55 keeps East (130) and North (60) and drops West, whose 55 is not greater. DES then
		// puts North before East.
		assertEquals( "REGION,AMOUNT,ORDERCOUNT\nNorth,60,1\nEast,130,3\n", extract( task ) );
	}

	@Test
	public void extractsSelectedGroupsUpToMaxRows( ) throws Exception
	{
		// At most 2 rows keep the first two regions in order, with only the REGION column.
		assertEquals( "REGION\nEast\nNorth\n", extractCube( "ordersCube", new String[]{"REGION"}, "2" ) );
	}

	@Test
	public void listsLevelsAndMeasuresOfEachCube( ) throws Exception
	{
		IGetResultSetMetaDataTask task = prepare( engine.createGetCubeResultSetMetaDataTask( ), document );
		perform( task );
		// The document holds two cubes, ordersCube listed first. REGION shows its label "Region",
		// while AMOUNT's label is its name.
		assertEquals( 2, task.getResultSetSchema( ).size( ) );
		ResultSetMetaData cube = task.getResultSetSchema( ).get( 0 );
		assertEquals( "ordersCube", cube.getQueryName( ) );
		DataColumn[] columns = cube.getArraryOfDataColumn( );
		assertEquals( 3, columns.length );
		assertEquals( "REGION Region String", columns[0].getName( ) + " " + columns[0].getLabel( )
				+ " " + columns[0].getTypeName( ) );
		assertEquals( "AMOUNT AMOUNT Integer", columns[1].getName( ) + " " + columns[1].getLabel( )
				+ " " + columns[1].getTypeName( ) );
		assertEquals( "regionsCube", task.getResultSetSchema( ).get( 1 ).getQueryName( ) );
	}

	@Test
	public void listsTheCubeOfTheCrosstabAtTheBookmark( ) throws Exception
	{
		IGetResultSetMetaDataTask task = prepare( engine.createGetCubeResultSetMetaDataTask( ), document );
		task.setComponent( Collections.singletonMap( "bookMark", "ordersCrosstab" ) );
		perform( task );
		// With a bookmark, only the cube of that cross tab is listed.
		assertEquals( 1, task.getResultSetSchema( ).size( ) );
		assertEquals( "ordersCube", task.getResultSetSchema( ).get( 0 ).getQueryName( ) );
	}

	@Test
	public void synchronousDataObjectStaysInDocumentManager( ) throws Exception
	{
		LocalRepositoryFile dataObject = outputFile( "sync.data" );
		run( "/cube.datadesign", dataObject, true );
		// A synchronous run never writes the file, yet the extraction still finds the data object.
		assertFalse( new File( dataObject.getPhysicalFilePath( ) ).exists( ) );
		assertEquals( ORDERS, extractOrders( dataObject ) );
	}

	@Test
	public void asynchronousDataObjectIsWrittenToFile( ) throws Exception
	{
		LocalRepositoryFile dataObject = outputFile( "async.data" );
		run( "/cube.datadesign", dataObject, false );
		assertTrue( new File( dataObject.getPhysicalFilePath( ) ).exists( ) );
		assertEquals( ORDERS, extractOrders( dataObject ) );
	}

	@Test
	public void cubeTheDocumentLacksIsAnEngineError( ) throws Exception
	{
		// The message must name the cube that is missing.
		assertTrue( assertRefused( "17070", ( ) -> extractCube( "missingCube", null, null ) )
				.contains( "missingCube" ) );
	}

	@Test
	public void dataObjectNotInVolumeIsRefused( ) throws Exception
	{
		assertRefused( "170", ( ) -> extractOrders( outputFile( "missing.data" ) ) );
	}
}
