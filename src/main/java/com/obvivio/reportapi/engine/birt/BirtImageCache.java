package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.transientstore.ITransientItem;
import com.obvivio.transientstore.ITransientItemEventHandler;
import com.obvivio.transientstore.IWorkspace;
import com.obvivio.transientstore.TransientConfigurationException;
import com.obvivio.transientstore.TransientManager;
import com.obvivio.transientstore.TransientStoreException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Logger;

/*
 * The implementation of BIRT image cache. 
 * 
 * The design of this image cache is based on Symphony Transient Store. The
 * location on disk for generated images is managed by Symphony Transient Store.
 *
 * The cache maintains three hash table buckets, each mapping a document key
 * to a table of image entries. One bucket is the current one, another holds
 * the previous set.
 * 
 * When a request for an image comes, the implementation first checks if the 
 * image is in the current bucket. If so, the requested image is returned 
 * immediately. If not, check the previous bucket. If found, the image is moved 
 * to the current bucket, and is returned. If finally not found, the caller
 * has to generate the image.
 * 
 * Note that any image added is always added to the bucket set in its entry.
 * 
 * The working of BIRT image cache relies on the cleanup of the Symphony Transient 
 * store. The buckets are rotated upon the expiration of the bucket workspace.
 * With each rotation, the next bucket becomes current, and the bucket after it
 * is cleared.
 * 
 * Purging of obsolete iv chart images sits on its own transient store workspace.
 *  
 * BIRT Image cache should be initialized upon startup of the application.
 * 
 */

public class BirtImageCache
{
	private static Logger logger = Logger.getLogger( BirtImageCache.class.getName( ) );
	
	// The key separator string
	private static final String BIRT_IMAGE_CACHE_KEY_SEPARATOR 			  = "/";
	
	// Component separator string
	private static final String BIRT_IMAGE_CACHE_COMPONENT_SEPARATOR      		  = "$$$$";
	/**
	 * Cached so find can skip the separator. For "k$$$$q", idx is 1 and the query string starts at
	 * 1 + 4.
	 */
	private static final int    BIRT_IMAGE_CACHE_COMPONENT_SEPARATOR_LEN = BIRT_IMAGE_CACHE_COMPONENT_SEPARATOR.length( );
	// The cache iteslf	
	private static BirtImageCache birtImgCache = null;

	/*
	 * The image cache itself is a set of two level hashtables.
	 * 
	 * Every entry in the first (ie. top level) hash table has a key, where
	 * the key consists of the volume name + docname + object id
	 * + locale.
	 * 
	 * Instead of managing a single Ht to handle all images for a report,
	 * there are THREE such HT around, each with a distinct bucket number
	 * ( 0, 1, and 2). The current bucket number maintained in the cache itself 
	 * is to tell which bucket is being actively used at given time.
	 * 
	 * The second level is keyed by the query string (image id) of the image.
	 *
	 */
	private Hashtable [] cache = { new Hashtable( 1000 ), new Hashtable( 1000 ),
                                   new Hashtable( 1000 ) };

	/*
	 * Location on disk for image directories. Tied to transient store expiration.
	 */
	private IWorkspace [] imageDir = new IWorkspace[ 3 ];

	/*
	 * The workspace that manages timer for purging obsolete iv charts in image cache
	 */
	private IWorkspace timerWS = null;
	
	/*
	 * Interval to purge obsolete iv charts in image cache
	 */
	private static int purgeIntervalSec = 60;
	
	/*
	 * Maintain an up-to-date list of iv charts in image cache 
	 * to be clean up
	 */
	private Vector purgeItemList = null;
	
	/*
	 * BIRT image cache bucket rotation logic. 
	 * 
	 * The bucket currently in use.
	 */
	private int currentBucket = 0;
	
	/*
	 * Expire time for the transient store workspace for images in seconds
	 */
	private int expireSec = 86400;
	
	/*
	 * Flag to indicate one-time initialization once with first WS maturation.
	 */
	private boolean firstTime = true;

