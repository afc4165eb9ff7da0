package com.obvivio.reportapi.engine.birt;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.HTMLImageHandler;
import org.eclipse.birt.report.engine.api.IImage;

/**
 * HTML image handler that stores the images of a render in the BirtImageCache
 * and returns the getimage URL that GetEmbeddedComponentTask serves.
 */
public class BirtImageHandler extends HTMLImageHandler
{
	private static Logger logger = Logger.getLogger( BirtImageHandler.class.getName( ) );

	// Sequence that makes the id of each generated (chart/custom) image unique
	private static AtomicLong customImageSeq = new AtomicLong( );

	public String onDesignImage( IImage image, Object context )
	{
		return handleImage( image, context );
	}

	public String onDocImage( IImage image, Object context )
	{
		return handleImage( image, context );
	}

	public String onFileImage( IImage image, Object context )
	{
		return handleImage( image, context );
	}

	public String onCustomImage( IImage image, Object context )
	{
		return handleImage( image, context );
	}

	public String onURLImage( IImage image, Object context )
	{
		return image.getID( );
	}

	/**
	 * Finds the image in the cache or stores it there, and returns its URL.
	 */
	private String handleImage( IImage image, Object context )
	{
		if ( !( context instanceof BirtHTMLRenderContext ) )
		{
			logger.warning( "BirtImageHandler: no BIRT render context, image " + image.getID( ) + " is dropped." );
			return null;
		}
		BirtHTMLRenderContext brc = (BirtHTMLRenderContext) context;
		BirtImageCache cache = BirtImageCache.getInstance( );
		String key = BirtImageCache.getImageCacheKey( brc );
		// An image served from its URL is type 0; every other image is written
		// to the cache folder as type 1, which BirtImageCache moves on bucket
		// rotation and drops when the document is generated again.
		String url = getURLPath( image );
		byte type = (byte) ( url == null ? 1 : 0 );
		String qStr;
		if ( image.getSource( ) == IImage.CUSTOM_IMAGE )
			qStr = "custom" + customImageSeq.incrementAndGet( );
		else if ( image.getSource( ) == IImage.FILE_IMAGE )
			qStr = image.getID( );
		else
			qStr = image.getSource( ) + "_" + image.getID( );

		try
		{
			ImageCacheEntry entry = cache.find( key, qStr );
			if ( entry == null )
			{
				entry = new ImageCacheEntry( type );
				cache.getImageDirectory( entry );
				String path = url;
				if ( path == null )
				{
					String ext = image.getExtension( );
					File file = File.createTempFile( "img", ext == null || ext.startsWith( "." ) ? ext : "." + ext,
							new File( entry.getImagePath( ) ) );
					image.writeImage( file );
					path = file.getAbsolutePath( );
				}
				entry.setImagePath( path );
				entry.setMimeType( image.getMimeType( ) );
				entry.setImageMap( image.getImageMap( ) );
				entry.setimageSize( image.getImageSize( ) );
				cache.insert( key, qStr, entry );
			}
			return brc.getBaseImageURL( ) + "&compId="
					+ URLEncoder.encode( BirtImageCache.getComponentID( key, qStr ), "UTF-8" );
		}
		catch ( Exception e )
		{
			logger.log( Level.WARNING, "BirtImageHandler: failed to cache image " + image.getID( ), e );
			return null;
		}
	}

	/*
	 * The id of a file image that is a URL other than a bundle resource, else
	 * null.
	 */
	private String getURLPath( IImage image )
	{
		if ( image.getSource( ) != IImage.FILE_IMAGE || image.getID( ) == null
				|| image.getID( ).startsWith( "bundleresource:" ) )
			return null;
		try
		{
			new URL( image.getID( ) );
			return image.getID( );
		}
		catch ( MalformedURLException e )
		{
			return null;
		}
	}
}
