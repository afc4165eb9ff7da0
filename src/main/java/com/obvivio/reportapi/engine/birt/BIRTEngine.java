/*
 * Runs the BIRT platform behind the ReportEngine base class and hands out task objects that do the
 * report work against it. initialize registers the accepted task-type and file-type pairs, copies
 * optional settings from the engine configuration into the protected fields, and builds the global
 * document, design and ACL caches from those fields. startup then builds a BIRT EngineConfig from
 * the app context, temp folder, HTML emitter handlers, OSGi areas and platform context, starts the
 * Platform, creates the report engine and emitter configuration manager, and sets up the image
 * cache. Each create method returns a fresh task bound to this engine, and shutdown stops the
 * engine, the platform and the caches before the base class.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.engine.ICubeExtractionTask;
import com.obvivio.reportapi.engine.IDataExtractionTask;
import com.obvivio.reportapi.engine.IDatamartDataExtractionTask;
import com.obvivio.reportapi.engine.IDatasetPreviewTask;
import com.obvivio.reportapi.engine.IGetBookmarkTask;
import com.obvivio.reportapi.engine.IGetDataExtractionFormatsTask;
import com.obvivio.reportapi.engine.IGetDocumentConversionOptionsTask;
import com.obvivio.reportapi.engine.IGetEmbeddedComponentTask;
import com.obvivio.reportapi.engine.IGetInstanceIdTask;
import com.obvivio.reportapi.engine.IGetPageCount;
import com.obvivio.reportapi.engine.IGetPageNumber;
import com.obvivio.reportapi.engine.IGetParameterPickListTask;
import com.obvivio.reportapi.engine.IGetReportDesignTask;
import com.obvivio.reportapi.engine.IGetReportParameterTask;
import com.obvivio.reportapi.engine.IGetReportTOCTask;
import com.obvivio.reportapi.engine.IGetResultSetMetaDataTask;
import com.obvivio.reportapi.engine.IReleaseReportDocumentTask;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ISaveTransientReportTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.IWaitGadgetGenerationTask;
import com.obvivio.reportapi.engine.ReportEngine;
import com.obvivio.reportapi.engine.TaskInfo;
import com.obvivio.reportapi.engine.app.AppDataTask;
import com.obvivio.reportapi.engine.app.AppGetDataViewMetaDataTask;
import com.obvivio.reportapi.engine.app.AppGetImageTask;
import com.obvivio.reportapi.engine.app.AppRenderTask;
import com.obvivio.reportapi.engine.app.AppRunTask;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.ConfigurationChange;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.reportapi.enginemanager.ResourceFileMetaData;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;
import com.obvivio.transientstore.TransientConfigurationException;
import com.obvivio.transientstore.TransientStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.IPlatformContext;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformFileContext;
import org.eclipse.birt.core.framework.PlatformServletContext;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineConstants;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.emitter.config.IEmitterConfigurationManager;
import org.eclipse.birt.report.engine.emitter.config.IEmitterConfigurationManagerFactory;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.utility.ParameterAccessor;

/**
 * The protected fields below are read by startup and initGlobalManagers, so they only carry
 * configured values when initialize has run before them; otherwise the defaults shown here apply.
 */
public class BIRTEngine extends ReportEngine
{
	/**
	 * Set by createFactories after Platform.startup and stays null if startup fails earlier, which
	 * shutdown checks for before destroying it.
	 */
	IActuateReportEngine engine = null;
	/**
	 * Also set in createFactories; if no manager can be created, startup fails with JREMException
	 * code 17065.
	 */
	IEmitterConfigurationManager emitterConfigManager = null;

	private static Logger logger = Logger.getLogger(BIRTEngine.class.getName());

	/**
	 * One day in seconds (24*60*60 = 86400); the expireInSec key replaces it, and
	 * setupBirtImageCache passes it to BirtImageCache during startup.
	 */
	protected int imgCacheExpireInSeconds = 24*60*60;
	/**
	 * Per-archive sizes for the report document manager, replaced by
	 * MaxMemoryForEachTransientArchive, MaxMemoryForEachPersistentAchive and
	 * MaxMemoryForEachDatamartArchive and handed on in initGlobalManagers.
	 */
	protected int maxTransientArchiveSize = 1024;
	protected int maxPersistentArchiveSize = 512;
	protected int maxDatamartArchiveSize = 128;
	/**
	 * Replaced by TransientArchiveFileLimit, PersistentArchiveFileLimit and
	 * DaramartArchiveFileLimit respectively.
	 */
	protected int transientArchiveLimit = 100;
	protected int persistentArchiveLimit = 100;
	protected int datamartArchiveLimit = 100;
	/**
	 * Replaced by ArchiveFileTimeout; the two fields below are replaced by
	 * TransientArchiveFileTimeout and PersistentArchiveFileTimeout.
	 */
	protected int archvieFileExpiresInSeconds = 900;
	protected int transientArchiveFileTimeout = 3600;
	protected int persistentArchiveFileTimeout = 86400;
	/**
	 * Becomes true only when FlushTransientArchiveFile equals "true", ignoring case; otherwise it
	 * stays false.
	 */
	protected boolean flushTransientArchvieFile = false;
	/**
	 * Decides which resource locator createResourceLocator builds.
	 */
	protected boolean allowDynamicResourcePath = false;
	/**
	 * 20*60 = 1200; the userACLCacheTimeOut key replaces it before it is given to
	 * UserACLCacheManager.
	 */
	protected int userAclCacheTimeout=20*60;
	
	/**
	 * Design cache expiry and entry count for ReportDesignCacheManager, replaced by
	 * ReportDesignCacheTimeout and ReportDesignCacheTotalNumberOfEntries.
	 */
	protected int reportDesignFileExpiresInSeconds = 1800;
	protected int totalNumberOfEntries = 50;
	
	protected boolean enablePersistentDesignCache = true;
	
	/**
	 * Off by default and switched by ReportDocumentCacheEnabled, ArchiveAutoCloseEnabled and
	 * PageCountCacheEnabled; all three go to ReportDocumentManager.
	 */
	protected boolean reportDocumentCacheEnabled = false;
	protected boolean archiveAutoCloseEnabled = false;
	protected boolean pageCountCacheEnabled = false;
	
