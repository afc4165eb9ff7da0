/*
 * Renders a stored BIRT report or dashboard document to a requested output format, or extracts one
 * of its result sets as delimited text, and can send PostScript output to a named printer. doTask
 * drives the work in a fixed order: it settles the output format, gets the engine and the document
 * reference, reads view properties and then conversion-option parameters into fields, and then
 * either extracts data or renders. The task, dashboardTask, documentRef and printJob fields are
 * shared by these steps and by cancel. closeTask clears them at the end and records whether the
 * design enables ACL.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.common.paramvalueparser.paramvalues.QBEParameterValue;
import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.common.paramvalueparser.parsers.ParserManager;
import com.obvivio.common.paramvalueparser.parsers.TokenMgrError;
import com.obvivio.common.util.AcLocale;
import com.obvivio.common.util.FileType;
import com.obvivio.common.util.FileUtil;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.engine.ServerContext;
import com.obvivio.reportapi.engine.ViewReportTaskBase;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.CancelablePrintJob;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EmitterInfo;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IMetadataFilter;
import org.eclipse.birt.report.engine.api.IPDFRenderOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.TOCNode;
import org.eclipse.birt.report.engine.emitter.config.IConfigurableOption;
import org.eclipse.birt.report.engine.emitter.config.IConfigurableOptionObserver;
import org.eclipse.birt.report.engine.emitter.config.IEmitterConfigurationManager;
import org.eclipse.birt.report.engine.emitter.config.IEmitterDescriptor;
import org.eclipse.birt.report.engine.emitter.config.IOptionValue;
import org.eclipse.birt.report.engine.emitter.config.OptionValue;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * View report task. The class is responsible for creating BIRT report/dashboard
 * tasks, and executing them
 *
 */
public class ViewReportTask extends ViewReportTaskBase implements IViewReportTask
{
	/**
	 * Set to TRUE by checkOutPutFormat for PDF, PostScript or PS; it feeds the render context and
	 * turns on page-break-only pagination in setRenderOptions.
	 */
	protected Boolean pdfOutput = Boolean.FALSE;
	/**
	 * Set to TRUE for CSV, PSV or TSV, which makes doTask call extractData instead of rendering.
	 */
	protected Boolean bDataExtraction = Boolean.FALSE;
	/**
	 * The view property is read first and the PageStyle conversion option second, so for PDF, PS,
	 * PPT and PPTX a non-null option value wins; setRenderOptions maps it to a page overflow mode.
	 */
	protected String pageStyle = null;
	protected Boolean bTextWrapping = Boolean.TRUE;
	protected Boolean bFontSubstitution = Boolean.TRUE;
	protected Boolean bBIDIProcessing = Boolean.TRUE;
	/**
	 * tableName, columnList, bExportDataType, bLocaleNeutral, encoding and maximumRows are used
	 * only by extractData; the conversion options overwrite them only with non-null values, so the
	 * defaults here stay otherwise.
	 */
	protected String tableName = null;
	protected String[] columnList =  null;
	protected Boolean bExportDataType = Boolean.FALSE;
	protected Boolean bLocaleNeutral = Boolean.FALSE;
	protected String encoding = "UTF-8"; //$NON-NLS-1$
	/**
	 * Passed to the extraction task as its string form, so the default reaches it as "-1".
	 */
	protected Integer maximumRows = -1;
	protected boolean masterPage = true;
	protected boolean masterPageMargin = false;
	protected boolean floatingFooter = false;
	/**
	 * The same list instance is handed to the HTML render option and later published in
	 * outputProperties under "ActiveIDs".
	 */
	protected ArrayList activeIds = new ArrayList();
	protected String clientInitializeScript = null;
	
	/**
	 * Null means setRenderOptions decides from viewMode: embeddable for view mode 2, not
	 * embeddable otherwise.
	 */
	protected Boolean embeddable = null;
	protected String contextPath = null;
	protected boolean svgFlag = false;
	protected boolean enableChartIVFlag = false;
	protected boolean enableChartDAFlag = false;
	protected boolean enableChartBRSFlag = false;
	protected boolean disableAnimationFlag = false;
	
	protected String iPortalSessionID = null; 
	protected String ivSessionID = null;
	protected String httpSessionId = null;	
	protected boolean needUrlRewrite = false;
	protected String hyperlinkContext = null;
	protected String hyperlinkDocURLCommand = null;  
	protected String hyperlinkDesignURLCommand = null;
	protected String customURLCommand = null;
	protected String layoutPreference = null;
	protected String baseURL = null;
	/**
	 * Null means no "RTLFlag" option is set on the render option.
	 */
	protected Boolean  rtl = null;
	protected String userAgent = null;
	protected Boolean wrapTemplateTable = null;
	protected Boolean exportChartAsImage = false;
	protected String volumeProfile = null;
	/**
	 * Base list for getSupportedImageFormats, which appends SVG and XLS on request.
	 */
	private final String initImageFormats = "PNG;GIF;JPG;SWF;BMP"; //$NON-NLS-1$
	protected String viewPort = null;
	/**
	 * Only positive values are passed to the engine as "RenderDpi"; a non-numeric view property
	 * leaves this at -1.
	 */
	protected Integer renderDPI = -1;
	protected boolean compactMode = false;
	protected boolean vBarFlag = false;
	protected boolean enableMetaData = false;
	protected boolean displayFilterIcon = false;
	protected boolean displayGroupIcon = false;

	// fit to page size
	protected int pageOverFlow = IPDFRenderOption.FIT_TO_PAGE_SIZE;

	/**
	 * Besides being handed to the render options, this makes needSetPageRange return true for HTML
	 * output.
	 */
	protected boolean htmlPagination = true; //default pagination
	private static Logger logger = Logger.getLogger( ViewReportTask.class.getName( ) );

	private String bookMark = null;
	// the output format as requested, before a viewer request becomes HTML
	private String requestedFormat = null;
	private String objectId = null;
	private String tocName = null;
	/**
	 * Stays null until processViewProperties, which defaults it to 1; the value 2 selects
	 * component rendering.
	 */
	private Integer viewMode = null;
	/**
	 * createEngineTask sets this or dashboardTask, never both, based on the file type or the
	 * cached design's report type; the other stays null.
	 */
	private IRenderTask task = null;
	private IDashboardRenderTask dashboardTask = null;
	private String viewerId = null;
	/**
	 * Held only while printReport is submitting the job, so cancelPrintJob can reach it;
	 * printReport clears it in its finally block.
	 */
	private DocPrintJob printJob = null;
	private IActuateReportEngine engine = null;
	private long page;
	/**
	 * Filled lazily on first use; the volatile flag below is written only after the map is
	 * complete, so a reader that sees true also sees all entries.
	 */
	private static Map<String, Integer> pageOverflowTypeMap = null;
    private static volatile boolean pageOverflowTypeMapIntialized = false;
    private DocumentReference documentRef = null;
    /**
     * Captured in closeTask before the task is released, so isPLSEnabled() still answers after
     * doTask has finished.
     */
    private boolean isPLSEnabled = false;

	
	public ViewReportTask( IReportEngine engine )
	{
		super( engine );
	}

	/**
	 * Builds the image cache key from the volume name, the report file's logical path and object
	 * id, and the locale, and records it on the report document; it does nothing when no document
	 * reference is held.
	 */
	protected void addImageCacheKeyToTransientArchvieFile( )
			throws RepositoryFileException, IOException

	{
		String imageCacheKey = BirtImageCache.getImageCacheKey( getVolumeName( ),
				reportFile.getLogicalPath( ), reportFile.getObjectID( ), locale );
		if (documentRef != null)
			documentRef.getReportDocument( ).addCachedImage( imageCacheKey );

	}
	
	/**
	 * A null format becomes the empty string, which later counts as HTML in
	 * getPreferredRenderOption. requestedFormat keeps the format as it stood here, before
	 * getPreferredRenderOption can replace a blank value with "HTML", and the page-selection code
	 * tests that snapshot. Example: "ps" sets pdfOutput, "tsv" sets bDataExtraction, and "" sets
	 * neither.
	 */
	private void checkOutPutFormat( )
	{
		if ( this.outputFormat == null )
		{
			this.outputFormat = ""; //$NON-NLS-1$
			logger.log( Level.FINE, "ViewReportTask: Output format is not set. Defaulting to: HTML" ); //$NON-NLS-1$
		}
		this.requestedFormat = this.outputFormat;

		if ( isPDFTypeOutput( outputFormat ) )
		{
			this.pdfOutput = Boolean.TRUE;
		}
		else if ( isExtractionTypeOutput( outputFormat ) )
		{
			this.bDataExtraction = Boolean.TRUE;
		}
	}

	
	/**
	 * Takes the runnable from whichever task exists before closing it, so the ACL flag can still
	 * be read from its design. Nulling the fields makes a later cancel call a no-op for this run.
	 * If neither task was created, the ACL flag becomes false.
	 */
	private void closeTask( )
	{
		IReportRunnable reportRunnable = null;
		if ( task != null )
		{
			reportRunnable = task.getReportRunnable();		
			task.close( );
			task = null;
		}
		else if ( dashboardTask != null )
		{
			reportRunnable = dashboardTask.getReportRunnable();		
			dashboardTask.close( );
			dashboardTask = null;
		}
		isPLSEnabled = isPLSEnabled( reportRunnable );
		if( printJob != null )
			printJob = null;
		
		if( documentRef != null )
			documentRef = null;
	}

	/**
	 * Answers true only for a report design whose ACL setting is on; a null runnable, or a design
	 * handle of any other kind, gives false.
	 */
	private boolean isPLSEnabled( IReportRunnable aReportRunnable ) 
	{
		if ( aReportRunnable != null )
		{
			DesignElementHandle designHandle = aReportRunnable.getDesignHandle( );
			if( designHandle instanceof ReportDesignHandle ) 
				return ((ReportDesignHandle)designHandle).isEnableACL();
		}
		return false;	
	}

