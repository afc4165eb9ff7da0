/* Stand-in for the maker's transient store (com.obvivio.transientstore): registry of transient items, their files and expiry. */
package com.obvivio.transientstore;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The transient store. Files and folders live under a root folder; items are
 * registered under ids "/$$$Transient/<objectId>.<ext>". A clean-up thread
 * checks the registered items every second and expires the due ones: the
 * item's handler is called; if it returns true and the item is not set to
 * recurring clean-up, the item is unregistered and cleaned up (its files
 * deleted).
 */
public class TransientManager
{
	private static Logger logger = Logger.getLogger( TransientManager.class.getName( ) );

	public static final String TRANSIENT_PREFIX = "/$$$Transient/";

	// expiration of new files and folders in seconds (workspaces never expire until set)
	private static final int DEFAULT_EXPIRE_SECONDS = 3600;

	// retry delay when an item cannot be cleaned up yet
	private static final int RETRY_SECONDS = 60;

	private static TransientManager instance = null;

	private File root;

	private Map<String, TransientItem> items = new ConcurrentHashMap<String, TransientItem>( );

	private ScheduledExecutorService cleaner;

	private TransientManager( File root )
	{
		this.root = root;
		cleaner = Executors.newSingleThreadScheduledExecutor( r ->
		{
			Thread t = new Thread( r, "TransientStoreCleanUp" );
			t.setDaemon( true );
			return t;
		} );
		cleaner.scheduleWithFixedDelay( this::expireDueItems, 1, 1, TimeUnit.SECONDS );
	}

	/**
	 * Starts the store with its files under rootFolder. Without this call the
	 * store uses "obvivio-transient" in the system temporary folder.
	 */
	public static synchronized void initialize( String rootFolder ) throws TransientConfigurationException
	{
		shutdown( );
		File dir = new File( rootFolder );
		dir.mkdirs( );
		if ( !dir.isDirectory( ) )
			throw new TransientConfigurationException( "Cannot create transient store folder " + rootFolder );
		instance = new TransientManager( dir );
	}

	public static synchronized TransientManager getInstance( )
	{
		if ( instance == null )
			instance = new TransientManager( new File( System.getProperty( "java.io.tmpdir" ), "obvivio-transient" ) );
		return instance;
	}

	/**
	 * Stops the clean-up thread and forgets the registered items (their files
	 * stay).
	 */
	public static synchronized void shutdown( )
	{
		if ( instance != null )
		{
			instance.cleaner.shutdownNow( );
			instance.items.clear( );
			instance = null;
		}
	}

	/**
	 * True if the key is a transient id or contains one.
	 */
	public static boolean isTransientFile( String key )
	{
		return key != null && key.contains( TRANSIENT_PREFIX );
	}

	/**
	 * Creates a new transient id for the file type (extension), without a
	 * file.
	 */
	public String createTransientId( String fileTypeExt )
	{
		return TRANSIENT_PREFIX + newObjectId( ) + ( fileTypeExt == null || fileTypeExt.length( ) == 0 ? "" : "." + fileTypeExt );
	}

	/**
	 * Creates and registers a transient file; the physical file itself is not
	 * created.
	 */
	public ITransientFile createTransientFile( String fileTypeExt ) throws TransientStoreException
	{
		String id = createTransientId( fileTypeExt );
		File file = new File( getRoot( ), id.substring( TRANSIENT_PREFIX.length( ) ) );
		TransientFile item = new TransientFile( id, file );
		item.expireIn( DEFAULT_EXPIRE_SECONDS );
		items.put( id, item );
		return item;
	}

	/**
	 * Creates and registers a transient folder named after the given name.
	 */
	public ITransientFolder createTransientFolder( String name ) throws TransientStoreException
	{
		TransientFolder folder = newFolder( name );
		folder.expireIn( DEFAULT_EXPIRE_SECONDS );
		return folder;
	}

	/**
	 * Creates and registers a workspace folder; it does not expire until told
	 * to.
	 */
	public IWorkspace getNewWorkspace( ) throws TransientConfigurationException, TransientStoreException
	{
		return newFolder( "ws" );
	}

	/**
	 * The registered item, or null if it is unknown or has expired.
	 */
	public ITransientItem getTransientItem( String id )
	{
		TransientItem item = id == null ? null : items.get( id );
		if ( item != null && item.isDue( System.currentTimeMillis( ) ) )
			return null;
		return item;
	}

	/**
	 * Registers an item under the id (replacing any item of that id); the
	 * store expires it and then calls its cleanUp().
	 */
	public void registerTransientItem( String id, TransientItem item ) throws TransientStoreException
	{
		item.setTransientItem( item );
		items.put( id, item );
	}

	private TransientFolder newFolder( String name ) throws TransientStoreException
	{
		String objectId = newObjectId( );
		File dir = new File( getRoot( ), objectId + "_" + name );
		if ( !dir.mkdirs( ) )
			throw new TransientStoreException( "Cannot create transient folder " + dir );
		String id = TRANSIENT_PREFIX + objectId;
		TransientFolder folder = new TransientFolder( id, dir );
		items.put( id, folder );
		return folder;
	}

	private File getRoot( ) throws TransientConfigurationException
	{
		root.mkdirs( );
		if ( !root.isDirectory( ) )
			throw new TransientConfigurationException( "Cannot create transient store folder " + root );
		return root;
	}

	private static String newObjectId( )
	{
		return UUID.randomUUID( ).toString( ).replace( "-", "" );
	}

	private void expireDueItems( )
	{
		long now = System.currentTimeMillis( );
		for ( Map.Entry<String, TransientItem> entry : items.entrySet( ) )
		{
			TransientItem item = entry.getValue( );
			if ( item.isDue( now ) )
				expire( entry.getKey( ), item );
		}
	}

	private void expire( String id, TransientItem item )
	{
		item.disarm( );
		try
		{
			ITransientItemEventHandler handler = item.getEventHandler( );
			if ( handler != null && !handler.onCleanup( item ) )
				return;
			if ( item.isRecurringCleanUp( ) )
				return;
			if ( item.cleanUp( ) )
				items.remove( id, item );
			else
				item.expireIn( RETRY_SECONDS );
		}
		catch ( RuntimeException e )
		{
			logger.log( Level.WARNING, "Clean-up of transient item " + id + " failed.", e );
		}
	}
}