	/**
	 * prepareAppContext copies the pool settings into the engine app context; the default timeout
	 * is 60*60 = 3600.
	 */
	protected int connectionPoolSize = 0;
	protected int connectionPoolTimeoutSec = 60*60;
	/**
	 * -1 keeps the validation interval out of the app context; loadConfigurations turns any
	 * negative configured value into -1.
	 */
	protected int connectionValidationIntervalSec = -1;
		
	/**
	 * Both managers are created in initGlobalManagers and shut down in shutdown.
	 */
	protected ReportDocumentManager reportDocumentManager = null;
	protected UserACLCacheManager userACLCacheManager = null;
	/**
	 * startup builds this map before the EngineConfig, and the EngineConfig takes it as its app
	 * context.
	 */
	protected HashMap<String,Object> appContext = null;
	
	protected String resourceHome = null;
	
	/**
	 * Keys under which the pool settings are stored in the app context map.
	 */
	private static final String MAX_CONNECTION_POOL_SIZE = "max_pool_size";
	private static final String MAX_CONNECTION_POOL_TIMEOUT = "connection_time_out";
	private static final String CONNECTION_VALIDATION_INTERVAL = "connection_validation_interval";
	/**
	 * Only names the engine "birt"; the rest of the setup waits for initialize and startup.
	 */
	public BIRTEngine( )
	{
		this.engineName = "birt";
	}
	
	/**
	 * Synchronized so two callers cannot start the platform at the same time. It returns at once
	 * when isEngineStarted is already true; this method reads that flag but never sets it.
	 */
	public synchronized void startup() throws JREMException
	{
		if (isEngineStarted == true)
		{
			//we try to avoid one engine starts multiple times
			return;
		}
		
		// Set before anything else so the flag is in place before the platform starts.
		System.setProperty("RUN_UNDER_ECLIPSE", "false");
		// Fills the webapplication.projectclasspath system property from the script library jars,
		// before Platform.startup.
		setScriptPath( reportEngineConfig.getServletContext() );
		
		String birtHome = getBirtHome();
		
		ClassLoader appClassLoader = getAppClassLoader();
		
		// Decided once and used both by configOSGI to copy config.ini and by configPlatformContext
		// to pick the context, so the two agree on where the engine home lives.
		boolean loadFromServletContext = isLoadFromServletContext(birtHome);
		
		// Must run before prepareEngineConfig, which puts appContext into the EngineConfig;
		// reversing the two would hand the config a null map.
		appContext = prepareAppContext(appClassLoader);		
		EngineConfig config = prepareEngineConfig( birtHome );
		// Both configuration steps change the same EngineConfig and must finish before it is
		// passed to Platform.startup.
		configOSGI(config, birtHome, appClassLoader,loadFromServletContext);		
		configPlatformContext(config, birtHome, loadFromServletContext );		
		
		try
		{
			// A failure is logged with its stack trace and rethrown as JREMException code 17007
			// carrying only the localized message.
			Platform.startup( config );
		}
		catch (BirtException ex )
		{
			String localizedMessage = ex.getLocalizedMessage( );
			String stackTrace = ExceptionUtil.getStackTrace( ex );
			logger.severe( "BIRT Platform startup failed!\n" + stackTrace );
			throw new JREMException( 17007, localizedMessage, null);
		}
		
		// Needs the started platform, because both factories come from
		// Platform.createFactoryObject.
		createFactories( config );
		// Uses imgCacheExpireInSeconds, so an expireInSec value only takes effect if initialize
		// ran before startup.
		setupBirtImageCache();
		
		// The base startup runs last, after the engine, the emitter manager and the image cache
		// exist.
		super.startup( );
	}
	
	/**
	 * Initializes BirtImageCache with the configured expiry. Each of the three checked failures is
	 * logged and mapped to the same JREMException code 17007 with the cause's localized message.
	 */
	private void setupBirtImageCache() throws JREMException
	{
		try
		{
			BirtImageCache.initialize( getImgCacheExpConfig() );
		}
		catch (TransientConfigurationException e)
		{
			String localizedMessage = e.getLocalizedMessage( );
			String stackTrace = ExceptionUtil.getStackTrace( e );
			logger.severe( "BIRT BirtImageCache initialization failed!\n" + stackTrace );
			throw new JREMException( 17007, localizedMessage, null);
		}
		catch (TransientStoreException e)
		{
			String localizedMessage = e.getLocalizedMessage( );
			String stackTrace = ExceptionUtil.getStackTrace( e );
			logger.severe( "BIRT BirtImageCache initialization failed!\n" + stackTrace );
			throw new JREMException( 17007, localizedMessage, null);
		}
		catch (IOException e)
		{
			String localizedMessage = e.getLocalizedMessage( );
			String stackTrace = ExceptionUtil.getStackTrace( e );
			logger.severe( "BIRT BirtImageCache initialization failed!\n" + stackTrace );
			throw new JREMException( 17007, localizedMessage, null);
		}
	}
	
	/**
	 * When the engine home comes from the servlet context, the engine home is set to "" and
	 * resources resolve through that context; otherwise a file context is used and the engine home
	 * is the birtHome path itself.
	 */
	private void configPlatformContext(EngineConfig config, String birtHome, boolean loadFromServletContext )
	{	
		IPlatformContext context = null;				
		
		if (loadFromServletContext)
		{
			context = new PlatformServletContext( reportEngineConfig.getServletContext( ) );
			config.setEngineHome( "" );
		}
		else
		{
			context = new PlatformFileContext(config);
			config.setEngineHome( birtHome );
		}
		config.setPlatformContext( context );
	}
	
	/**
	 * Returns whatever is stored under BirtClassLoader, which may be null. It also returns null
	 * when there is no engine configuration. A stored value that is not a ClassLoader fails the
	 * cast with ClassCastException.
	 */
	private ClassLoader getAppClassLoader()
	{
		if(reportEngineConfig!=null)
		{
			return (ClassLoader)reportEngineConfig.getConfigProperties().get( "BirtClassLoader" );
		}
		return null;
	}
	