	/**
	 * A transient design cached under the document's key takes priority. Without one, the file
	 * type chooses the task: report and business document or design types get a render task over
	 * the report document, and dashboard, gadget and dashboard document types get a dashboard
	 * task. With a cached design, the document's BIRT report type chooses instead. Each document
	 * is checked for errors before it is attached. Example: an RPTDESIGN file with no cached
	 * design gets a render task over its generated document.
	 */
	private void createEngineTask( ) throws IOException, BirtException
	{
		// documentRef is set by getReportDocument before this runs, so this lookup always happens
		// during doTask.
		if( documentRef != null )
			this.reportDesign = ReportDesignCacheManager.getInstance( ).findTransientReportDesign( documentRef.getReportDocument( ).getKey( ) );
		
		if ( reportDesign == null )
		{
			if ( fileType == FileType.BIZDOCUMENT
					|| fileType == FileType.RPTDOCUMENT
					|| fileType == FileType.CUBEVIEW 
					|| fileType == FileType.RPTDESIGN 
					|| fileType == FileType.BIZDESIGN )
			{
				IReportDocument document = this.documentRef.getReportDocument(this);
				BirtUtil.checkDocumentError( document );
				task = engine.createRenderTask( document );
			}
			else if ( fileType == FileType.DASHBOARD 
					|| fileType == FileType.GADGET 
					|| fileType == FileType.DASHBOARDDOCUMENT )
			{
				dashboardTask = engine.createDashboardRenderTask( );
				
				IDashboardDocument dashboardDoc =  this.documentRef.getDashboardDocument( this );
				
				BirtUtil.checkDocumentError( dashboardDoc, gadget );
				dashboardTask.setDashboardDocument( dashboardDoc );
				
			}
		}
		else if ( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.REPORT )
		{
			// Reopening the cached design handle gives a fresh runnable, so the render task uses
			// the cached design together with the stored document.
			ReportDesignHandle designHandle = (ReportDesignHandle) ( (IReportRunnable) this.reportDesign ).getDesignHandle( );
			IReportRunnable runnable = engine.openReportDesign( designHandle );
			IReportDocument reportDocument = this.documentRef.getReportDocument( this );
			BirtUtil.checkDocumentError( reportDocument );
			task = engine.createRenderTask( reportDocument, runnable );
		}
		else if ( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.DASHBOARD ) 
		{
			dashboardTask = engine.createDashboardRenderTask();

			IDashboardDocument dashboardDoc = this.documentRef.getDashboardDocument(this);
			BirtUtil.checkDocumentError( dashboardDoc, gadget );			
			dashboardTask.setDashboardDocument( dashboardDoc );
			// The cached design doubles as the dashboard runnable here, which assumes that a
			// DASHBOARD document's cached design implements IDashboardRunnable.
			dashboardTask.setDashboardRunnable( (IDashboardRunnable) this.reportDesign );
		}
	}

	/**
	 * Collects the request's session, link, locale and format settings into one context, which
	 * setEngineTaskAppContext places in the engine app context. Transient report files report
	 * version 0.
	 */
	private BirtHTMLRenderContext createRenderContext( ) throws JREMException
	{
		BirtHTMLRenderContext renderContext = new BirtHTMLRenderContext( );
		if ( this.connectionHandle != null )
		{	
			renderContext.setConnectionHandle( this.connectionHandle );
		}

		int version = 0;
		if ( !reportFile.isTransient( ) )
		{
			version = (int) reportFile.getVersion( );
		}

		renderContext.setDocName( reportFile.getLogicalPath( ) );
		renderContext.setRefencePath( referencePath );
		renderContext.setObjectId( reportFile.getObjectID( ) );
		renderContext.setVersion( version );
		renderContext.setVolumeName( getVolumeName( ) );
		renderContext.setIPortalSessionID( iPortalSessionID );
		renderContext.setVolumeProfile( volumeProfile );
		renderContext.setIVSessionID( ivSessionID );
		renderContext.setHTTPSessionId( httpSessionId );
		renderContext.setNeedUrlRewrite( needUrlRewrite );		
		String imageURL = "/iv?__ivcmd=getimage"; //$NON-NLS-1$
		// Example: baseURL "/app/" loses its trailing slash and gives "/app/iv?__ivcmd=getimage";
		// without a baseURL the path starts at "/iv".
		if(baseURL != null)
		{
			String imageBaseURL = baseURL;
			if (imageBaseURL.endsWith("/")) { //$NON-NLS-1$
				imageBaseURL = imageBaseURL.substring(0, imageBaseURL.length()-1);
			}
			imageURL = imageBaseURL + "/iv?__ivcmd=getimage"; //$NON-NLS-1$
		}
		// Example: with httpSessionId "abc", "/app/iv?__ivcmd=getimage" becomes
		// "/app/iv;jsessionid=abc?__ivcmd=getimage", keeping the session in the image URL.
		if(httpSessionId != null)
		{
			String sessionIdUrlPart = ";jsessionid=" + httpSessionId;
			imageURL = imageURL.replaceFirst( "/iv",  "/iv" + sessionIdUrlPart); //$NON-NLS-1$ //$NON-NLS-2$
		}
		renderContext.setBaseImageURL( imageURL);
		renderContext.setBaseURL( baseURL );
		renderContext.setSupportedImageFormats( getSupportedImageFormats( ) );
		renderContext.setIsSvg( svgFlag );
		renderContext.setLocale( locale );
		renderContext.setTimeZone( timeZone );
		renderContext.setIsMasterPageContent( masterPage );
		renderContext.setOutputFormat( this.outputFormat );
		renderContext.setPDFFormat( this.pdfOutput );
		renderContext.setHyperlinkContext( hyperlinkContext );
		renderContext.setHyperlinkDocCommandURL( hyperlinkDocURLCommand );
		renderContext.setHyperlinkDesignCommandURL( hyperlinkDesignURLCommand );
		renderContext.setCustomCommandURL( customURLCommand );
		renderContext.setPageStyle( pageStyle );
		renderContext.setSessionInfo( sessionInfo );
		if ( isAsynchronousJob )
		{
			renderContext.setIsAsynchronousJob( );
		} 
		return renderContext;
	}

	/**
	 * The step order matters. The format flags must exist before anything else reads them, and the
	 * conversion options are read after the view properties so they can override pageStyle.
	 * Printing comes after postRenderReport, once the output file is written. Any failure is
	 * logged and appended to the job status. A JREMException passes through unchanged; any other
	 * exception is wrapped with code 17030. closeTask runs whether or not a step fails.
	 */
	public void doTask( ) throws JREMException
	{
		logger.log( Level.INFO,
					"Start BIRT ViewReportTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}", //$NON-NLS-1$
					new Object[]{
							getSoapRequestID(),
							new Integer( this.taskID ),
							reportFile == null ? "" : reportFile.getLogicalPath(), getVolumeName(),
							JremUtil.formatCurrentTime( ) } );
		try
		{
			checkOutPutFormat( );

			engine = BirtUtil.getBIRTEngine( this );

			getReportDocument();
			
			processViewProperties( );

			processJREMCreatedConversionOptions( );

			if ( this.bDataExtraction )
			{
				extractData( );

			}
			else
			{
				renderReport( );

				postRenderReport( );

				// Printing is skipped for extraction formats and when no printer name, or an empty
				// one, is given.
				if ( printerName != null && printerName.length( ) > 0 )
				{
					printReport( );
				}
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.WARNING, "ViewReportTask: " + e.getClass( ).toString( ), e ); //$NON-NLS-1$
			writeToStatusFile( e );
			if ( e instanceof JREMException )
			{
				throw (JREMException) e;
			}
			else
			{
				throw new JREMException( 17030,
						e.getLocalizedMessage( ), e, locale );
			}
		}
		finally
		{
			closeTask( );

			JremUtil.logTimeOfTask( "End BIRT ViewReportTask." ); //$NON-NLS-1$
		}
	}

	/**
	 * Delegates to a separate extraction task that is built from this task's request, session and
	 * workspace settings. The separator is a comma unless the format is PSV (pipe) or TSV (tab),
	 * compared ignoring case; example: "tsv" gives "\t". Flags and the row limit are passed as
	 * strings, e.g. bExportDataType FALSE as "false" and maximumRows -1 as "-1".
	 */
	private void extractData( ) throws JREMException
	{
		DataExtractionTask task = new DataExtractionTask( reportEngine );
		task.initialize( );

		Map component = new HashMap( );
		component.put( "resultSetName", tableName ); //$NON-NLS-1$
		task.setComponent( component );

		task.setColumns( columnList );

		Map properties = new HashMap( );
		String sepChar = ","; //$NON-NLS-1$
		if ( this.outputFormat.compareToIgnoreCase( "PSV" ) == 0 ) //$NON-NLS-1$
		{
			sepChar = "|"; //$NON-NLS-1$
		}
		else if ( this.outputFormat.compareToIgnoreCase( "TSV" ) == 0 ) //$NON-NLS-1$
		{
			sepChar = "\t"; //$NON-NLS-1$
		}

		properties.put( "BIRTDataExtractionSep", //$NON-NLS-1$
				sepChar );
		properties.put( "BIRTDataExtractionEncoding", //$NON-NLS-1$
				encoding );
		properties.put( "BIRTExportDataType", //$NON-NLS-1$
				bExportDataType.toString( ) );
		properties.put( "BIRTDataExtractionLocaleNeutralFormat", //$NON-NLS-1$
				bLocaleNeutral.toString( ) );
		properties.put( "BIRTDataExtractionMaxRows", //$NON-NLS-1$
				maximumRows.toString( ) );
		task.setProperties( properties );

		task.setOutputStream( output );
		task.setReportFile( reportFile );
		task.setLocale( locale );

		task.setFileType( fileType );
		task.setRequestID( requestID );
		task.setRequestType( requestType );
		task.setServerURI( serverURI );
		task.setSOAPDispatcherURL( dispatcherSOAPURL );
		task.setUserACL( userACL );
		task.setSessionInfo( sessionInfo );
		task.setUserName( userName );
		task.setWorkingFolder( workingFolder );
		task.setWorkspace( workspace );
		task.setAppContext( BirtUtil.prepareAppContext( this ) );

		task.doPrepare( );
		task.doTask( );
	}