	/*
	 * Ctor. Executed only once.
	 */
	private BirtImageCache( int expireSec ) throws TransientConfigurationException, TransientStoreException, IOException
	{
		// Expire time
		this.expireSec = expireSec;
		
		// Get a workspace for image cache use.
		imageDir[ currentBucket ] = TransientManager.getInstance( ).getNewWorkspace( );
		// With recurring cleanup the workspace fires more than once. The first expiry, after
		// expireSec, reaches onWorkspaceExpire while firstTime is still true.
		imageDir[ currentBucket ].setRecurringCleanUp( true );
		imageDir[ currentBucket ].expireIn( this.expireSec );

		// Bucket rotation is driven by the expiration of this workspace.
		imageDir[ currentBucket ].setEventHandler( new ImageCacheWSEventHandler( this ) );

		// initialize iv chart images purge item list
		purgeItemList = new Vector();
							
		// add workspace for interval purging iv charts in image cache
		timerWS = TransientManager.getInstance( ).getNewWorkspace( );
		timerWS.setRecurringCleanUp( true );
		// Fires every purgeIntervalSec seconds. ImageCacheTimerWSEventHandler re-arms it after
		// each purge.
		timerWS.expireIn( purgeIntervalSec );
							
		timerWS.setEventHandler( new ImageCacheTimerWSEventHandler( this ) );	
	}
	
	/*
	 * Initialize the image cache
	 */
	public static synchronized void initialize( int expireSec ) 
		throws TransientConfigurationException, TransientStoreException, IOException
	{
		logger.fine( "Initializing BIRT image cache." );
		// Later calls keep the existing instance and ignore their expireSec. After destroy, a call
		// builds a new instance with new workspaces.
		if( birtImgCache == null )
			birtImgCache = new BirtImageCache( expireSec );
	}
	
	/*
	 * Get the reference of the bIRT image cache
	 */
	public static BirtImageCache getInstance( )
	{
		// Null before initialize and after destroy.
		return birtImgCache;
	}
	
	/*
	 * Uninitialize the image cache
	 */
	public static void destroy( )
	{
		logger.fine( "Destroy BIRT image cache." );
		// Only the static reference is dropped. The workspaces made by the constructor keep their
		// handlers, which still refer to the old instance.
		birtImgCache = null;
	}
	
	/*
	 * Clean up obsolete iv chart images in image cache.
	 */
	synchronized void cleanupObsoleteIVChartImages( )
	{
		// Swap purge list.
		Vector oldPurgeItemList=  purgeItemList;
		// Brand new purgeItemList for iv charts only
		purgeItemList = new Vector();
		
		// Clean up iv chart images
		File tmpImageFile = null;
				
		// The list is swapped before this loop, so failed deletions land in the fresh list and are
		// retried on the next timer tick. removeImages shares this lock, so it cannot add to the
		// old list mid-loop.
		Iterator IVChartItr = oldPurgeItemList.iterator();

		while (IVChartItr.hasNext()) {
			ImageCacheEntry ice = ((ImageCacheEntry)IVChartItr.next());
			
			// Don't purge non-iv chart images. They will be purged on workspace
			// cleanup.
			if (ice.getImageType() == 0) {
				// Type 0 entries leave the list without being deleted. Their files go away with
				// their bucket workspace.
				continue;
			}
			
			tmpImageFile = new File(ice.getImagePath());
			
			/*
			 * Attempt to delete this image, it will be retry if delete not successful
			 * and the image still exist.
			 */
			if (!tmpImageFile.delete() && tmpImageFile.exists()) {
				
				logger.warning("Failed to clean up obsolete iv chart image "+ tmpImageFile.toString() +".");
				
				// Only a file that still exists after a failed delete is retried. A file already
				// gone counts as purged.
				purgeItemList.add(ice);
			}			
		}
	}	
	