	/**
	 * With an engine configuration, BIRTEngineRoot is used as it is and may be null. Only without
	 * a configuration is a default built: an engine root of "/srv/engine" gives
	 * "/srv/engine/ReportEngine".
	 */
	private String getBirtHome()
	{
		String birtHome = null;
		if(reportEngineConfig!=null)
		{
			birtHome = reportEngineConfig.getConfigProperties().getProperty( "BIRTEngineRoot" );
		}
		else
			birtHome = getEngineRoot()+"/ReportEngine";
		return birtHome;
	}
	
	/**
	 * Both products are required. A missing factory or a null result throws JREMException, code
	 * 17008 for the report engine and 17065 for the emitter configuration manager, so startup
	 * never continues with either one null.
	 */
	private void createFactories( EngineConfig config ) throws JREMException
	{
		//Create engine
		IReportEngineFactory factory =  (IReportEngineFactory)Platform.createFactoryObject( "com.obvivio.birt.report.engine.ActuateReportEngineFactory" );
		if (factory != null)
		{
			engine = (IActuateReportEngine)factory.createReportEngine(config);
		}

		if (engine == null)
		{
			logger.severe( "can not create BirtEngine!" );
			throw new JREMException(17008, null);
		}
		
		//create emitter config
		IEmitterConfigurationManagerFactory emitterFactory = 
			(IEmitterConfigurationManagerFactory)Platform.createFactoryObject("org.eclipse.birt.report.engine.emitter.config.EmitterConfigurationManagerFactory");
		if (emitterFactory != null)
		{
			emitterConfigManager = emitterFactory.createManager();
		}
		
		if (emitterConfigManager == null)
		{
			logger.severe( "cannot create emitter configuration manager!"  );		
			throw new JREMException(17065, null);
		}
	}

	/**
	 * ServletContext.getResource returns null when nothing exists at the path and throws
	 * MalformedURLException for a path not starting with "/". Either case, or any other error,
	 * gives false, and startup then uses the file system. Without a servlet context the result is
	 * always false.
	 */
	private boolean isLoadFromServletContext(String birtHome)
	{
		boolean loadFromServletContext = false;
		if (reportEngineConfig.getServletContext() != null)
		{
			try
			{
				// the engine home is loaded from the servlet context if it is a resource there
				URL configIniUrl = reportEngineConfig.getServletContext().getResource( birtHome );
				
				loadFromServletContext = (configIniUrl != null);
			}
			catch (Exception e)
			{
				loadFromServletContext = false;
			}
		}
		return loadFromServletContext;
	}
	
	/**
	 * Builds the three global managers from the fields that loadConfigurations fills, so it must
	 * run after loadConfigurations, as initialize ensures.
	 */
	private void initGlobalManagers()
	{
		//prepare report document manager
		boolean checkFileTS = Boolean.valueOf( reportEngineConfig.getConfigProperties().getProperty( "CheckModification" ) );
		
		// The arguments are positional and mostly ints of the same kind, so reordering any of them
		// would swap settings without a compile error.
		reportDocumentManager = 
			ReportDocumentManager.initializeReportDocumentManager( maxTransientArchiveSize,
																	   maxPersistentArchiveSize,
																	   maxDatamartArchiveSize,
																	   transientArchiveLimit,
																	   persistentArchiveLimit,
																	   datamartArchiveLimit,
																	   transientArchiveFileTimeout,
																	   persistentArchiveFileTimeout,
																	   archvieFileExpiresInSeconds,
																	   flushTransientArchvieFile,
																	   checkFileTS,
																	   pageCountCacheEnabled,
																	   reportDocumentCacheEnabled,
																	   archiveAutoCloseEnabled);
		
		ReportDesignCacheManager.initializeReportDesignFileManager( totalNumberOfEntries,
																	reportDesignFileExpiresInSeconds,
																	this.getVolumeManager(),
																   	enablePersistentDesignCache );
		
		userACLCacheManager = UserACLCacheManager.initializeUserACLCacheManager(userAclCacheTimeout);
		
		// Gadget generation timeouts are only watched when serverType is exactly "View". A missing
		// gadgetGenerationTimeout passes -1, and a non-numeric one throws NumberFormatException
		// out of initialize.
		String serverType = reportEngineConfig.getConfigProperties().getProperty("serverType");
		DashboardGenerationManager manager = DashboardGenerationManager.getInstatnce();
		if(serverType!=null && serverType.equals("View"))
		{
			String gadgetGenerateTimeoutStr = reportEngineConfig.getConfigProperties().getProperty("gadgetGenerationTimeout");
			int timeOutInSeconds = -1;
			if(gadgetGenerateTimeoutStr!=null)
				timeOutInSeconds = Integer.parseInt( gadgetGenerateTimeoutStr );
			manager.startGadgetGenerationTimeOutCheck(timeOutInSeconds);
		}
	}
	
	/**
	 * Gives OSGi a fresh instance area and a fresh configuration area under the workspace's
	 * temporary folders, and seeds the configuration area with a copy of config.ini from the
	 * engine home. Without a workspace the EngineConfig gets no OSGi map at all.
	 */
	private void configOSGI(EngineConfig config, String birtHome, ClassLoader classLoader, boolean loadFromServletContext) throws JREMException
	{
		if (workspace == null)
		{
			return;
		}
		
		workspace.getPhysicalPath();
		
		HashMap map = new HashMap();
		
		File instanceArea = workspace.createTemporaryFolder("workspace");		
		instanceArea.mkdir();
		map.put( "osgi.instance.area", instanceArea.getAbsolutePath() );
		
		String engineHome = birtHome;
		// Example: a birtHome of "/WEB-INF/platform" gives
		// "/WEB-INF/platform/configuration/config.ini". It is read through the servlet context or
		// the file system depending on loadFromServletContext.
		String configLocation = engineHome + "/" + "configuration" + "/"
				+ "config.ini";
		
		File configurationArea = workspace.createTemporaryFolder("configuration");		
		configurationArea.mkdir();
		File targetFile = new File(configurationArea, "config.ini");			
		
		try
		{
			copyFile(configLocation, targetFile, reportEngineConfig.getServletContext(), loadFromServletContext);
		}
		catch (Exception e)
		{
			//a missing config.ini is only an error when no class loader was supplied
			if (classLoader == null)
				throw new JREMException( 17007, e, null);
		}
		// Set even after a tolerated copy failure, so the configuration area may then hold no
		// config.ini.
		map.put( "osgi.configuration.area", configurationArea.getAbsolutePath( ) );
		config.setOSGiConfig( map );
		
		logger.info( "OSGI configuration: 'osgi.instance.area' is set to: " + instanceArea.getAbsolutePath() );
		logger.info( "OSGI configuration: 'osgi.configuration.area' is set to: " + configurationArea.getAbsolutePath( ));
		
	}
		