	/**
	 * Asks the engine for the emitter's configurable options and gives each one a value.
	 * PostScript printing options take their value from printerOptions when those are present, and
	 * all other options from the conversion parameters; a null result falls back to the option's
	 * default. The list is then validated by the emitter's option observer, and the first reported
	 * problem becomes a JREMException 17030. If the engine offers no options, the method returns
	 * null. Without a configuration manager it returns the list unvalidated.
	 */
	private List<IOptionValue> getEmitterOptionValue( EmitterInfo emitterInfo, Locale locale ) throws JREMException{

		IConfigurableOption[] optionArray = BirtUtil.getEmitterOptionsFromBirtEngine( emitterInfo, 
				((BIRTEngine)reportEngine ).getEmitterConfigManager(), locale);

		if(optionArray != null && optionArray.length != 0) {
			List<IOptionValue> options = new ArrayList<IOptionValue>();

			for(IConfigurableOption option : optionArray) {
				if(option != null) {

					int type = ParameterValueUtil.convertBIRTEmitterOptionDataTypeToParserDataType(option.getDataType());
	
					Object value;

					
					if (BirtUtil.isPostscriptPrintingOption(emitterInfo.getID(), option.getName())	&& (printerOptions != null))
					{
						value = getParameterValueObjectFromPrinterOptions(
								option.getName(), type);
					}
					else
					{
						value = getParameterValueObject(
								option.getName(), type);
					}						
					if(value == null){
						value = option.getDefaultValue();
					}

					options.add(new OptionValue(value, option.getName()));
				}
			}

			if(!options.isEmpty()){
				// run validation	
				IEmitterConfigurationManager config = 
						((BIRTEngine) reportEngine ).getEmitterConfigManager();
				if(config == null) return options;
				IEmitterDescriptor descriptor = 
					config.getEmitterDescriptor(emitterInfo.getID());

				if(descriptor != null) {
					descriptor.setLocale(locale);

					IConfigurableOptionObserver observer = descriptor.createOptionObserver();

					if(observer != null) {
						List constraintInvalids = observer.validate(options.toArray(new OptionValue[options.size()]));

						if(constraintInvalids != null && ! constraintInvalids.isEmpty()) {
							Exception e = (Exception) constraintInvalids.get( 0 );
							throw new JREMException(17030,
									e.getLocalizedMessage( ), e, locale);
						}
					}
				}
			}

			return options;
		}

		return null;
	}
	
	/**
	 * A null name or an unknown one falls back to FIT_TO_PAGE_SIZE. The lookup is case-sensitive:
	 * "CLIP_CONTENT" maps to the engine's CLIP_CONTENT constant, while "clip_content" falls back.
	 */
	private Integer getEnginePageOverflowType( String sPageOverflow )
	{
	    // This check of the volatile flag avoids taking the class lock on every call; the
	    // synchronized initializer checks the flag again.
	    if( !ViewReportTask.pageOverflowTypeMapIntialized )
	    {
	        initalizePageOverflowTypeMap();
	    }
	    
	    if( sPageOverflow == null )
	    {
	        return ViewReportTask.pageOverflowTypeMap.get("FIT_TO_PAGE_SIZE"); //$NON-NLS-1$
	    }
	    if( ViewReportTask.pageOverflowTypeMap.containsKey( sPageOverflow ) )
	    {
	       return ViewReportTask.pageOverflowTypeMap.get( sPageOverflow );
	    }
	    else
	    {
	        return ViewReportTask.pageOverflowTypeMap.get("FIT_TO_PAGE_SIZE"); //$NON-NLS-1$
	    }
	}
	
	/**
	 * Conversion options are looked up by a unique name built from the file type, the output
	 * format and the option name. BIZDOCUMENT and CUBEVIEW files fall back to the RPTDOCUMENT
	 * name. A missing parameter, or one flagged as null, gives null; a null flag counts as not
	 * null.
	 */
	private String getParameterValue( String optionName ) {		
		ReportParameterValue prmValue = JremUtil.getParameterValueByName( JremUtil
				.getConversionOptionUniqueName( fileType, outputFormat,
						optionName ), parameters );

		//parameters for BIZDOC or CUBEVIEW are the same as RPTDOC
		if ( ( prmValue == null )&&
				( ( fileType == FileType.BIZDOCUMENT ) || ( fileType == FileType.CUBEVIEW ) ) )
		{
			prmValue = JremUtil.getParameterValueByName( JremUtil
					.getConversionOptionUniqueName( FileType.RPTDOCUMENT,
							outputFormat, optionName ), parameters );
		}

		String value = null;
		if ( ( prmValue != null )
				&& ( ( prmValue.getIsValueNull( ) == null ) || ( prmValue.getIsValueNull( ) == false ) ) )
		{
			value = prmValue.getValue( );
		}		
		return value;		
	}
	
	/**
	 * The parser locale key is language and country joined by an underscore, e.g. "en_US". A null
	 * parse result gives null. Format errors become JREMException 17043, and any other failure
	 * becomes 17000. The inner JREMExceptions are rethrown unchanged so that the general handler
	 * does not wrap them again.
	 */
	private Object getParameterValueObject( String optionName, int type ) throws JREMException
	{

        IParameterValue pv = null;
		Object result = null;	
		
		try
		{
			AcLocale lc = LocaleManager.instance().getLocale(locale.getLanguage()+"_"+locale.getCountry());
				String value = getParameterValue(optionName);
				try 
				{
					pv = ParserManager.instance().getValue(value, type, false, lc);

					if(pv != null) 
					    result = pv.getValueAsObject();

				}
				catch( ParseException e ) 
				{
					logger.severe("Parameter is not in correct format Name:"+optionName+" Value:"+value);
					throw new JREMException(17043, e.getLocalizedMessage(), e, locale) ;
				} 
				catch ( TokenMgrError err ) 
				{
					logger.severe(err.getLocalizedMessage());
					logger.severe("Parameter is not in correct format Name:"+optionName+" Value:"+value);
					throw new JREMException(17043, optionName, value, locale ) ;
				}
				catch ( java.text.ParseException e ) 
				{
					logger.severe(e.getLocalizedMessage());
					logger.severe("DateTime/Date/Time Parameter is not in correct format Name:"+optionName+" Value:"+value);
					throw new JREMException(17043, optionName, value, locale ) ;
				}
		}
		catch( JREMException e ) {
			throw e;
		}
		catch( Exception e ) {
			logger.severe( "Parameter value parsing failed: "+ e.getLocalizedMessage() );
			throw new JREMException(17000, e.getLocalizedMessage(), locale);
		}

		return result;
	}
	
	/**
	 * Maps the emitter option name, ignoring case, to the matching printer option key. Unmatched
	 * names leave the string null before it is parsed. Parsing and error codes follow
	 * getParameterValueObject: 17043 for format errors and 17000 for other failures.
	 */
	private Object getParameterValueObjectFromPrinterOptions(String optionName, int type ) throws JREMException
	{
		String parameterValueString = null;
		
		if ( optionName.equalsIgnoreCase("OptionPagerSize") ) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_PAGE_SIZE");
		
		else if ( optionName.equalsIgnoreCase("OptionPageTray") ) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_PAPER_TRAY");
		
		else if ( optionName.equalsIgnoreCase("OptionDuplex") ) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_DUPLEX");
		
		else if ( optionName.equalsIgnoreCase("OptionCopies") )
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_COPIES");
		
		else if ( optionName.equalsIgnoreCase("OptionCollate") ) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_COLLATE");
		
		else if ( optionName.equalsIgnoreCase("OptionResolution")) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_RESOLUTION");
		
		else if ( optionName.equalsIgnoreCase("OptionScale")) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_SCALE");
		
		else if ( optionName.equalsIgnoreCase("OptionColor")) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_COLOR");
		
		else if ( optionName.equalsIgnoreCase("OptionAutoPaperSizeSelection")) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_AUTO_PAPER_SIZE_SELECTION");
		
		else if ( optionName.equalsIgnoreCase("OptionFitToPaper")) 
			parameterValueString = (String) printerOptions.get("__AC_PRINTER_OPTION_FIT_TO_PAPER");
		
        IParameterValue pv = null;
		Object result = null;	
		
		AcLocale lc = LocaleManager.instance().getLocale(locale.getLanguage()+"_"+locale.getCountry());
		try 
		{
			pv = ParserManager.instance().getValue(parameterValueString, type, false, lc);
	
			if(pv != null) 
				result = pv.getValueAsObject();
	
		}
		catch( ParseException e ) 
		{
			logger.severe("Parameter is not in correct format Name:"+optionName+" Value:"+ parameterValueString);
			throw new JREMException(17043, e.getLocalizedMessage(), e, locale) ;
		} 
		catch ( TokenMgrError err ) 
		{
			logger.severe(err.getLocalizedMessage());
			logger.severe("Parameter is not in correct format Name:"+optionName+" Value:"+ parameterValueString);
			throw new JREMException(17043, optionName, parameterValueString, locale ) ;
		}
		catch ( java.text.ParseException e ) 
		{
			logger.severe(e.getLocalizedMessage());
			logger.severe("DateTime/Date/Time Parameter is not in correct format Name:"+optionName+" Value:"+ parameterValueString);
			throw new JREMException(17043, optionName, parameterValueString, locale ) ;
		}
		catch( Exception e ) {
			logger.severe( "Parameter value parsing failed: "+ e.getLocalizedMessage() );
			throw new JREMException(17000, e.getLocalizedMessage(), locale);
		}

		return result;
	}
	