	/*
	 * Callback of a workspace expiration in Transient Store.
	 * 
	 * When the workspace matures, rotate the BIRT image cache buckets. 
	 * 
	 * The next bucket becomes current, and the bucket after it is cleared.
	 * 
	 */
	boolean onWorkspaceExpire( ITransientItem pWsFromTs )
	{
		// Assume success
		boolean ok = true;
		
		/*
		 * What is the next bucket.
		 */
		
		int nextBucket = ( currentBucket + 1 ) % 3;
		// Rotation example: with currentBucket 0, bucket 1 becomes current and bucket 2 is
		// cleared. Bucket 0, reached as (1 + 2) % 3, becomes the previous bucket that find still
		// searches.
		try 
		{
			// Get workspace for the next bucket if possible. If this throws
			// exception, the bucket is unchanged.
			imageDir[ nextBucket ] = TransientManager.getInstance( ).getNewWorkspace( );
			// The directory lives for two periods, covering its time as current bucket and then as
			// previous bucket, when find still moves files out of it.
			imageDir[ nextBucket ].expireIn( expireSec * 2 ); //expire before cleanup
			imageDir[ nextBucket ].setEventHandler( new ImageCacheWSEventHandler( this ) );

			// Switch the bucket number.
			currentBucket = nextBucket;
			
			// Clean up the ephemeral one, if any.
			cache[ ( currentBucket + 1 ) % 3 ].clear( );
		} 
		catch (Exception e) 
		{
			String strace = ExceptionUtil.getStackTrace( e );
			
			logger.severe( "Failed to rotate image cache bucket!\n" + strace );
			
			ok = false;
			
			// currentBucket was not changed, so lookups and inserts keep using the old bucket
			// until the retry.
			imageDir[ nextBucket ] = null; //NULL it since it wasn't successful anyway
			
			// Reschedule the current workspace for cleanup just in case it is cleaned
			// up as the new 'ephemeral'
			imageDir[ currentBucket ].expireIn( expireSec * 2 ); //expire before cleanup 
			// The rotation is attempted again after another expireSec.
			pWsFromTs.expireIn( expireSec ); //retry later
		}
		
		// After a successful later rotation, the matured workspace stops driving rotation. The
		// workspace just created for the new bucket carries the handler instead.
		if (ok && !firstTime)
		{
			// Remove the event handler of the matured workspace.
			pWsFromTs.setEventHandler(null);
		}

		// The first expiry has already rotated above. The original workspace is then armed once
		// more, with recurring cleanup off, and false is returned whatever the rotation result.
		if(firstTime)
		{
			// Expiration due to initialization only.
			// Reschedule the workspace to expire again later.
			pWsFromTs.expireIn( expireSec );
			pWsFromTs.setRecurringCleanUp( false );
			
			firstTime = false; 
			
			return false;
		}
			
		// Return status
		return ok; 	
	}

	/*
	 * Find images in one of the bucket
	 */
	private ImageCacheEntry findInBucket (int bucketNum, String key, String qStr)
	{
		// Returns null when either level lacks its key.
		Hashtable lHashTable = ( Hashtable ) cache[ bucketNum ].get( key );
		if( lHashTable != null )
		{
			/*
			 * We have the HT indexed by the key, look up the query string
			 */
			Object objFound = lHashTable.get( qStr );
			if( objFound != null )
			{
				// We found and extract an image.
				return ( ImageCacheEntry ) objFound;
			}
		}
		
		return null;  //not found.
	}
	
	/*
	 * Remove images, given key from the imageCache
	 */
	public void removeImages( String key )
	{
		this.removeImages( key, -1 );	// -1 for all images
	}

	protected synchronized void removeImages( String key, int type )
	{
		int bucketNum = currentBucket;
		// The previous bucket is searched only when the current one has no table for the key. If
		// both hold one, only the current table is affected.
		Hashtable lHashTable = ( Hashtable ) cache[ currentBucket ].get( key );
		if( lHashTable == null )
		{
			// Search the previous HT
			bucketNum = ( bucketNum + 2 ) % 3;
			lHashTable = ( Hashtable ) cache[ bucketNum ].get( key ); 
		}
		
		if( lHashTable != null )
		{
			if(type == -1)
			{
				Collection col = lHashTable.values( );
				// Every entry is queued, including type 0, which the timer pass drops without
				// deleting.
				purgeItemList.addAll(col);
				
				lHashTable.clear( );
			}
			else
			{
				//remove images of the given type
									
				Iterator itr = lHashTable.values( ).iterator( );
				while(itr.hasNext( ))
				{
					ImageCacheEntry ice = (ImageCacheEntry)itr.next( );
					
					if(ice.getImageType( ) == type)
					{
						// Removing through the iterator keeps the iteration over the Hashtable
						// valid.
						itr.remove( );
						purgeItemList.add(ice);
					}						
				}
			}
			
			if( lHashTable.isEmpty( ) )
			{
				// An empty second-level table is dropped, so later lookups see no table for the
				// key.
				cache[ bucketNum ].remove( key );
			}
		}	
		return;
	}
	
