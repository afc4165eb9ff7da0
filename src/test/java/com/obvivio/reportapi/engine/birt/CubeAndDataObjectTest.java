package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.DataColumn;
import com.obvivio.reportapi.engine.ICubeExtractionTask;
import com.obvivio.reportapi.engine.IDataExtractionTask;
import com.obvivio.reportapi.engine.IGetResultSetMetaDataTask;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.ResultSetMetaData;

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

	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		startEngine( new Properties( ) );
		document = outputFile( "cube.rptdocument" );
		run( "/cube.rptdesign", document, false );
	}

	private static <T extends IReportDocumentOperationTask> T prepare( T task, LocalRepositoryFile file )
			throws Exception
	{
		prepare( task );
		task.setReportFile( file );
		return task;
	}

	private static String extractCube( String cube, String[] columns, String maxRows ) throws Exception
	{
		ICubeExtractionTask task = prepare( engine.createCubeExtractionTask( ), document );
		task.setComponent( Collections.singletonMap( "resultSetName", cube ) );
		task.setColumns( columns );
		task.setProperties( maxRows == null ? null
				: Collections.singletonMap( "BIRTDataExtractionMaxRows", maxRows ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		perform( task );
		return out.toString( "UTF-8" );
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
		assertEquals( "REGION,AMOUNT\nEast,130\nNorth,60\nWest,55\n", extractCube( "ordersCube", null, null ) );
	}

	@Test
	public void extractsSelectedGroupsUpToMaxRows( ) throws Exception
	{
		assertEquals( "REGION\nEast\nNorth\n", extractCube( "ordersCube", new String[]{"REGION"}, "2" ) );
	}

	@Test
	public void listsLevelsAndMeasuresOfEachCube( ) throws Exception
	{
		IGetResultSetMetaDataTask task = prepare( engine.createGetCubeResultSetMetaDataTask( ), document );
		perform( task );
		assertEquals( 1, task.getResultSetSchema( ).size( ) );
		ResultSetMetaData cube = task.getResultSetSchema( ).get( 0 );
		assertEquals( "ordersCube", cube.getQueryName( ) );
		DataColumn[] columns = cube.getArraryOfDataColumn( );
		assertEquals( 2, columns.length );
		assertEquals( "REGION Region String", columns[0].getName( ) + " " + columns[0].getLabel( )
				+ " " + columns[0].getTypeName( ) );
		assertEquals( "AMOUNT AMOUNT Integer", columns[1].getName( ) + " " + columns[1].getLabel( )
				+ " " + columns[1].getTypeName( ) );
	}

	@Test
	public void synchronousDataObjectStaysInDocumentManager( ) throws Exception
	{
		LocalRepositoryFile dataObject = outputFile( "sync.data" );
		run( "/cube.datadesign", dataObject, true );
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
		assertTrue( assertRefused( "17070", ( ) -> extractCube( "missingCube", null, null ) )
				.contains( "missingCube" ) );
	}

	@Test
	public void dataObjectNotInVolumeIsRefused( ) throws Exception
	{
		assertRefused( "170", ( ) -> extractOrders( outputFile( "missing.data" ) ) );
	}
}