	/**
	 * Only a present, non-empty value is parsed. It is parsed with the multi-value flag on, and
	 * the resulting QBE value is expanded to its list of string values. A missing or empty value
	 * gives null, so the caller keeps its current column list.
	 */
	private String[] getParameterValueStringArray( String optionName, int type ) throws JREMException
	{
        Object pv = null;
		Object result = null;	

		AcLocale lc = LocaleManager.instance().getLocale(locale.getLanguage()+"_"+locale.getCountry());
		
		String value = getParameterValue(optionName);
		if((value != null) && (value.length() > 0) )
		{
			try
			{
				try 
				{
					pv = ParserManager.instance().getValue(value, 0, true, lc);
					result=  ParameterUtil.getListOfStringValues((QBEParameterValue) pv, lc);
								                  
					// The cast assumes the parser returned a QBEParameterValue for a multi-value
					// parse; any ClassCastException lands in the general handler as 17000.
					return (String[]) ((List) result).toArray(new String[0]);		             
				}
				catch( ParseException e ) 
				{
					logger.severe("Parameter is not in correct format Name:"+optionName+" Value:"+value);
					throw new JREMException(17043, e.getLocalizedMessage(), e, locale) ;
				} 
				catch ( TokenMgrError err ) 
				{
					logger.severe(err.getLocalizedMessage());
					logger.severe("Parameter is not in correct format Name:"+optionName+" Value:"+value);
					throw new JREMException(17043, optionName, value, locale ) ;
				}
				catch ( java.text.ParseException e ) 
				{
					logger.severe(e.getLocalizedMessage());
					logger.severe("DateTime/Date/Time Parameter is not in correct format Name:"+optionName+" Value:"+value);
					throw new JREMException(17043, optionName, value, locale ) ;
				}
			}
			catch( JREMException e ) {
				throw e;
			}
			catch( Exception e ) {
				logger.severe( "Parameter value parsing failed: "+ e.getLocalizedMessage() );
				throw new JREMException(17000, e.getLocalizedMessage(), locale);
			}
		}

		return null;
	}
	
	
	
	/**
	 * Finds the emitter whose format matches the engine name of the output format, lets its option
	 * observer absorb the emitter-specific conversion options, and returns the observer's
	 * preferred render option. It returns null when no emitter matches, or when there is no
	 * configuration manager, descriptor or observer; callers then build default options.
	 */
	private IRenderOption getPreferredRenderOption() throws JREMException {
	// set the emitter option			
		EmitterInfo[] infos = engine.getEmitterInfo();

		if(infos != null && infos.length != 0) {
			EmitterInfo info = null;
			// This rewrites the outputFormat field itself, so a blank format counts as HTML in
			// every later step.
			if(outputFormat == null || outputFormat.trim().length() == 0) {
				outputFormat = "HTML";
			}
			for(EmitterInfo einfo : infos) {
				if(einfo.getFormat().equalsIgnoreCase(BirtUtil.convertToEngineOutputFormatName(outputFormat))) {
					info = einfo;
					break;
				}
			}
   
			if(info == null) {
				return null;
			}
			IEmitterConfigurationManager config = 
					((BIRTEngine) reportEngine ).getEmitterConfigManager();
            if(config == null) return null;
			IEmitterDescriptor descriptor = 
				config.getEmitterDescriptor(info.getID());
			if(descriptor != null) {
				descriptor.setLocale(locale);
	
				IConfigurableOptionObserver observer = descriptor.createOptionObserver();	
				if(observer != null) {
					List emitterSpecificConversionOptions = getEmitterOptionValue(info, locale);
	
					if(emitterSpecificConversionOptions != null) {
						observer.update((IOptionValue[]) emitterSpecificConversionOptions
						.toArray(new OptionValue[emitterSpecificConversionOptions.size()]));
					}
					return observer.getPreferredRenderOption();
				}	
			}
		}
		return null;
	}
	
	/**
	 * Returns null when there are no printer options. Collate and color accept only "true" or
	 * "false" ignoring case, and any other value adds nothing. Duplex maps SIMPLEX to one-sided,
	 * VERTICAL to tumble and HORIZONTAL to duplex.
	 */
	private PrintRequestAttributeSet getPrintRequestAttributeSet( ) 
	{
		HashPrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
		if( printerOptions == null )
			return null;
		
		String optionValue = (String) printerOptions.get("__AC_PRINTER_OPTION_COLLATE");
		if( optionValue != null )
		{
			if( optionValue.equalsIgnoreCase("true") ) //$NON-NLS-1$
				printRequestAttributeSet.add(SheetCollate.COLLATED);
			else if ( optionValue.equalsIgnoreCase("false") ) //$NON-NLS-1$
				printRequestAttributeSet.add(SheetCollate.UNCOLLATED);
		}
		
		optionValue = (String)printerOptions.get("__AC_PRINTER_OPTION_COLOR");
		if ( optionValue != null )
		{
			if ( optionValue.equalsIgnoreCase("true") ) //$NON-NLS-1$
				printRequestAttributeSet.add(Chromaticity.COLOR);
			else if ( optionValue.equalsIgnoreCase("false") ) //$NON-NLS-1$
				printRequestAttributeSet.add(Chromaticity.MONOCHROME);
		}
		
		optionValue = (String) printerOptions.get("__AC_PRINTER_OPTION_COPIES");
		if( optionValue != null )
		{
			// A non-numeric copies value throws NumberFormatException, which printReport wraps as
			// 17060.
			printRequestAttributeSet.add(new Copies(Integer.parseInt(optionValue)));
		}
		
		optionValue = (String) printerOptions.get("__AC_PRINTER_OPTION_DUPLEX");
		if( optionValue != null )
		{
			if( optionValue.equalsIgnoreCase("SIMPLEX")) //$NON-NLS-1$
				printRequestAttributeSet.add(Sides.ONE_SIDED);
			else if ( optionValue.equalsIgnoreCase("VERTICAL")) //$NON-NLS-1$
				printRequestAttributeSet.add(Sides.TUMBLE);
			else if ( optionValue.equalsIgnoreCase("HORIZONTAL") ) //$NON-NLS-1$
				printRequestAttributeSet.add(Sides.DUPLEX);
		}
		
		optionValue = (String) printerOptions.get("__AC_PRINTER_OPTION_RESOLUTION");
		if( optionValue != null )
		{
			// The split is on uppercase X only: "600X300" gives 600 by 300 DPI, while "600x300"
			// stays one part and is ignored.
			String[] resolution = optionValue.split("X"); //$NON-NLS-1$
			if( resolution.length == 2 )
			{
				printRequestAttributeSet.add(new PrinterResolution(Integer.parseInt(resolution[0].trim()), Integer.parseInt(resolution[1].trim()), PrinterResolution.DPI));
			}			
		}
		
		optionValue = (String) printerOptions.get("__AC_PRINTER_OPTION_ORIENTATION");
		if( optionValue != null )
		{
			if( optionValue.equalsIgnoreCase("PORTRAIT")) //$NON-NLS-1$
				printRequestAttributeSet.add(OrientationRequested.PORTRAIT);
			else if ( optionValue.equalsIgnoreCase("LANDSCAPE")) //$NON-NLS-1$
				printRequestAttributeSet.add(OrientationRequested.LANDSCAPE);
		}
		return printRequestAttributeSet;
	}

	/**
	 * Resolves the document for the report file through the shared document manager; a null result
	 * stops the task with 17030.
	 */
	private void getReportDocument( ) throws RepositoryException, EngineException, JREMException, IOException, IllegalAccessException
	{
		documentRef = ReportDocumentManager.getInstance().getReportDocumentByTask( jremContext, reportFile, sessionInfo.getVolumeName() );
		if( this.documentRef == null )
		{
			logger.log( Level.WARNING, "ViewReportTask: reportDocument is null" ); //$NON-NLS-1$
			throw new JREMException( 17030, "Report document is null.", locale ); //$NON-NLS-1$
		}		
	}
	
	
	/**
	 * Example: with SVG and chart-as-image export both on, the result is
	 * "PNG;GIF;JPG;SWF;BMP;SVG;XLS".
	 */
	private String getSupportedImageFormats( )
	{
		StringBuffer sb = new StringBuffer( initImageFormats );
		if ( svgFlag )
		{
			sb.append( ";SVG" ); //$NON-NLS-1$
		}
		if ( exportChartAsImage )
		{
			sb.append( ";XLS" ); //$NON-NLS-1$
		}

		return sb.toString( );
	}

