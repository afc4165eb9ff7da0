package com.obvivio.reportapi.enginemanager;

import com.obvivio.common.util.FileType;
import com.obvivio.host.LocalRepositoryFile;
import com.obvivio.host.LocalSessionInfo;
import com.obvivio.host.LocalVolumeManager;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.birt.BIRTEngine;
import com.obvivio.reportapi.engine.birt.BirtImageCache;
import com.obvivio.transientstore.TransientManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds the engine-wide services shared by the report engines, and starts
 * the BIRT engine on a volume.
 */
public class ReportEngineManager
{

	private static final ReportEngineManager instance = new ReportEngineManager( );

	private volatile IVolumeManager volumeManager;

	private BIRTEngine engine;

	private ReportEngineManager( )
	{
	}

	public static ReportEngineManager getInstance( )
	{
		return instance;
	}

	/**
	 * The volume manager of the host, null until it is set.
	 */
	public IVolumeManager getVolumeManager( )
	{
		return volumeManager;
	}

	public void setVolumeManager( IVolumeManager volumeManager )
	{
		this.volumeManager = volumeManager;
	}

	/**
	 * Starts the BIRT engine on the volume, with the transient store under a
	 * temporary folder; BIRT runs as plain Java (empty BIRTEngineRoot).
	 */
	public synchronized IReportEngine startEngine( IVolumeManager volumeManager,
			Properties configProperties ) throws Exception
	{
		this.volumeManager = volumeManager;
		TransientManager.initialize( Files.createTempDirectory( "birtengine" ) //$NON-NLS-1$
				.toString( ) );
		Properties properties = new Properties( );
		properties.setProperty( "BIRTEngineRoot", "" ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.putAll( configProperties );
		engine = new BIRTEngine( );
		engine.setReportEngineConfig( new ReportEngineConfig( properties, null ) );
		// startup() reads settings that initialize() loads
		engine.initialize( );
		engine.startup( );
		return engine;
	}

	/**
	 * Shuts the engine down; this also stops its document queue thread.
	 */
	public synchronized void shutdownEngine( )
	{
		if ( engine != null )
		{
			engine.shutdown( );
			engine = null;
		}
		BirtImageCache.destroy( );
		TransientManager.shutdown( );
	}

	/**
	 * &lt;volumeFolder&gt; &lt;design&gt; &lt;output.html&gt;: runs the design
	 * into a report document beside the output and renders it to HTML.
	 */
	public static void main( String[] args ) throws Exception
	{
		if ( args.length != 3 )
		{
			System.err.println( "Usage: ReportEngineManager <volumeFolder> <design> <output.html>" ); //$NON-NLS-1$
			System.exit( 2 );
		}
		LocalVolumeManager volume = new LocalVolumeManager( "local", args[0], //$NON-NLS-1$
				"/Resources", null ); //$NON-NLS-1$
		File html = new File( args[2] ).getAbsoluteFile( );
		html.getParentFile( ).mkdirs( );
		String name = new File( args[1] ).getName( ).replaceFirst( "\\.[^.]*$", "" ); //$NON-NLS-1$ //$NON-NLS-2$
		File documentPath = new File( html.getParentFile( ), name + ".rptdocument" ); //$NON-NLS-1$
		LocalRepositoryFile document = new LocalRepositoryFile( "/" //$NON-NLS-1$
				+ documentPath.getName( ), documentPath.getPath( ) );
		LocalSessionInfo session = new LocalSessionInfo( "local", //$NON-NLS-1$
				System.getProperty( "user.name" ), Locale.getDefault( ) ); //$NON-NLS-1$
		IReportEngine engine = instance.startEngine( volume, new Properties( ) );
		try
		{
			IReportGenerationTask run = engine.createReportGenerationTask( );
			run.initialize( );
			run.setSessionInfo( session );
			run.setLocale( session.getLocale( ) );
			run.setExecutableFile( volume.getInputFile( session, args[1] ) );
			run.setOutputFile( document );
			run.doPrepare( );
			run.generateReport( );
			run.destroy( );

			IViewReportTask view = engine.createViewReportTask( );
			view.initialize( );
			view.setSessionInfo( session );
			view.setLocale( session.getLocale( ) );
			view.setFileType( FileType.RPTDOCUMENT );
			view.setReportFile( document );
			view.setOutputFormat( "html" ); //$NON-NLS-1$
			try ( OutputStream out = new FileOutputStream( html ) )
			{
				view.setOutputStream( out );
				view.doPrepare( );
				view.doTask( );
			}
			view.destroy( );
			System.out.println( "Wrote " + html ); //$NON-NLS-1$
		}
		finally
		{
			instance.shutdownEngine( );
		}
	}
}