	/**
	 * Must run after prepareAppContext has set appContext. It also applies the configured temp
	 * folder, the HTML handlers, the format-to-emitter mapping and the BIRT_HOME property.
	 */
	private EngineConfig prepareEngineConfig(String birtHome)
	{
		EngineConfig config = new EngineConfig();
		config.setAppContext( appContext );
		
		//CAUSE engine to store temporary files here
		String tempFolder = reportEngineConfig.getConfigProperties().getProperty( "BirtEngineTmpFolder" );
		
		// An absent or empty BirtEngineTmpFolder leaves the engine's temp directory unset.
		if (tempFolder != null && tempFolder.length() > 0)
		{
			config.setTempDir( tempFolder );
			logger.info( "birt engine temp folder=" + tempFolder );
		}
		
		//setup customized html render option

		HTMLRenderOption option = new HTMLRenderOption( );
		// HTML output routes images through BirtImageHandler and hyperlinks through
		// JREMHTMLActionHandler; other formats get no emitter configuration here.
		option.setImageHandler( new BirtImageHandler( ) );
		option.setActionHandler( new JREMHTMLActionHandler( ) );

		config.setEmitterConfiguration( "html", option );
		
		// Reads an optional mapping such as "pdf:some.emitter.id"; a missing property leaves the
		// engine's defaults alone.
		setRenderFormatAndEmitterIDMapping(config, reportEngineConfig.getConfigProperties().getProperty("BIRTRenderFormatEmitterIdMapping"));
		
		logger.info( "birtHome=" + birtHome );
		config.setProperty( "BIRT_HOME", birtHome );		
		return config;
	}
	
	/** 
	 * Builds the engine app context. PARENT_CLASSLOADER is the given class
	 * loader, or the loader of this class when none is given; the connection
	 * pool settings are added as well.
	 * @param classLoader the parent class loader, may be null.
	 * @return the app context map.
	 */
	private HashMap<String,Object> prepareAppContext(ClassLoader classLoader)
	{
		// Set app context to pass parent classloader
		HashMap<String,Object> map = new HashMap<String,Object>();
		
		// Falls back to the loader of this class, so PARENT_CLASSLOADER is always present in the
		// map.
		if (classLoader != null)
		{
			map.put( "PARENT_CLASSLOADER", classLoader );
		}
		else
		{
			map.put( "PARENT_CLASSLOADER",this.getClass( ).getClassLoader( ));
		}
		
		map.put( BIRTEngine.MAX_CONNECTION_POOL_SIZE, connectionPoolSize );
		map.put( BIRTEngine.MAX_CONNECTION_POOL_TIMEOUT, connectionPoolTimeoutSec );
		// With the defaults, the map holds PARENT_CLASSLOADER, max_pool_size=0 and
		// connection_time_out=3600, and no connection_validation_interval.
		if(connectionValidationIntervalSec >= 0)
			map.put( BIRTEngine.CONNECTION_VALIDATION_INTERVAL, connectionValidationIntervalSec );
		
		return map;
	}
	