    /**
     * Synchronized, and checks the flag again so that only the first caller builds the map. The
     * flag is set last, so unsynchronized readers never see a partly filled map.
     */
    private static synchronized void initalizePageOverflowTypeMap( )
    {
        if( ViewReportTask.pageOverflowTypeMapIntialized )
            return;
        
        ViewReportTask.pageOverflowTypeMap = new HashMap<String, Integer>();
        ViewReportTask.pageOverflowTypeMap.put( "FIT_TO_PAGE_SIZE", IPDFRenderOption.FIT_TO_PAGE_SIZE ); //$NON-NLS-1$
        ViewReportTask.pageOverflowTypeMap.put( "CLIP_CONTENT", IPDFRenderOption.CLIP_CONTENT ); //$NON-NLS-1$
        ViewReportTask.pageOverflowTypeMap.put( "ENLARGE_PAGE_SIZE", IPDFRenderOption.ENLARGE_PAGE_SIZE ); //$NON-NLS-1$
        ViewReportTask.pageOverflowTypeMap.put( "OUTPUT_TO_MULTIPLE_PAGES", IPDFRenderOption.OUTPUT_TO_MULTIPLE_PAGES ); //$NON-NLS-1$ 
        
        ViewReportTask.pageOverflowTypeMapIntialized = true;
    }
   
	/**
	 * Compares ignoring case; "csv", "PSV" and "Tsv" all count as extraction formats.
	 */
	private boolean isExtractionTypeOutput( String format )
	{
		if ( format.equalsIgnoreCase( "CSV" ) ) //$NON-NLS-1$
		{
			return true;
		}
		else if ( format.equalsIgnoreCase( "PSV" ) ) //$NON-NLS-1$
		{
			return true;
		}
		else if ( format.equalsIgnoreCase( "TSV" ) ) //$NON-NLS-1$
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares ignoring case. PostScript is grouped with PDF here, so it shares the PDF pagination
	 * settings.
	 */
	private boolean isPDFTypeOutput( String format )
	{
		if ( format.equalsIgnoreCase( "PDF" ) ) //$NON-NLS-1$
		{
			return true;
		}
		else if ( format.equalsIgnoreCase( "PostScript" ) ) //$NON-NLS-1$
		{
			return true;
		}
		else if ( format.equalsIgnoreCase( "PS" ) ) //$NON-NLS-1$
		{
			return true;
		}
		return false;
	}

	/**
	 * True for any non-empty format other than HTML, and also for HTML when pagination is on.
	 * Example: HTML with pagination off gives false, so a page range is not applied.
	 */
	private boolean needSetPageRange( )
	{
		if ((this.outputFormat != null && this.outputFormat.length( ) != 0 && !"HTML".equalsIgnoreCase( this.outputFormat ))
				|| this.htmlPagination == true )
		{
			return true;
		}
		return false;
	}

	/**
	 * Records the page count on the output file (render task only), then publishes the active ids
	 * and any client-initialize script in outputProperties. Next it lets the engine's task errors
	 * surface under code 17030, and finally registers the image cache key on the document.
	 */
	private void postRenderReport( ) throws JREMException,
			RepositoryFileException, IOException
	{
		if ( task != null )
		{
			if( this.outputFile != null )
			{
				try
				{
					this.outputFile.setPageCount( task.getTotalPage( ) );
				}
				catch ( EngineException e )
				{
					throw new JREMException( 17030,
							e, locale );
				}
			}
		}
		outputProperties.put( "ActiveIDs", activeIds ); //$NON-NLS-1$

		if( this.clientInitializeScript != null )
			outputProperties.put( "ClientInitialize", clientInitializeScript ); //$NON-NLS-1$

		BirtUtil.checkTaskError( 
				(this.task == null)? this.dashboardTask : this.task , 
				this, 
				17030,
				outputProperties );

		// remove and add cached image file to tran archive file
		addImageCacheKeyToTransientArchvieFile();
	}

	/**
	 * Only "PS" output can be printed, and only when there is an output file. A print-to-file
	 * option copies the rendered file and skips the printer. Otherwise the PostScript print
	 * service whose name matches ignoring case is used; if several match, the last one wins. Any
	 * failure closes the stream and surfaces as a JREMException, with 17060 for failures that are
	 * not one already.
	 */
	private void printReport( ) throws JREMException
	{
		if ( !this.outputFormat.equalsIgnoreCase( "PS" ) ) { //$NON-NLS-1$
			throw new JREMException(17061, this.outputFormat, this.locale);
		}

		if ( this.outputFile == null )
		{
			throw new JREMException( 17062, this.locale );
		}

		FileInputStream postscriptStream = null; 
		try 
		{                      
			if( printerOptions != null && printerOptions.get("__AC_PRINTER_OPTION_PRINT_TO_FILE") != null)
			{
				FileUtil.copyFile(outputFile.getPhysicalFilePath(), (String)printerOptions.get("__AC_PRINTER_OPTION_PRINT_TO_FILE")); 
				return;
			}
			
			postscriptStream = new FileInputStream(this.outputFile.getPhysicalFilePath());
			
			if ( postscriptStream == null )
			{
				throw new JREMException( 17063, this.outputFile.getPhysicalFilePath( ), this.locale);
			}

			DocFlavor flavor = DocFlavor.INPUT_STREAM.POSTSCRIPT;

			PrintService service = null;
			PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.POSTSCRIPT, null);
			
			if ( services.length > 0) 
			{
				for(PrintService ps : services )
				{
					if( ps.getName().equalsIgnoreCase(printerName) )
					{
						service = ps;
					}
				}
			}
			
			if( service == null )
				throw new JREMException( 17064, printerName, this.locale);
			
			// Build the print request attributes.	
			PrintRequestAttributeSet printRequestAttributeSet = getPrintRequestAttributeSet();


			this.printJob = service.createPrintJob( );

			SimpleDoc doc = new SimpleDoc( postscriptStream, flavor, null );
			this.printJob.print(doc, printRequestAttributeSet);	
		}
		catch(Exception e)
		{
			try
			{
				if ( postscriptStream != null )
					postscriptStream.close( );
			}
			catch ( IOException closeException )
			{
			}
			if( e instanceof JREMException )
			{
				throw (JREMException)e;	
			}
			throw new JREMException(17060, e.getLocalizedMessage(), e, this.locale);
		}
		finally
		{	
			this.printJob = null;
		} 
	}

	/**
	 * Runs only when conversion parameters exist. PageRange applies to every format. PDF, PS, PPT
	 * and PPTX also read the page style and animation options, and CSV, PSV and TSV read the
	 * extraction settings. Every value overwrites its field only when it is non-null, so defaults
	 * and view-property values stay otherwise.
	 */
	private void processJREMCreatedConversionOptions( ) throws JREMException
	{
		if ( this.parameters != null && this.parameters.size( ) > 0 )
		{	
			Object value = null;
			// All outputs from view task has Page range.	
			value = getParameterValueObject( "PageRange", 0 ); //$NON-NLS-1$

			if(value != null )
				this.pageRange = (String) value;

			if (this.outputFormat.equalsIgnoreCase( "PDF" ) //$NON-NLS-1$
					|| this.outputFormat.equalsIgnoreCase( "PS" ) //$NON-NLS-1$
					|| this.outputFormat.equalsIgnoreCase( "PPT" )//$NON-NLS-1$
					 || this.outputFormat.equalsIgnoreCase( "PPTX" ) )//$NON-NLS-1$
			{
				value = getParameterValueObject( "PageStyle", 0 ); //$NON-NLS-1$
				if(value != null )
					this.pageStyle = (String) value;
                                
                // The parsed result is cast to Boolean, so type code 6 must yield a Boolean; the
                // same holds for the other two type-6 reads below.
                value = getParameterValueObject( "DisableFlashAnimation", 6 ); //$NON-NLS-1$
                if(value!=null)
                        this.disableAnimationFlag = (Boolean) value;
			}
			else if ( this.outputFormat.equalsIgnoreCase( "CSV" ) //$NON-NLS-1$
					|| this.outputFormat.equalsIgnoreCase( "PSV" ) //$NON-NLS-1$
					|| this.outputFormat.equalsIgnoreCase( "TSV" ) ) //$NON-NLS-1$
			{
					value = getParameterValueObject( "TableName", 0 ); //$NON-NLS-1$

					if(value != null)
						this.tableName = (String) value;

					String[] values = getParameterValueStringArray( "ColumnList", 0 ); //$NON-NLS-1$
						
					if(values != null)
						this.columnList = values;

					value = getParameterValueObject( "ExportColumnDataType", 6 ); //$NON-NLS-1$

					if(value != null)
						this.bExportDataType = (Boolean) value;

					value = getParameterValueObject( "LocaleNeutralFormat", 6 ); //$NON-NLS-1$

					if(value != null)
						this.bLocaleNeutral = (Boolean) value;

					value = getParameterValueObject( "Encoding", 0 ); //$NON-NLS-1$

					if(value != null)
						this.encoding = (String) value;

					// Cast to Integer, so type code 4 must yield an Integer.
					value = getParameterValueObject( "MaximumRows", 4 ); //$NON-NLS-1$

					if(value != null)
						this.maximumRows = (Integer) value;
			}
		}
	}

