package com.obvivio.reportapi.engine.birt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.reportapi.engine.IGetEmbeddedComponentTask;
import com.obvivio.reportapi.engine.IViewReportTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Images and links in rendered HTML: the image cache, the embedded component
 * task and the links JREMHTMLActionHandler writes.
 */
public class ImagesAndLinksTest extends EngineTestBase
{

	/**
	 * Every portal link starts with the custom command "cc=1" that html was given, written as
	 * &amp; because it sits in an HTML attribute.
	 */
	private static final String PORTAL = "http://portal/servlet/GenericRedirector?cc=1&amp;";

	// image cache bucket life in seconds
	private static final int EXPIRE = 2;

	/**
	 * Group 1 is the still URL-encoded component id; imageId decodes it.
	 */
	private static final Pattern IMAGE = Pattern.compile(
			"src=\"http://portal/iv\\?__ivcmd=getimage&amp;compId=([^\"]+)\"" );

	private static LocalRepositoryFile sales;
	/**
	 * Rendered once in startEngine with custom command "cc=1" and shared by the three link tests.
	 */
	private static String linksHtml;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		Properties properties = new Properties( );
		properties.setProperty( "expireInSec", String.valueOf( EXPIRE ) );
		// started twice, as test classes in one run do: each engine has its own image cache
		startEngine( properties );
		shutdownEngine( );
		startEngine( properties );
		sales = runExample( );
		LocalRepositoryFile links = outputFile( "links.rptdocument" );
		run( "/links.rptdesign", links, false );
		linksHtml = html( links, "cc=1" );
	}

	private static String html( LocalRepositoryFile document, String customCommand ) throws Exception
	{
		IViewReportTask task = prepareView( document, "html", null );
		Map<String, Object> properties = new HashMap<String, Object>( );
		properties.put( "BASE_URL", "http://portal/" );
		// imageId passes null, so its HTML carries no custom command.
		properties.put( "customCommand", customCommand );
		task.setViewProperties( properties );
		return view( task );
	}

	/** The component id of the image in the HTML of the example document. */
	private static String imageId( ) throws Exception
	{
		// Renders afresh on each call, so the expiry test's timing starts from this render.
		Matcher m = IMAGE.matcher( html( sales, null ) );
		assertTrue( m.find( ) );
		// The id sits URL-encoded in the src attribute.
		return URLDecoder.decode( m.group( 1 ), "UTF-8" );
	}

	private static byte[] component( String compId ) throws Exception
	{
		IGetEmbeddedComponentTask task = prepare( engine.createGetEmbeddedComponentTask( ) );
		task.setReportFile( sales );
		Properties properties = new Properties( );
		properties.setProperty( "compId", compId );
		task.setProperties( properties );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		task.setOutputStream( out );
		perform( task );
		return out.toByteArray( );
	}

	/**
	 * Argument order is (compId, code), the reverse of the inherited helper it delegates to.
	 */
	private static void assertRefused( String compId, String code )
	{
		assertRefused( code, ( ) -> component( compId ) );
	}

	@Test
	public void embeddedComponentTaskReturnsTheImageOfTheHtml( ) throws Exception
	{
		// Reads the logo straight from the design through open BIRT, independent of the cache; the
		// cast fails if the engine is not a BIRTEngine.
		byte[] logo = ( (BIRTEngine) engine ).getReportEngine( )
				.openReportDesign( new File( VOLUME, "sales.rptdesign" ).getPath( ) )
				.getImage( "logo.png" ).getImageData( );
		assertArrayEquals( logo, component( imageId( ) ) );
	}

	@Test
	public void drillThroughOpensTheDesignWithItsParameter( ) throws Exception
	{
		assertTrue( linksHtml, linksHtml.contains( "href=\"" + PORTAL + "command=submit&amp;__requesttype=immediate"
				+ "&amp;invokeSubmit=true&amp;__executableName=%2Fsales.rptdesign&amp;title=Regional+Sales&amp;" ) );
	}

	@Test
	public void bookmarkLinkOpensThisVersionOfTheDocument( ) throws Exception
	{
		// %2F and %3B are the URL encodings of "/" and ";", so __report names
		// /links.rptdocument;1.
		assertTrue( linksHtml, linksHtml.contains( "href=\"" + PORTAL
				+ "command=iv&amp;__report=%2Flinks.rptdocument%3B1&amp;__design=%2Flinks.rptdesign&amp;" ) );
		assertTrue( linksHtml, linksHtml.contains( "&amp;__newWindow=false#top\"" ) );
	}

	@Test
	public void hyperlinkGetsTheCustomCommand( ) throws Exception
	{
		assertTrue( linksHtml, linksHtml.contains( "href=\"http://www.example.com/page?a=1&amp;cc=1\"" ) );
	}

	@Test
	public void unknownComponentIsRefused( ) throws Exception
	{
		// A well-formed id from names no render used.
		assertRefused( BirtImageCache.getComponentID( "none", "none" ), "17014" );
	}

	@Test
	public void imageOfAnExpiredBucketIsRefused( ) throws Exception
	{
		String compId = imageId( );
		// two bucket rotations, each due within EXPIRE + 1 seconds
		Thread.sleep( ( 2 * EXPIRE + 3 ) * 1000L );
		assertRefused( compId, "17014" );
	}
}