	/**
	 * read configuration settings from the engine configuration
	 * and save them to fields
	 */
	private void loadConfigurations()
	{
		// Sets the base-class flag allowTransientACL. This code can only switch it on, never off.
		String strAllowTransientSecurityId = reportEngineConfig.getProperty("AllowTransientSecurityID");
		if (strAllowTransientSecurityId != null
				&& strAllowTransientSecurityId.equalsIgnoreCase( "true" ))
			allowTransientACL = true;
		
		// The same pattern holds for the numeric keys below: a missing or blank value keeps the
		// field default, while a non-numeric value throws NumberFormatException and aborts
		// initialize before the managers are built.
		String strExpireInSeconds = reportEngineConfig.getConfigProperties().getProperty( "expireInSec" );
		if (strExpireInSeconds != null && strExpireInSeconds.trim( ).length( ) > 0 )
			imgCacheExpireInSeconds = Integer.parseInt( strExpireInSeconds );
		
		String strMemoryForTransientArchive = reportEngineConfig.getConfigProperties().getProperty( "MaxMemoryForEachTransientArchive" );
		if (strMemoryForTransientArchive != null && strMemoryForTransientArchive.trim( ).length( ) > 0)
			maxTransientArchiveSize = Integer.parseInt( strMemoryForTransientArchive );
		
		String strTransientArchiveFileLimit = reportEngineConfig.getConfigProperties().getProperty( "TransientArchiveFileLimit" );
		if (strTransientArchiveFileLimit != null && strTransientArchiveFileLimit.trim( ).length( ) > 0)
			transientArchiveLimit = Integer.parseInt( strTransientArchiveFileLimit );

		String strMemoryForPersistsntArchive = reportEngineConfig.getConfigProperties().getProperty( "MaxMemoryForEachPersistentAchive" );
		if (strMemoryForPersistsntArchive != null && strMemoryForPersistsntArchive.trim( ).length( ) > 0)
			maxPersistentArchiveSize = Integer.parseInt( strMemoryForPersistsntArchive );
		
		String strPersistentArchiveFileLimit = reportEngineConfig.getConfigProperties().getProperty( "PersistentArchiveFileLimit" );
		if (strPersistentArchiveFileLimit != null
				&& strPersistentArchiveFileLimit.trim( ).length( ) > 0)
			persistentArchiveLimit = Integer.parseInt( strPersistentArchiveFileLimit );
		
		String strMemoryForDatamartArchive = reportEngineConfig.getConfigProperties().getProperty( "MaxMemoryForEachDatamartArchive" );
		if (strMemoryForDatamartArchive != null && strMemoryForDatamartArchive.trim( ).length( ) > 0)
			maxDatamartArchiveSize = Integer.parseInt( strMemoryForDatamartArchive );
		
		String strDatamartArchiveFileLimit = reportEngineConfig.getConfigProperties().getProperty( "DaramartArchiveFileLimit" );
		if (strDatamartArchiveFileLimit != null
				&& strDatamartArchiveFileLimit.trim( ).length( ) > 0)
			datamartArchiveLimit = Integer.parseInt( strDatamartArchiveFileLimit );
		
		String strArchiveFileTimeout = reportEngineConfig.getConfigProperties().getProperty( "ArchiveFileTimeout" );
		if (strArchiveFileTimeout != null && strArchiveFileTimeout.trim( ).length( ) > 0)
		{
			archvieFileExpiresInSeconds = Integer.parseInt( strArchiveFileTimeout );
		}
		
		// The local variable is reused for the next two timeout keys; each one only overwrites its
		// own field.
		strArchiveFileTimeout = reportEngineConfig.getConfigProperties().getProperty( "TransientArchiveFileTimeout" );
		if (strArchiveFileTimeout != null && strArchiveFileTimeout.trim( ).length( ) > 0)
		{
			transientArchiveFileTimeout = Integer.parseInt( strArchiveFileTimeout );
		}
		
		strArchiveFileTimeout = reportEngineConfig.getConfigProperties().getProperty( "PersistentArchiveFileTimeout" );
		if (strArchiveFileTimeout != null && strArchiveFileTimeout.trim( ).length( ) > 0)
		{
			persistentArchiveFileTimeout = Integer.parseInt( strArchiveFileTimeout );
		}
		
		// compareToIgnoreCase returning 0 is the same test as equalsIgnoreCase("true").
		String strFlushTransientArchiveFile = reportEngineConfig.getConfigProperties().getProperty( "FlushTransientArchiveFile" );
		if (strFlushTransientArchiveFile != null
				&& strFlushTransientArchiveFile.compareToIgnoreCase( "true" ) == 0)
		{
			flushTransientArchvieFile = true;
		}
		
		String strReportDesignCacheTimeout = reportEngineConfig.getConfigProperties().getProperty( "ReportDesignCacheTimeout" );
		if (strReportDesignCacheTimeout != null
				&& strReportDesignCacheTimeout.trim( ).length( ) > 0)
			reportDesignFileExpiresInSeconds = Integer.parseInt( strReportDesignCacheTimeout );
		
		// Boolean.valueOf turns any non-blank value other than "true" (ignoring case) into false,
		// so "yes" disables the persistent design cache.
		String strEnablePersistentDesignCache = reportEngineConfig.getConfigProperties().getProperty( "EnablePersistentDesignCache" );
		if (strEnablePersistentDesignCache != null
				&& strEnablePersistentDesignCache.trim().length( ) > 0)
			enablePersistentDesignCache = Boolean.valueOf(strEnablePersistentDesignCache );

		String strReportDesignCacheTotalNumberOfEntries = reportEngineConfig.getConfigProperties().getProperty( "ReportDesignCacheTotalNumberOfEntries" );
		if (strReportDesignCacheTotalNumberOfEntries != null
				&& strReportDesignCacheTotalNumberOfEntries.trim( ).length( ) > 0)
			totalNumberOfEntries = Integer.parseInt( strReportDesignCacheTotalNumberOfEntries );
		
		String strReportDocumentCacheEnabled = reportEngineConfig.getConfigProperties().getProperty( "ReportDocumentCacheEnabled" );
		if (strReportDocumentCacheEnabled != null
				&& strReportDocumentCacheEnabled.trim( ).length( ) > 0)
			reportDocumentCacheEnabled = Boolean.valueOf(strReportDocumentCacheEnabled );
			
		String strArchiveAutoCloseEnabled = reportEngineConfig.getConfigProperties().getProperty( "ArchiveAutoCloseEnabled" );
		if (strArchiveAutoCloseEnabled != null
				&& strArchiveAutoCloseEnabled.trim( ).length( ) > 0)
				archiveAutoCloseEnabled = Boolean.valueOf(strArchiveAutoCloseEnabled);
		
		String strPageCountCacheEnabled = reportEngineConfig.getConfigProperties().getProperty( "PageCountCacheEnabled" );
		if (strPageCountCacheEnabled != null && strPageCountCacheEnabled.trim( ).length( ) > 0)
				pageCountCacheEnabled = Boolean.valueOf(strPageCountCacheEnabled);
			
		// This key, unlike the others, is not checked for blank, so an empty value still sets the
		// flag, to false.
		String strAllowDynamicResourcePath = reportEngineConfig.getConfigProperties().getProperty( "BirtAllowDynamicResourcePath" );
		if (strAllowDynamicResourcePath != null )
				allowDynamicResourcePath = Boolean.valueOf(strAllowDynamicResourcePath);
			
		// Integer.valueOf is auto-unboxed into the int field and follows the same parsing rules as
		// parseInt.
		String strConnectionPoolSize = reportEngineConfig.getConfigProperties().getProperty( "BIRTConnectionPoolSize" );
		if (strConnectionPoolSize != null && strConnectionPoolSize.trim( ).length( ) > 0)
				connectionPoolSize = Integer.valueOf(strConnectionPoolSize);

		String strConnectionPoolTimeout = reportEngineConfig.getConfigProperties().getProperty( "BIRTConnectionPoolTimeout" );
		if (strConnectionPoolTimeout != null && strConnectionPoolTimeout.trim( ).length( ) > 0)
				connectionPoolTimeoutSec = Integer.valueOf(strConnectionPoolTimeout);
			
		String strConnectionValidationInterval = reportEngineConfig.getConfigProperties().getProperty( "BIRTConnectionValidationInterval" );
		if (strConnectionValidationInterval != null && strConnectionValidationInterval.trim( ).length( ) > 0)
		{
				// Example: "-5" becomes -1 and "0" stays 0; only values of 0 or more reach the app
				// context.
				connectionValidationIntervalSec = Integer.valueOf(strConnectionValidationInterval);
				if(connectionValidationIntervalSec < 0)
					connectionValidationIntervalSec = -1;

		}
		String strUserAclTimeOut = reportEngineConfig.getConfigProperties().getProperty( "userACLCacheTimeOut" );
		if (strUserAclTimeOut != null && strUserAclTimeOut.trim( ).length( ) > 0)
		{
				userAclCacheTimeout = Integer.valueOf(strUserAclTimeOut);
				
		}
		
	}
	