	/*
	 * Remove iv chart type images, given key from the imageCache
	 */
	public void removeChartImages( String key )
	{
		// Removes only entries of type 1, the type that cleanupObsoleteIVChartImages deletes.
		this.removeImages( key, 1 );
	}
	
	/*
	 * Utility method to create the query string to be passed into the image cache.
	 */
	public static String getComponentID( String Id, String compId )
	{
		// getComponentID("a", "b") gives "a$$$$b". find splits at the first separator, so Id must
		// not contain "$$$$", but compId may.
		StringBuffer buf = new StringBuffer( 64 );
		
		buf.append( Id );
		buf.append( BIRT_IMAGE_CACHE_COMPONENT_SEPARATOR );
		buf.append( compId );
		
		return buf.toString( );
	}
	
	/*
	 * Find the image in the cache. Parm consists of doc key + query string.
	 */
	public ImageCacheEntry find( String parm )
	{
		if (parm == null)
			return null;
		
		// Only the first occurrence counts, so the query string may itself contain the separator.
		int idx = parm.indexOf( BirtImageCache.BIRT_IMAGE_CACHE_COMPONENT_SEPARATOR );
		if (idx == -1)
			return null;
		
		String docKey = parm.substring( 0, idx );
		String qryString = parm.substring( idx + BIRT_IMAGE_CACHE_COMPONENT_SEPARATOR_LEN );
				
		return ( find(docKey, qryString ) );
	}
		
	/*
	 * Find the image in the cache. Parms consists of doc key and query string.
	 * 
	 * Return the image found, if any. 
	 * 
	 * When the image is found in the previous bucket, its file is moved to the
	 * current bucket directory and the image path of the entry is updated.
	 * 
	 */
	public ImageCacheEntry find( String key, String qStr )
	{
		/*
		 * Snapshot of the current bucket, used for the whole search.
		 */
		int current = currentBucket;
		// find is not synchronized. Taking one snapshot keeps a concurrent rotation from mixing
		// buckets within a single lookup.
		ImageCacheEntry found = findInBucket(current, key, qStr);
		
		// While firstTime is set there is no previous bucket yet, so only the current one is
		// searched.
		if ((found == null) && !firstTime)
		{
			/*
			 * Try to look into the previous HT. Need to move the file to the local WS
			 */
			int bucketNum = ( current + 2 ) % 3;
			found = findInBucket(bucketNum, key, qStr);
			
			if (found != null)
			{
				// Only non-zero types and "bundleresource:" query strings have a file moved. Other
				// entries move between tables and keep their path.
				boolean success = false;
				
				// move file
				if (found.getImageType() != 0 || qStr.startsWith("bundleresource:"))
			{
				File srcFile = new File( found.getImagePath() );
				File destFile = new File( imageDir[current].getPhysicalPath(), srcFile.getName() );	
				
				// If renameTo fails, the entry is reported as not found and stays in the previous
				// bucket, so the caller generates the image again.
				success = srcFile.renameTo( destFile );
				if (success)
				{
					found.setImagePath( destFile.getAbsolutePath() );
				}
			}
				else // don't need to move the image
				{
					success = true;
				}
				
				if (!success) // move file failed
				{
					found = null;
				}
				else //move succeeded 
				{
					// update whoever with the key - in HT of upper level
					Hashtable lHashTable = ( Hashtable ) cache[ current ].get( key );
					// Creation is double-checked under the same lock as insert, so two threads
					// cannot install separate tables for one key.
					if( lHashTable == null )
					{
						// Lock the second level hashtable
						synchronized( cache )
						{
							// Another worker may have already created a HT for this
							// key. Use that one.
							lHashTable = ( Hashtable ) cache[ current ].get( key );
							if( lHashTable == null )
							{
								lHashTable = new Hashtable( );
								cache[ current ].put( key, lHashTable );
							}
						}
					}
					
					lHashTable.put( qStr, found );
					
					// remove the entry in old bucket HT so we don't do the move the second time
					Hashtable oldHash = ( Hashtable ) cache[ bucketNum ].get( key );
					if (oldHash != null)
					{
						oldHash.remove(qStr);
						if (oldHash.isEmpty())
						{
							cache[ bucketNum ].remove( key );
						}
					}
				}
			}
		}
		
		return found;
	}
	
	
	/**
	 * Get image directory. This should be called every time before inserting an 
	 * image. Sets the current bucket number and the directory of its workspace
	 * into the given entry.
	 * 
	 * @param imageEntry the entry to update
	 */
	public void getImageDirectory( ImageCacheEntry imageEntry )
	{
		// The entry gets the bucket that is current now, and its path is set to that bucket's
		// directory. insert later uses this bucket even if a rotation happened in between.
		imageEntry.setBucketNum( ( byte ) currentBucket );
		imageEntry.setImagePath(imageDir[ imageEntry.getBucketNum( ) ].getPhysicalPath( ));
		return;
	}

	
	/**
	 * Inserts an image into the cache. The image should have been decorated with
	 * the entry that has bucket number and path variables set.
	 * 
	 * @param key the key to the images
	 * @param qStr the query string within the last level
	 * @param entry the image entry
	 */
	public void insert( String key, String qStr, ImageCacheEntry entry )
	{
		// The target bucket comes from the entry, not from currentBucket.
		Hashtable lHashTable = ( Hashtable ) cache[ entry.getBucketNum() ].get( key );
		if( lHashTable == null )
		{
			// Lock the 2nd level HT
			synchronized( cache )
			{
				// Retrieve again in case another worker created the 2nd level HT
				lHashTable = ( Hashtable ) cache[ entry.getBucketNum() ].get( key );
				if( lHashTable == null )
				{
					// create
					lHashTable = new Hashtable( );
					
					// update whoever with the key - in HT of upper level
					cache[ entry.getBucketNum() ].put( key, lHashTable );
				}
			}
		}
		
		// update.
		lHashTable.put( qStr, entry );

		return;
	}
	
	
	/*
	 * Utility method to create the key of the doc in the image cache.
	 */
	public static String getImageCacheKey( BirtHTMLRenderContext brc )
	{
		return getImageCacheKey( brc.getVolumeName( ),
								 brc.getDocName( ),
								 brc.getObjectId( ),
								 brc.getLocale( ) );
	}

