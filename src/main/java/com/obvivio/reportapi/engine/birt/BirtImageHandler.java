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
	protected String handleImage( IImage image, Object context )
	{
		if ( !( context instanceof BirtHTMLRenderContext ) )
		{
			logger.warning( "BirtImageHandler: no BIRT render context, image " + image.getID( ) + " is dropped." );
			return null;
		}
		BirtHTMLRenderContext brc = (BirtHTMLRenderContext) context;
		BirtImageCache cache = BirtImageCache.getInstance( );
		String key = BirtImageCache.getImageCacheKey( brc );
		byte type = (byte) ( image.getSource( ) == IImage.CUSTOM_IMAGE ? 1 : 0 );
		String qStr;
		if ( type == 1 )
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
				String path = getURLPath( image );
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
	 * A file image whose id is a readable URL other than a bundle resource is
	 * served from that URL; every other image is written to the cache folder.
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