	/**
	 * Parses "format:emitterId" pairs separated by ";" and makes each the default emitter for its
	 * format. Example: "pdf:a.b.pdf;html" sets pdf to a.b.pdf and skips "html", as it skips any
	 * item that does not split into exactly two parts, such as "x:y:z". A null string sets
	 * nothing.
	 */
	private void setRenderFormatAndEmitterIDMapping(EngineConfig config, String renderIdString)
	{
		if (renderIdString != null )
		{
			String[] items = renderIdString.split(";");
			if(items != null)
			{
				for(int i = 0; i < items.length; i++)
				{
					String[] keyAndValue = items[i].split(":");
					if(keyAndValue != null && keyAndValue.length == 2)
					{
						config.setDefaultEmitter(keyAndValue[0], keyAndValue[1]);
					}
				}
			}
		}
	}

	/**
	 * Tears down in dependency order: the engine before the platform it runs on, then the
	 * singleton managers, then the base class.
	 */
	public void shutdown()
	{					
		// null if startup failed before creating it
		if (engine != null)
			engine.destroy();
		Platform.shutdown();
		
		DashboardGenerationManager.getInstatnce().destroyInstance();
		
		// These managers are only created by initialize, so this step expects initialize to have
		// run.
		reportDocumentManager.shutdown();
		
		userACLCacheManager.shutdown();
		
		super.shutdown( );
	}
	
	/**
	 * Copies a text file in chunks of 4000 characters using the platform default encoding. From
	 * the servlet context it first tries the resource stream and falls back to the real path on
	 * disk; otherwise sourcePath is read as a file path. Both streams are closed in finally even
	 * when reading fails, and an IOException reaches configOSGI.
	 */
	private void copyFile(String sourcePath, File targetFile, ServletContext sc, boolean loadFromServletContext ) throws IOException
	{
		InputStreamReader isr = null;
		FileWriter fw = null;
		try
		{
			if (sc != null && loadFromServletContext)
			{
				InputStream in = sc.getResourceAsStream( sourcePath );
				if (in == null)
				{
					// getRealPath can return null, and then FileInputStream throws; configOSGI
					// catches that like any other copy failure.
					sourcePath = sc.getRealPath( sourcePath );
					in = new FileInputStream( sourcePath );
				}
				isr = new InputStreamReader( in );
			}
			else
			{
				isr = new FileReader( sourcePath );
			}
			
			fw = new FileWriter( targetFile );
			
			char[] buffer = new char[4000];
			int len = 0;
			while ( (len = isr.read( buffer )) != -1)
			{
				fw.write( buffer, 0, len );
			}
		}
		finally
		{
			if (isr != null )
				isr.close( );
			if (fw != null )
				fw.close( );
		}
	}
	
	/**
	 * Collects files depth first. The ".jar" match is case-sensitive, so "X.JAR" is skipped. A
	 * root that does not exist or is not a directory adds nothing, and a null from listFiles ends
	 * that branch.
	 */
	private void getAllJarFiles(File file, ArrayList outputList)
	{
		if (file.exists() && file.isDirectory())
		{
			File[] files = file.listFiles();
			if (files == null)
			{
				return;
			}
			for (int i = 0; i < files.length; i++)
			{
				File tmpFile = files[i];
				if (tmpFile.isFile())
				{
					if (tmpFile.getName().endsWith(".jar"))
						outputList.add(tmpFile);
				}
				else if (tmpFile.isDirectory())
				{
					getAllJarFiles(tmpFile, outputList);
				}
			}
		}
	}
	
	/**
	 * Without a classPathManager it returns early and the system property is left untouched.
	 */
	private void setScriptPath(ServletContext sc)
	{
		if (classPathManager == null)
		{
			return;
		}
		
		String scriptLibPath = classPathManager.getBIRTScriptLibPath();
		// With a servlet context, a blank or relative configured path is replaced by the web
		// application's /scriptlib folder. Without a servlet context, a relative path is kept as
		// it is.
		if ((scriptLibPath == null || scriptLibPath.trim().length() <= 0 || ParameterAccessor.isRelativePath(scriptLibPath)) && sc != null)
		{
			// map relative the script lib path to the physical path
			scriptLibPath = sc.getRealPath("/scriptlib");
		}
		
		// getRealPath returns null when the path cannot be mapped to disk, and then no property is
		// set.
		if (scriptLibPath == null)
		{
			logger.warning("Cannot resolve script library path.");
			return;
		}
			
		logger.info("Script library path is resolved to: " + scriptLibPath);

		ArrayList jarFiles = new ArrayList();
		if (scriptLibPath != null)
			getAllJarFiles(new File(scriptLibPath), jarFiles);

		// Example: jars /s/a.jar and /s/x/b.jar first build SEP/s/a.jarSEP/s/x/b.jar, and
		// stripping the leading separator leaves two paths joined by one separator. With no jars
		// the property is set to an empty string.
		String pathValue = "";
		for (int i = 0; i < jarFiles.size(); i++)
		{
			pathValue += EngineConstants.PROPERTYSEPARATOR + ((File)jarFiles.get(i)).getAbsolutePath();
		}

		if (pathValue.startsWith(EngineConstants.PROPERTYSEPARATOR))
			pathValue = pathValue.substring(EngineConstants.PROPERTYSEPARATOR.length());
		
		System.setProperty("webapplication.projectclasspath", pathValue);
		logger.info("System property: webapplication.projectclasspath is set to " + pathValue );		
	}
	