	/**
	 * Flag properties change their field only when the key is present. Several string properties
	 * are assigned without a check, so a missing key sets them to null. Boolean.valueOf treats any
	 * string other than "true", ignoring case, as false. viewMode falls back to 1 even when there
	 * are no view properties at all.
	 */
	protected void processViewProperties( )
	{
		if ( viewProperties != null )
		{	
			String value = null;
			if ( (value = (String)viewProperties.get("MasterPage") ) != null)
				this.masterPage = Boolean.valueOf(value).booleanValue();

			if ( ( value = (String)viewProperties.get( "MasterPageMargin" ) ) != null ) //$NON-NLS-1$
				this.masterPageMargin = Boolean.valueOf(value).booleanValue();
				
			if ( (value = (String)viewProperties.get( "FloatingFooter" ) ) != null )//$NON-NLS-1$
				this.floatingFooter = Boolean.valueOf(value).booleanValue();
				
			if ( ( value = (String)viewProperties.get( "rtl" ) ) != null ) //$NON-NLS-1$
				this.rtl = Boolean.valueOf(value);

			if ( ( value = (String)viewProperties.get( "Embeddable" ) ) != null ) //$NON-NLS-1$
				embeddable = Boolean.valueOf(value);

			this.contextPath = (String)viewProperties.get( "ContextPath" ); //$NON-NLS-1$
			this.iPortalSessionID = (String)viewProperties.get( "iPortalSessionID" ); //$NON-NLS-1$
			this.volumeProfile = (String)viewProperties.get( "volumeProfile" ); //$NON-NLS-1$
			this.ivSessionID = (String)viewProperties.get( "IVSessionID" ); //$NON-NLS-1$
			this.httpSessionId = (String)viewProperties.get( "httpSessionId" ); //$NON-NLS-1$
			this.needUrlRewrite = Boolean.valueOf((String)viewProperties.get( "needUrlRewrite" ));
			this.hyperlinkContext = (String)viewProperties.get( "hyperlinkContext" ); //$NON-NLS-1$
			this.hyperlinkDocURLCommand = (String)viewProperties.get( "hyperlinkDocCommand" ); //$NON-NLS-1$
			this.hyperlinkDesignURLCommand = (String)viewProperties.get( "hyperlinkDesignCommand" ); //$NON-NLS-1$
			this.customURLCommand = (String)viewProperties.get( "customCommand" ); //$NON-NLS-1$
		
			if((value= (String)viewProperties.get( "SVGFlag" ) ) != null) //$NON-NLS-1$
				this.svgFlag = Boolean.valueOf(value).booleanValue();
				
			if((value= (String)viewProperties.get( "EnableChartIVFlag" ) ) != null) //$NON-NLS-1$
				this.enableChartIVFlag = Boolean.valueOf(value).booleanValue();
				
			if((value= (String)viewProperties.get( "EnableChartDAFlag" ) ) != null) //$NON-NLS-1$
				this.enableChartDAFlag = Boolean.valueOf(value).booleanValue();
				
			if((value= (String)viewProperties.get( "EnableChartBRSFlag" ) ) != null) //$NON-NLS-1$
				this.enableChartBRSFlag = Boolean.valueOf(value).booleanValue();
				
			if((value= (String)viewProperties.get( "DisableAnimationFlag" ) ) != null) //$NON-NLS-1$
				this.disableAnimationFlag = Boolean.valueOf(value).booleanValue();
				
			if(( value= (String)viewProperties.get( "enableMetaData") ) != null ) //$NON-NLS-1$
			this.enableMetaData = Boolean.valueOf(value).booleanValue();
			if(( value= (String)viewProperties.get( "displayFilterIcon") ) != null ) //$NON-NLS-1$
			this.displayFilterIcon = Boolean.valueOf(value).booleanValue();
			if(( value= (String)viewProperties.get( "displayGroupIcon") ) != null ) //$NON-NLS-1$
			this.displayGroupIcon = Boolean.valueOf(value).booleanValue();			
				
			// Example: "true" selects the "auto" layout, and any other present value selects
			// "fixed"; without the key, layoutPreference stays null and is not applied.
			if((value= (String)viewProperties.get( "HTMLLayoutPref" ) ) != null)				 //$NON-NLS-1$
				if(Boolean.valueOf(value).booleanValue()) 
				{
					this.layoutPreference = "auto"; //$NON-NLS-1$
				}
				else
				{
					this.layoutPreference = "fixed"; //$NON-NLS-1$
				}
			if((value= (String)viewProperties.get( "HTMLPagination" ) ) != null)
				htmlPagination = Boolean.valueOf(value).booleanValue();
			if((value= (String)viewProperties.get( "VIEWER_ID" ) ) != null)
				viewerId = value;
		
			// Always reassigned when view properties exist; a missing key gives FIT_TO_PAGE_SIZE.
			pageOverFlow = getEnginePageOverflowType((String) viewProperties.get("PageOverFlow"));	
			// This view-level value can still be replaced by a PageStyle conversion option, which
			// is read later in doTask.
			this.pageStyle = (String)viewProperties.get( "pageStyle" );

			value= (String)viewProperties.get( "textWrapping" );
			if(value != null)
				bTextWrapping = Boolean.valueOf(value);
			
			this.bookMark = (String)viewProperties.get( "bookMark" );//$NON-NLS-1$			
			this.objectId = (String)viewProperties.get( "objectId" );//$NON-NLS-1$
			this.tocName = (String)viewProperties.get( "nodeName" );//$NON-NLS-1$
			if ( (Integer) viewProperties.get( "viewMode" ) != null )//$NON-NLS-1$
				this.viewMode = (Integer) viewProperties.get( "viewMode" );//$NON-NLS-1$
			this.baseURL = (String)viewProperties.get( "BASE_URL" );//$NON-NLS-1$
			if((value= (String)viewProperties.get( "wrapTemplateTable" ) ) != null)//$NON-NLS-1$
				this.wrapTemplateTable = Boolean.valueOf(value);
			if((value= (String)viewProperties.get( "exportChartAsImage" ) ) != null) //$NON-NLS-1$
				this.exportChartAsImage = Boolean.valueOf(value);
			this.userAgent = (String)viewProperties.get( "userAgent" );				 //$NON-NLS-1$
			this.viewPort = (String)viewProperties.get( "ViewPort" ); //$NON-NLS-1$
			value = (String) viewProperties.get( "BIRTDashboardGadget" );//$NON-NLS-1$
			if (value != null)
				gadget = value;
				
			String timeZoneID = (String) viewProperties.get( "TimeZoneID" ); //$NON-NLS-1$
			if( timeZoneID != null )
			{
				// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad ID
				// silently becomes GMT.
				timeZone = TimeZone.getTimeZone(timeZoneID);
			}

			value = (String) viewProperties.get( "renderDPI" ); //$NON-NLS-1$
			if ( value != null ){	
				try
				{
					renderDPI = Integer.parseInt(  value );
				}
				catch( NumberFormatException e )
				{								
					// keep the default DPI
				}
			}
			
			if((value= (String)viewProperties.get( "CompactMode" ) ) != null)
				compactMode = Boolean.valueOf(value).booleanValue();	

			
		}
		
		// default view mode
		if( viewMode == null )
        viewMode = 1;
	}
	
	/**
	 * Only a render task has a report design to ask; dashboards and non-report designs give null.
	 * It is called right after rendering, and postRenderReport publishes the result.
	 */
	private String getClientInitializeScript()
	{
		if ( task == null ) 
			return null;

		IReportRunnable runnable = task.getReportRunnable();
		
		if ( runnable != null)
		{
			DesignElementHandle designHandle = runnable
					.getDesignHandle();
			
			if ( designHandle instanceof ReportDesignHandle )
			{
				return ((ReportDesignHandle)designHandle).getClientInitialize( );
			}
		}
		return null;
	}
	
