package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.common.util.FileType;
import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.DataExtractionFormat;
import com.obvivio.reportapi.engine.DocumentConversionOption;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.IDataExtractionTask;
import com.obvivio.reportapi.engine.IGetDataExtractionFormatsTask;
import com.obvivio.reportapi.engine.IGetDocumentConversionOptionsTask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.ReportParameter;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.engine.SortCriteria;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extracts, previews and describes the data of the example, through the
 * engine that ReportEngineManager starts.
 */
public class DataJobsTest extends EngineTestBase
{

	private static LocalRepositoryFile document;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		startEngine( new Properties( ) );
		document = runExample( );
	}

	private static Map component( String key, String value )
	{
		Map component = new HashMap( );
		component.put( key, value );
		return component;
	}

	/** Runs the task on the file and answers its CSV output. */
	private static String extract( IDataExtractionTask task, LocalRepositoryFile file,
			Map component, String... columns ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		prepare( task );
		task.setReportFile( file );
		task.setComponent( component );
		// With no columns given, null is passed and every column is extracted.
		task.setColumns( columns.length == 0 ? null : columns );
		task.setOutputStream( out );
		perform( task );
		return new String( out.toByteArray( ), StandardCharsets.UTF_8 );
	}

	private static List<DocumentConversionOption> conversionOptions( FileType fileType,
			String format ) throws Exception
	{
		IGetDocumentConversionOptionsTask task = engine.createGetReportConversionOptionsTask( );
		prepare( task );
		task.setFileType( fileType );
		task.setOutputFormat( format );
		perform( task );
		return task.getConversionOptions( );
	}

	@Test
	public void extractsResultSetByName( ) throws Exception
	{
		IDataExtractionTask task = engine.createDataExtractionTask( );
		FilterCondition filter = new FilterCondition( );
		filter.setColumnName( "REGION" );
		filter.setOperation( "EQ" );
		// A string operand is quoted, while the numeric operand in CubeAndDataObjectTest ("55") is
		// not.
		filter.setOperand1( "\"North\"" );
		task.setFilterConditionList( new FilterCondition[]{filter} );
		SortCriteria sort = new SortCriteria( );
		sort.setColumnName( "ROWNUM" );
		sort.setSortDirection( "DES" );
		task.setSortCriteriaList( new SortCriteria[]{sort} );
		// The filter, the descending sort, the start row and the 3-row limit together leave ROWNUM
		// 58, 57, 56. AMOUNT prints as "337.5", not "337.50".
		task.setStartRowNumber( 2 );
		Map properties = new HashMap( );
		properties.put( "BIRTDataExtractionMaxRows", "3" );
		task.setProperties( properties );
		assertEquals( "ROWNUM,AMOUNT\n58,350\n57,337.5\n56,325\n", extract( task, document,
				component( "resultSetName", "salesTable" ), "ROWNUM", "AMOUNT" ) );
	}

	@Test
	public void extractsResultSetOfBookmark( ) throws Exception
	{
		String csv = extract( engine.createDataExtractionTask( ), document,
				component( "bookMark", "region_North" ) );
		// The bookmark selects the whole salesTable result set, all regions and not only North: it
		// starts at East row 1 and ends at West row 120.
		assertTrue( csv, csv.startsWith( "REGION,ITEM,ROWNUM,AMOUNT\nEast,Item 1,1,12.5\n" ) );
		assertTrue( csv, csv.endsWith( "\nWest,Item 30,120,375\n" ) );
	}

	@Test
	public void listsResultSetMetaData( ) throws Exception
	{
		// Each result set name is followed by its columns.
		assertEquals( "[titleData, title, salesTable, REGION, ITEM, ROWNUM, AMOUNT]",
				resultSets( document ) );
	}

	@Test
	public void listsExtractionFormats( ) throws Exception
	{
		IGetDataExtractionFormatsTask task = engine.createGetDataExtractionFormatsTask( );
		prepare( task );
		perform( task );
		List<String> formats = new ArrayList<String>( );
		for ( DataExtractionFormat format : task.getFormatList( ) )
			formats.add( format.getOutputFormat( ) + " " + format.getMimeType( ) );
		// Only csv is required; other formats may also be listed.
		assertTrue( formats.toString( ), formats.contains( "csv text/csv" ) );
	}

	@Test
	public void listsConversionOptionsOfDocument( ) throws Exception
	{
		List<String> names = new ArrayList<String>( );
		for ( DocumentConversionOption format : conversionOptions( FileType.RPTDOCUMENT, null ) )
			for ( ReportParameter option : format.getConversionOptions( ) )
				names.add( option.getName( ) );
		assertTrue( names.toString( ), names.contains( "rptdocument.pdf.PageRange" ) );
		assertTrue( names.toString( ), names.contains( "rptdocument.csv.TableName" ) );
	}

	@Test
	public void previewsDataSetFromStartRow( ) throws Exception
	{
		IDataExtractionTask task = engine.createDatasetPreviewTask( );
		// Start row 117 with at most 2 rows gives ROWNUM 118 and 119.
		task.setStartRowNumber( 117 );
		task.setProperties( Collections.singletonMap( "BIRTDataExtractionMaxRows", "2" ) );
		assertEquals( "ROWNUM\n118\n119\n", extract( task, inputFile( "/sales.rptdesign" ),
				component( "resultSetName", "salesData" ), "ROWNUM" ) );
	}

	@Test
	public void viewsTableAsCsv( ) throws Exception
	{
		IViewReportTask task = prepareView( document, "csv", null );
		ReportParameterValue table = new ReportParameterValue( );
		// View options are passed as parameters under their full option names. MaximumRows 2 keeps
		// the first two rows.
		table.setName( "rptdocument.csv.TableName" );
		table.setValue( "salesTable" );
		ReportParameterValue rows = new ReportParameterValue( );
		rows.setName( "rptdocument.csv.MaximumRows" );
		rows.setValue( "2" );
		List<ReportParameterValue> parameters = new ArrayList<ReportParameterValue>( );
		parameters.add( table );
		parameters.add( rows );
		task.setParameters( parameters );
		assertEquals( "REGION,ITEM,ROWNUM,AMOUNT\nEast,Item 1,1,12.5\nEast,Item 2,2,25\n",
				view( task ) );
	}

	@Test
	public void extractionRefusesUnknownResultSetAndColumn( ) throws Exception
	{
		// 17035 is an unknown result set; 17038 is an unknown column of a known set.
		assertRefused( "17035", ( ) -> extract( engine.createDataExtractionTask( ), document,
				component( "resultSetName", "noSuchTable" ) ) );
		assertRefused( "17038", ( ) -> extract( engine.createDataExtractionTask( ), document,
				component( "resultSetName", "salesTable" ), "NOSUCHCOLUMN" ) );
	}

	@Test
	public void conversionOptionsRefuseFormatTheFileTypeLacks( ) throws Exception
	{
		// A design has no csv conversion, so asking for one is refused with 17050.
		assertRefused( "17050", ( ) -> conversionOptions( FileType.RPTDESIGN, "csv" ) );
	}
}