	/**
	 * Null until startup has run createFactories.
	 */
	public IActuateReportEngine getReportEngine()
	{
		return engine;
	}
	
	public IEmitterConfigurationManager getEmitterConfigManager( )
	{
		return emitterConfigManager;
	}
	
	/**
	 * Registers each supported task type id together with the file types it accepts.
	 */
	protected void initSupportedTasks(ReportEngineConfig config)
	{
		// Type 4 accepts designs, templates, report and business documents, dashboards, gadgets,
		// data designs and cube views.
		addSupportedTask( new TaskInfo( 4, FileType.RPTDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.RPTTEMPLATE.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.BIZDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.DASHBOARD.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.GADGET.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.DATADESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 4, FileType.CUBEVIEW.toString() ) );
			
		// Types 1 and 5 take design-side inputs and dashboard documents but no RPTDOCUMENT or
		// BIZDOCUMENT.
		addSupportedTask( new TaskInfo( 1, FileType.RPTDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 1, FileType.RPTTEMPLATE.toString() ) );
		addSupportedTask( new TaskInfo( 1, FileType.BIZDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 1, FileType.DASHBOARD.toString() ) );
		addSupportedTask( new TaskInfo( 1, FileType.DASHBOARDDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 1, FileType.GADGET.toString() ) );
		addSupportedTask( new TaskInfo( 1, FileType.DATADESIGN.toString() ) );

		addSupportedTask( new TaskInfo( 5, FileType.RPTDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.RPTTEMPLATE.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.BIZDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.DASHBOARD.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.GADGET.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.DATADESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.DASHBOARDDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.DASHBOARD.toString() ) );
		addSupportedTask( new TaskInfo( 5, FileType.DATADESIGN.toString() ) );
		
		// Type 11 has the widest set, including RPTLIBRARY and DATA.
		addSupportedTask( new TaskInfo( 11, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.RPTDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.RPTLIBRARY.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.RPTTEMPLATE.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.BIZDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.DASHBOARDDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.DASHBOARD.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.GADGET.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.DATADESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.CUBEVIEW.toString() ) );
		addSupportedTask( new TaskInfo( 11, FileType.DATA.toString() ) );
		
		// Types 7 through 10, 2 and 3 are registered only for generated documents, cube views and,
		// for some of them, DATA or dashboard documents.
		addSupportedTask( new TaskInfo( 7, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 7, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 7, FileType.CUBEVIEW.toString() ) );
		
		addSupportedTask( new TaskInfo( 3, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 3, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 3, FileType.CUBEVIEW.toString() ) );
		
		addSupportedTask( new TaskInfo( 2, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 2, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 2, FileType.DASHBOARDDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 2, FileType.CUBEVIEW.toString() ) );
		
		addSupportedTask( new TaskInfo( 8, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 8, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 8, FileType.CUBEVIEW.toString() ) );
		addSupportedTask( new TaskInfo( 8, FileType.DASHBOARDDOCUMENT.toString() ) );

		addSupportedTask( new TaskInfo( 9, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 9, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 9, FileType.CUBEVIEW.toString() ) );
		
		addSupportedTask( new TaskInfo( 10, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 10, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 10, FileType.DATA.toString() ) );
		addSupportedTask( new TaskInfo( 10, FileType.CUBEVIEW.toString() ) );
		addSupportedTask( new TaskInfo( 10, FileType.DASHBOARDDOCUMENT.toString() ) );
		
		addSupportedTask( new TaskInfo( 6, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 6, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 6, FileType.DATA.toString() ) );
		addSupportedTask( new TaskInfo( 6, FileType.CUBEVIEW.toString() ) );
		addSupportedTask( new TaskInfo( 6, FileType.DASHBOARDDOCUMENT.toString() ) );
		
		addSupportedTask( new TaskInfo( 22, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 22, FileType.BIZDOCUMENT.toString() ) );

		addSupportedTask( new TaskInfo( 12, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.BIZDESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.RPTDESIGN.toString() ) );		
		addSupportedTask( new TaskInfo( 12, FileType.RPTTEMPLATE.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.DASHBOARD.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.DASHBOARDDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.GADGET.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.DATADESIGN.toString() ) );
		addSupportedTask( new TaskInfo( 12, FileType.CUBEVIEW.toString() ) );
		
		addSupportedTask( new TaskInfo( 13, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 13, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 13, FileType.CUBEVIEW.toString() ) );
		
		addSupportedTask( new TaskInfo( 14, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 14, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 14, FileType.CUBEVIEW.toString() ) );
		addSupportedTask( new TaskInfo( 14, FileType.DASHBOARDDOCUMENT.toString() ) );
		
		addSupportedTask( new TaskInfo( 15, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 15, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 15, FileType.DATA.toString() ) );
		addSupportedTask( new TaskInfo( 15, FileType.CUBEVIEW.toString() ) );
		addSupportedTask( new TaskInfo( 15, FileType.DASHBOARDDOCUMENT.toString() ) );
		
		addSupportedTask( new TaskInfo( 16, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 16, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 16, FileType.DATA.toString() ) );
		addSupportedTask( new TaskInfo( 16, FileType.CUBEVIEW.toString() ) );
		addSupportedTask( new TaskInfo( 16, FileType.DASHBOARDDOCUMENT.toString() ) );
		
		// Type 17 accepts only dashboard documents, and type 19 below only DATA and DATADESIGN.
		addSupportedTask( new TaskInfo( 17, FileType.DASHBOARDDOCUMENT.toString() ) );
		
		addSupportedTask( new TaskInfo( 18,FileType.RPTDOCUMENT.toString() ));
		addSupportedTask( new TaskInfo( 18,FileType.DASHBOARDDOCUMENT.toString() ));
		addSupportedTask( new TaskInfo( 18,FileType.RPTTEMPLATE.toString() ));
		addSupportedTask( new TaskInfo( 18,FileType.RPTDESIGN.toString() ));
		addSupportedTask( new TaskInfo( 18,FileType.DASHBOARD.toString() ));
		addSupportedTask( new TaskInfo( 18,FileType.BIZDOCUMENT.toString() ));
		addSupportedTask( new TaskInfo( 18,FileType.BIZDESIGN.toString() ));
		
		addSupportedTask( new TaskInfo( 19, FileType.DATA.toString() ) );
		addSupportedTask( new TaskInfo( 19, FileType.DATADESIGN.toString() ) );
		
		addSupportedTask( new TaskInfo( 20, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 20, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 20, FileType.CUBEVIEW.toString() ) );

		addSupportedTask( new TaskInfo( 21, FileType.RPTDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 21, FileType.BIZDOCUMENT.toString() ) );
		addSupportedTask( new TaskInfo( 21, FileType.CUBEVIEW.toString() ) );
	}