	/**
	 * set task property for Accessible PDF emitter.
	 * 
	 * @throws JREMException
	 */
	private void checkPdfAccessible( ) throws JREMException
	{
		// Applies only to a render task with PDF-type output. It runs after setEngineTaskOptions
		// has installed the render option, so the flag is added to that same option. A design with
		// pdfAccessible on but no enabled feature stops with 17073.
		if ( this.task == null || this.pdfOutput != Boolean.TRUE )
			return;

		IReportRunnable runnable = task.getReportRunnable();
		
		if ( runnable != null)
		{
			DesignElementHandle designHandle = runnable
					.getDesignHandle();
			
			if ( designHandle instanceof ReportDesignHandle
					&& ((ReportDesignHandle)designHandle).getBooleanProperty( "pdfAccessible" ))
			{
				
				if ( !enableFeature( "AccessiblePDF" ) )
					throw new JREMException(
							17073,
							"This report design has Accessible PDF enabled, however this emitter feature is not licensed.",
							locale );
				
				task.getRenderOption( ).setOption( 
						"XenosPdfAccessbile", Boolean.TRUE ); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * For "AccessiblePDF", a set system property decides, and only the exact value "true" enables
	 * the feature. Without the property, a static no-argument license method is called by
	 * reflection; a missing class or method, any exception, or a non-Boolean result counts as
	 * disabled. Every other feature name is disabled.
	 */
	private boolean enableFeature( String featureName )
	{
		if ( "AccessiblePDF".equals( featureName ) ) //$NON-NLS-1$
		{
			String prop = System.getProperty( "Features.AccessiblePDF" ); //$NON-NLS-1$
			if ( prop != null )
			{
				return "true".equals( prop ); //$NON-NLS-1$
			}

			// ask the license manager, looked up by reflection
			try
			{
				Object result = Class.forName( "com.obvivio.iportal.license.LicenseManager" )
						.getMethod( "isAccessiblePDFAllowed", null )
						.invoke( null, null );
				
				return !( result instanceof Boolean ) ? false
						: ((Boolean)result).booleanValue( );
			}
			catch ( Exception e )
			{
				return false;
			}
		}
			
		return false;
	}
	
	/**
	 * Options go on before the page or component selection, because the page code reads the task's
	 * total pages and the accessibility check needs the installed render option. The client script
	 * is read after rendering completes.
	 */
	private void renderReport( ) throws JREMException, IOException, BirtException
	{
		createEngineTask( );
		if ( task != null )
		{
			setEngineTaskOptions( task );
			setIRenderTaskProperties( );		
			
			checkPdfAccessible( );
			
			JremUtil.logTimeOfTask( "Engine Task RenderTask render start." ); //$NON-NLS-1$
			this.task.render( );
			clientInitializeScript = getClientInitializeScript(); 
			JremUtil.logTimeOfTask( "Engine Task RenderTask render end." ); //$NON-NLS-1$
		}
		else if ( dashboardTask != null )
		{
			setEngineTaskOptions( dashboardTask );
			setIDashboardTaskProperties( );
			
			JremUtil.logTimeOfTask( "Engine Task DashboardRenderTask render start." ); //$NON-NLS-1$
			dashboardTask.render( );			
			JremUtil.logTimeOfTask( "Engine Task DashboardRenderTask render end." ); //$NON-NLS-1$
		}
	}

	/**
	 * The render context is stored under the PDF key only for "PDF" (ignoring case); every other
	 * format, including PS, uses the HTML key. Output name and version go in only for
	 * non-transient output files. serverContext must already be set, because it is stored here as
	 * "ServerContext".
	 */
	private void setEngineTaskAppContext( IEngineTask iet ) throws JREMException
	{
		
		BirtHTMLRenderContext renderContext = createRenderContext( );
		Map appContext = BirtUtil.prepareAppContext( this );
		appContext.put( "ServerContext", this.serverContext ); //$NON-NLS-1$

		if ( this.outputFile != null && !outputFile.isTransient( ) )
		{
			if ( this.outputFile.getObjectName( ) != null )
				appContext.put( "OutputName", //$NON-NLS-1$
						this.outputFile.getObjectName( ) );

			String outputVersionName = this.outputFile.getVersionName( );
			if ( outputVersionName != null )
				appContext.put( "OutputVersionName", outputVersionName ); //$NON-NLS-1$

		}

		if ( this.reportFile != null )
		{
			Long version = this.reportFile.getVersion( );
			if ( version != null )
				appContext.put( "InputVersion", version ); //$NON-NLS-1$
		}

		// Put my render context into the app context
		String renderContextKey = "HTML_RENDER_CONTEXT"; //$NON-NLS-1$
		if ( this.outputFormat.equalsIgnoreCase( "PDF" ) ) //$NON-NLS-1$
		{
			renderContextKey = "PDF_RENDER_CONTEXT"; //$NON-NLS-1$
		}

		appContext.put( renderContextKey, renderContext );

		if ( this.outputFormat != null )
			appContext.put( "URL_PARAM_FORMAT", this.outputFormat ); //$NON-NLS-1$

		appContext.put( "ServerViewProperties", //$NON-NLS-1$
				this.viewProperties );

		appContext.put( "EnableChartIVFlag", Boolean.valueOf( enableChartIVFlag  ) ); //$NON-NLS-1$
		appContext.put( "EnableChartDAFlag", Boolean.valueOf( enableChartDAFlag  ) ); //$NON-NLS-1$
		appContext.put( "EnableChartBRSFlag", Boolean.valueOf( enableChartBRSFlag  ) ); //$NON-NLS-1$
		appContext.put( "DisableAnimationFlag", Boolean.valueOf( disableAnimationFlag ) ); //$NON-NLS-1$
        // add datamart repository as map object to app context
		appContext.put( "com.obvivio.birt.report.engine.api.IDatamartRepository", new JREMDatamartRepository( this ) ); //$NON-NLS-1$

		// Without a report path, the key is still put with a null value rather than left absent.
		if ( ( this.reportFile != null)
				&& ( this.reportFile.getLogicalPath( ) != null) )
			appContext.put( "org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", BirtUtil.createResourceIdentifier( this, reportFile.getLogicalPath( )) ); //$NON-NLS-1$
		else
			appContext.put( "org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", null ); //$NON-NLS-1$
		
		iet.setAppContext( appContext );
	}

	/**
	 * Sets locale and time zone, the latter converted to ICU by its ID, then builds a fresh server
	 * context from the session before the app context that carries it. Render options come next,
	 * then the user ACL as a string array. writeToStatusFile writes a status only once
	 * serverContext is set.
	 */
	private void setEngineTaskOptions( IEngineTask iet ) throws JREMException,
			IOException, BirtException
	{
		iet.setLocale( this.locale );

		if( this.timeZone != null )
			iet.setTimeZone( com.ibm.icu.util.TimeZone.getTimeZone(this.timeZone.getID())) ;
	

		this.serverContext = new ServerContext( );
		this.serverContext.setVolumeName( getVolumeName( ) );
		this.serverContext.setUserName( getUserName( ) );
		this.serverContext.setWorkspace( workspace );
		this.serverContext.setAuthenticationId( sessionInfo.getAuthID( ) );
		this.serverContext.setVolumeManager( reportEngine.getVolumeManager( ) );
		this.serverContext.setSessionInformation( sessionInfo );

		if ( userAgent != null )
			serverContext.setUserAgentString( userAgent );

		setEngineTaskAppContext( iet );
		setEngineTaskRenderOptions( );

		List aclList = getUserACL( );
		if ( aclList != null )
		{
			iet.setUserACL( (String[]) aclList.toArray( new String[0] ) );
		}
	}

	/**
	 * For PS with neither page range nor page id, the printer options' page range is used. The
	 * whole document becomes the default when neither is set and the requested format is HTML, or
	 * is not a viewer format and has no bookmark. A range is applied only if needSetPageRange
	 * allows. Otherwise one page is chosen: the page id, then the bookmark's page, then page 1.
	 */
	private void setEngineTaskPageProperties( ) throws JREMException, IOException,
			BirtException
	{
		if ( pageRange == null && pageId == null 
				&& outputFormat.equalsIgnoreCase( "PS" ) //$NON-NLS-1$
				&& printerOptions != null )
		{
			// without a page range parameter, fall back to the printer options page range
			pageRange = (String) printerOptions.get("__AC_PRINTER_OPTION_PAGE_RANGE");
		}
		
		// one page has id only, and others have pageRange
		// Default is first page.

		if ( pageRange == null && pageId == null && 
				( ( this.requestedFormat.equalsIgnoreCase( "HTML" ) )  || ( ( !BirtUtil.isViewerFormat(this.requestedFormat) ) && ( bookMark == null ) ) ) ) //$NON-NLS-1$
		{
			// Example: a 5-page document gives pageRange "1-5"; a 1-page document gives pageId "1"
			// instead of a range.
			long max = task.getTotalPage ( ); 
			if ( max == 1 )
				pageId = "1"; //$NON-NLS-1$
			else
				pageRange = "1-" + Long.toString( max ); //$NON-NLS-1$
		}
	
		if ( pageRange != null )
		{
			if ( needSetPageRange( ) )
			{
				task.setPageRange( pageRange );
			}
		}
		else
		{
			if ( this.pageId != null && pageId.trim( ).length( ) != 0 )
			{
				// A non-numeric page id throws NumberFormatException here, which doTask wraps as
				// 17030.
				page = Long.parseLong( pageId );
			}
			else if ( bookMark != null )
			{
				page = this.documentRef.getReportDocument( this ).getPageNumber( bookMark );
				// A bookmark with no page is reported as 17029 rather than falling back to page 1.
				if ( page < 0 )
				{
					logger.log( Level.WARNING, "BIRT ViewReportTask: bookMark=" //$NON-NLS-1$
						+ bookMark + " can not find page number" ); //$NON-NLS-1$
					throw new JREMException(17029,
							bookMark,
							this.locale );
				}
			}
			else 
			{
				page = 1;
			}

			if ( page > 0 )
			{
				task.setPageNumber( page );
			}
		}
	}

	/**
	 * Only "XLS", ignoring case, gets Excel options; every other format goes through the generic
	 * path.
	 */
	private void setEngineTaskRenderOptions( ) throws JREMException
	{
		if ( outputFormat.equalsIgnoreCase( "XLS" ) )
		{
			setExcelRenderOptions( );
		}
		else 
		{
			setRenderOptions( );
		}
	}
	
	
	/**
	 * The precedence is instance id, then bookmark, then TOC entry name, then the whole document.
	 * A TOC name uses the bookmark of its first match, and a name with no match stops with 17040.
	 * The whole-document case uses the same 1-page or "1-N" rule as the page-property code.
	 */
	private void setEngineTaskReportComponent( IRenderTask iet ) throws JREMException,
	IOException, BirtException
	{	
		if ( objectId != null )
		{
			iet.setInstanceID( InstanceID.parse( objectId ) );
		}
		else if ( bookMark != null )
		{
			iet.setReportlet( bookMark );
		}
		else if ( tocName != null )
		{			
			List<TOCNode> toc = this.documentRef.getReportDocument( this ).findTOCByName( tocName ); 
			if( toc != null && toc.size( ) > 0 )
				iet.setReportlet( toc.get( 0 ).getBookmark( ) );
			else
			{
				logger.warning( "can not get bookMark from tocName="  //$NON-NLS-1$
						+ tocName + " to render reportlet." ); //$NON-NLS-1$
				throw new JREMException(17040,
						tocName, locale );
			}
				
		}
		else
		{
			long max = iet.getTotalPage ( );
			if(max==1)
			{
				pageId = "1"; //$NON-NLS-1$
				iet.setPageNumber( Long.parseLong(pageId) );
			}
			else
			{
			pageRange = "1-" + Long.toString( max ); //$NON-NLS-1$
			iet.setPageRange( pageRange );
			}
		}
	}

	/**
	 * Casts the emitter's preferred option to EXCELRenderOption when one exists, otherwise starts
	 * from a default. The option goes to the render task or the dashboard task according to the
	 * document's report type.
	 */
	private void setExcelRenderOptions( ) throws JREMException
	{
		// set emitter option
		EXCELRenderOption excelOption;
		if(getPreferredRenderOption() != null) 
			excelOption = (EXCELRenderOption)getPreferredRenderOption();
		else 
			excelOption = new EXCELRenderOption(); 	
		
		excelOption.setOutputStream( output );
		excelOption.setBaseURL( baseURL );
		excelOption.setOutputFormat( BirtUtil.convertToEngineOutputFormatName(this.outputFormat) );
		excelOption.setActionHandle( new JREMHTMLActionHandler( ) );

		if ( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.REPORT )
			task.setRenderOption( excelOption  );
		else if( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.DASHBOARD )
			dashboardTask.setRenderOption( excelOption  );
	}

	/**
	 * The gadget is set before page selection. View mode 2 renders a component; any other mode
	 * selects pages.
	 */
	private void setIDashboardTaskProperties( ) throws BirtException, JREMException,
	IOException 
	{		
		dashboardTask.setGadget ( gadget );
		
		// view mode 2 renders a report component
		if ( viewMode.intValue() == 2 )
		{
			setEngineTaskReportComponent( dashboardTask );
		}
		else
		{
			setDashboardTaskPageProperties( );
		}
	}
	
	/**
	 * Uses the same whole-document default as the report path, but with no PS printer range, no
	 * bookmark lookup and no needSetPageRange check. A blank range counts as absent, and a missing
	 * page id means page 1.
	 */
	private void setDashboardTaskPageProperties( ) throws EngineException
	{
		if ( pageRange == null && pageId == null && 
				(( this.requestedFormat.equalsIgnoreCase( "HTML" ) )  || ( ( !BirtUtil.isViewerFormat(this.requestedFormat) ) && ( bookMark == null ) )) )
		{
			long max = dashboardTask.getTotalPage ( ); 
			if ( max == 1 )
				pageId = "1"; //$NON-NLS-1$
			else
				pageRange = "1-" + Long.toString( max ); //$NON-NLS-1$
		}
		if ( pageRange != null && pageRange.trim( ).length( ) != 0 )
		{
			dashboardTask.setPageRange( pageRange );
		}
		else
		{
			if ( this.pageId != null && pageId.trim( ).length( ) != 0 )
			{
				page = Long.parseLong( pageId );
			}
			else 
			{
				page = 1;
			}

			if ( page > 0 )
			{
				dashboardTask.setPageNumber( page );
			}
		}
	}
	
	/**
	 * View mode 2 selects a report component; every other mode goes through the page-property
	 * rules.
	 */
	private void setIRenderTaskProperties( ) throws JREMException, IOException,
			BirtException
	{
		if ( viewMode.intValue() == 2 )
		{
			setEngineTaskReportComponent( task );
		}
		else
		{
			setEngineTaskPageProperties( );
		}
	}

	/**
	 * Starts from the emitter's preferred option, or a new HTMLRenderOption. The HTML branch casts
	 * to HTMLRenderOption, so an HTML emitter must provide one. Without an explicit embeddable
	 * setting, view mode 2 renders embeddable. For PDF-type, PPT and PPTX output, the page style
	 * sets page overflow: fitToWholePage and fitToWidth fit to page, actualSize enlarges the page,
	 * null or "auto" gives multiple pages, and any other value sets none.
	 */
	private void setRenderOptions( ) throws JREMException
	{
		
		IRenderOption asynRenderOptions = getPreferredRenderOption();
		if ( asynRenderOptions == null )
		{
			asynRenderOptions = new HTMLRenderOption( );
		}

		asynRenderOptions.setOutputStream( output );
		asynRenderOptions.setBaseURL( baseURL );
		asynRenderOptions.setOutputFormat( BirtUtil.convertToEngineOutputFormatName(this.outputFormat) );				
		if ( renderDPI.intValue() > 0 )
		{
			asynRenderOptions.setOption( "RenderDpi", renderDPI ); //$NON-NLS-1$
		}
		if(rtl != null)
			asynRenderOptions.setOption( "RTLFlag", rtl ); //$NON-NLS-1$

		if ( "HTML".equalsIgnoreCase( this.outputFormat ) )
		{
			HTMLRenderOption htmlOption = (HTMLRenderOption) asynRenderOptions;
			htmlOption.setInstanceIDs( activeIds );
			htmlOption.setMasterPageContent( this.masterPage );
			htmlOption.setOutputMasterPageMargins(this.masterPageMargin);
			
			htmlOption.setEnableCompactMode( this.compactMode );
			htmlOption.setHTMLIDNamespace( viewerId );
			if ( userAgent != null )
				htmlOption.setUserAgent( userAgent );
			if(viewPort != null)
				htmlOption.setViewportMeta(viewPort);
			
			htmlOption.setHtmlPagination( this.htmlPagination);
			
			
			
			if( BirtUtil.isHTMLFormat(this.outputFormat) )
			{
				htmlOption.setPageFooterFloatFlag( floatingFooter );
			}
			
			htmlOption.setEnableMetadata( enableMetaData );
	
			if ( this.metaDataFilter != null )
				htmlOption.setMetadataFilter( (IMetadataFilter) metaDataFilter );

			htmlOption.setDisplayFilterIcon( displayFilterIcon );
			htmlOption.setDisplayGroupIcon( displayGroupIcon );

			htmlOption.setActionHandle( new JREMHTMLActionHandler( ) );
			if ( layoutPreference != null )
			{
				htmlOption.setLayoutPreference( layoutPreference );
			}
			
			// CAS style
			htmlOption.setEnableAgentStyleEngine( Boolean.valueOf( 
					getReportEngine( ).getReportEngineConfig( )
					.getProperty( "EngCasStyle" ) )); //$NON-NLS-1$
			
			if ( embeddable == null )
			{
				if(viewMode.intValue() == 2)
					htmlOption.setEmbeddable( true );
				else
					htmlOption.setEmbeddable( false );
			}
			else
				htmlOption.setEmbeddable(embeddable.booleanValue());
			
			if ( wrapTemplateTable != null )
			{
				htmlOption.setWrapTemplateTable( wrapTemplateTable.booleanValue());
			}
			
			
			
			if ( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.REPORT )
				task.setRenderOption( htmlOption  );
			if( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.DASHBOARD )
				dashboardTask.setRenderOption( htmlOption  );
		}
		else
		{
			if ( pdfOutput
					|| this.outputFormat.equalsIgnoreCase( "PPT" )//$NON-NLS-1$
							 || this.outputFormat.equalsIgnoreCase( "PPTX" ) )//$NON-NLS-1$
			{
				asynRenderOptions.setOption( "pdfRenderOption.pagebreakPaginationOnly", //$NON-NLS-1$
						Boolean.TRUE );
				// page overflow: 2 fit to page size, 8 enlarge page size, 4 output to multiple pages
				if ( pageStyle != null && !pageStyle.equalsIgnoreCase( "auto" ) )				 //$NON-NLS-1$
				{
					if ( pageStyle.equalsIgnoreCase( "fitToWholePage" ) || pageStyle.equalsIgnoreCase( "fitToWidth" ) ) //$NON-NLS-1$
					{
						asynRenderOptions.setOption( "pdfRenderOption.pageOverflow", //$NON-NLS-1$
								IPDFRenderOption.FIT_TO_PAGE_SIZE );
					}
					else if ( pageStyle.equalsIgnoreCase( "actualSize" ) ) //$NON-NLS-1$
					{
						asynRenderOptions.setOption( "pdfRenderOption.pageOverflow", //$NON-NLS-1$
								IPDFRenderOption.ENLARGE_PAGE_SIZE );
					}
				} else {
					asynRenderOptions.setOption( "pdfRenderOption.pageOverflow", //$NON-NLS-1$
							IPDFRenderOption.OUTPUT_TO_MULTIPLE_PAGES );
				}
			}
			asynRenderOptions.setOption( "htmlPagination", //$NON-NLS-1$
					this.htmlPagination );
			
			if ( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.REPORT )
				task.setRenderOption( asynRenderOptions );
			if ( this.documentRef.getReportDocument( ).getBIRTReportType( ) == BIRTReportType.DASHBOARD )
				dashboardTask.setRenderOption( asynRenderOptions );
		}
	}

	/**
	 * Appends the message, a line separator and the trimmed stack trace to the job status. It
	 * writes nothing while serverContext is still null.
	 */
	private void writeToStatusFile( Exception e )
	{
		if ( serverContext != null )
		{
			StringWriter sw = new StringWriter( );
			PrintWriter pw = new PrintWriter( sw );
			e.printStackTrace( pw );
			String stackTrace = sw.getBuffer( ).toString( ).trim( );

			serverContext.appendToJobStatus( e.getLocalizedMessage( ) );
			serverContext.appendToJobStatus( System.getProperty( "line.separator" ) ); //$NON-NLS-1$
			serverContext.appendToJobStatus( stackTrace );
		}
	}
	/**
	 * Delegates to the utility with this task's type and engine context, so the folder depends on
	 * both the file and the kind of task.
	 */
	protected void setWorkingFolder(IRepositoryFile file)
	{
		this.workingFolder = BirtUtil.getWorkingFolder( file, this.taskType, this.jremContext);
	}

	/**
	 * Forwards cancellation to both task fields, one of which is usually null, and then to any
	 * running print job, before the base class cancels.
	 */
	@Override
	public void cancel()
	{
		BirtUtil.cancel( task );
		BirtUtil.cancel( dashboardTask );
		this.cancelPrintJob( );
		super.cancel();
	}

    /**
     * A cancel failure is logged as a warning and not rethrown, so cancel still reaches the base
     * class.
     */
    protected void cancelPrintJob( )
    {
        if ( printJob != null )
        {
            CancelablePrintJob cancelablePrintJob = (CancelablePrintJob) printJob;
            try
            {
                cancelablePrintJob.cancel( );
            }
            catch ( PrintException e )
            {
                logger.log(Level.WARNING, "Failed to cancel printing", e);
            }
        }
    }
    
    /**
     * Reflects the design of the last task that closeTask released; it is false before that.
     */
    public boolean isPLSEnabled()
    {
    	return this.isPLSEnabled ;
    }

}