	/*
	 * Utility method to create the key of the doc in the image cache.
	 */
	public static String getImageCacheKey( String volName, String docName, String objectId, Locale locale ) 
	{
		StringBuffer buf = new StringBuffer( );
		buf.append( BIRT_IMAGE_CACHE_KEY_SEPARATOR );
		// Volume, doc name and locale are lowercased but objectId is not. Example: "Vol", "Sales",
		// a null objectId and Locale.US give "/vol/sales;null/en_us".
		buf.append( ( volName == null ) ? "" : volName.toLowerCase( ) );
		buf.append( BIRT_IMAGE_CACHE_KEY_SEPARATOR );
		buf.append( ( docName == null ) ? "" : docName.toLowerCase( ) );
		buf.append( ";" );
		buf.append( objectId );
		buf.append( BIRT_IMAGE_CACHE_KEY_SEPARATOR );
		buf.append( ( locale == null ) ? "" : locale.toString( ).toLowerCase( ) );
		
		return ( buf.toString( ) );
	}

   	/*
	 * Event Handlers
	 */
	class ImageCacheWSEventHandler implements ITransientItemEventHandler
	{
		private BirtImageCache imageCache = null;
		
		ImageCacheWSEventHandler( BirtImageCache imageCache )
		{
			this.imageCache = imageCache;
		}

		/*
		 * Wrapper of the onCleanup callback for bucket workspaces.
		 */
		public boolean onCleanup( ITransientItem pWsFromTs )
		{
			// Pass the call further to the cache.
			return this.imageCache.onWorkspaceExpire( pWsFromTs );
		}		
	}
	
	/*
	 * Event Handlers for the interval timer for purging obsolete iv chart images.
	 */
	class ImageCacheTimerWSEventHandler implements ITransientItemEventHandler
	{
		private BirtImageCache imageCache = null;
		
		ImageCacheTimerWSEventHandler( BirtImageCache imageCache )
		{
			this.imageCache = imageCache;
		}

		/*
		 * Purge obsolete iv chart images
		 */
		public boolean onCleanup( ITransientItem pWsFromTs )
		{
			// Pass the call further to the cache.
			this.imageCache.cleanupObsoleteIVChartImages( );
			
			// Re-schedule the timer for another iteration
			pWsFromTs.expireIn( BirtImageCache.purgeIntervalSec );
			
			return true;
		}		
	}
	
}