	/**
	 * Do nothing.
	 */
	public void onConfigurationChange(ConfigurationChange change)
	{
		// do nothing
	}
	
	public IGetReportParameterTask createGetReportParameterTask()
	{
		// Like every create method here, it builds a new task on each call and passes it this
		// engine; no task is cached or shared between calls.
		return new GetReportParameterTask( this );
	}

	public IGetResultSetMetaDataTask createGetResultSetMetaDataTask()
	{
		return new GetResultSetMetaDataTask( this );
	}

	public IReportGenerationTask createReportGenerationTask() throws JREMException
	{
		return new ReportGenerationTask( this );
	}

	public IViewReportTask createViewReportTask() throws JREMException
	{
		return new ViewReportTask( this );
	}

	public IGetPageCount createGetPageCountTask() throws JREMException
	{
		return new GetPageCountTask( this );
	}

	public IGetReportTOCTask createGetTOCTask() throws JREMException
	{
		return new GetReportTOCTask( this );
	}

	public IGetParameterPickListTask createGetParameterPickListTask() throws JREMException
	{
		return new GetParameterPickListTask( this );
	}

	
	public ICubeExtractionTask createCubeExtractionTask() throws JREMException
	{
		return new CubeExtractionTask( this );
	}

	public IGetResultSetMetaDataTask createGetCubeResultSetMetaDataTask()
	{
		return new GetCubeResultSetMetaDataTask( this );
	}

	public IDataExtractionTask createDataExtractionTask() throws JREMException
	{
		return new DataExtractionTask( this );
	}
	
	public IDatasetPreviewTask createDatasetPreviewTask() throws JREMException
	{
		return  new DatasetPreviewTask( this );
	}
	
	public IGetEmbeddedComponentTask createGetEmbeddedComponentTask() throws JREMException
	{
		return new GetEmbeddedComponentTask( this );
	}

	public IGetPageNumber createGetPageNumberTask() throws JREMException
	{
		return new GetPageNumberTask( this );
	}

	public IGetReportDesignTask createGetReportDesignTask() throws JREMException
	{
		return new GetReportDesignTask( this );
	}
	
	public IGetBookmarkTask createGetBookmarkTask() throws JREMException
	{
		return new GetBookmarkTask( this );
	}

	public IGetInstanceIdTask createGetInstanceIdTask() throws JREMException
	{
		return new GetInstanceIdTask( this );
	}
	
    public IDatamartDataExtractionTask createDatamartDataExtractionTask() throws JREMException
    {
    	return new DatamartDataExtractionTask( this );
    }

	
	public int getImgCacheExpConfig()
	{
		// 86400 unless expireInSec was configured before initialize.
		return imgCacheExpireInSeconds;
	}
	
	public IGetDocumentConversionOptionsTask createGetReportConversionOptionsTask()
	{
		return new GetDocumentConversionOptionsTask( this );
	}

	public IWaitGadgetGenerationTask createGadgetGenerationTask()
	{
		return new WaitGadgetGenerationTask( this );
	}
	
	public IResourceLocator createResourceLocator(java.util.List resources, java.util.List resourceFileException)
	{
		// When BirtAllowDynamicResourcePath is true, a DynamicResourceLocator is built and
		// resourceFileException is not passed to it; otherwise ResourceLocator receives both
		// lists.
		if (allowDynamicResourcePath)
		{
			return new DynamicResourceLocator( this.getVolumeManager(), resources);
		}
		else
		{
			return new ResourceLocator( this.getVolumeManager(), resources,resourceFileException );
		}
	}
	
	public ISaveTransientReportTask createSaveTransientReportTask() throws JREMException
	{
		return new SaveTransientReportTask( this );
	}
	
	public IGetDataExtractionFormatsTask createGetDataExtractionFormatsTask()  throws JREMException
	{
		return new GetDataExtractionFormatsTask( this );
	}
	
	 public void notifyOfflineVolumes( Set<String> volumeNames )
	 {
		 // Removes cached entries for the named volumes from both singleton caches, which must
		 // already have been created by initialize.
		 ReportDocumentManager.getInstance().removeCacheFilesFromOfflineVolume( volumeNames );
		 ReportDesignCacheManager.getInstance().removeCacheFilesFromOfflineVolume( volumeNames );
		 
	 }

	public IReleaseReportDocumentTask createReleaseReportDocumentTask() throws JREMException
	{
		return new ReleaseReportDocumentTask( this );
	}
	
	/**
	 * Registers the supported tasks, loads the configuration settings and
	 * initializes the global cache managers.
	 */
	public void initialize()
	{
		initSupportedTasks( this.reportEngineConfig );

		// Must come before initGlobalManagers, which sizes the caches from the fields filled here.
		loadConfigurations( );
		
		initGlobalManagers( );		
	}
	
	/**
	 * Creates the app task for the given task type id, or null for any other type.
	 */
	public ITask createTask( TaskInfo taskInfo ) throws JREMException
	{
		// Only ids 23 through 27 map to App tasks; any other id returns null, so callers must
		// check the result.
		ITask task = null;
		int taskType = taskInfo.getTaskType( );
		switch ( taskType )
		{			
			case 23 :
				task = new AppRunTask( this );
				break;
			case 24 :
				task = new AppRenderTask( this );
				break;
			case 25 :
				task = new AppDataTask( this );
				break;
			case 26 :
				task = new AppGetImageTask( this );
				break;
			case 27 :
				task = new AppGetDataViewMetaDataTask( this );
				break;
		}
		return task;
	}
	

}
