/*
 * Extracts the data behind a stored BIRT report or dashboard document and writes it to the task's
 * output stream, as CSV by default or in another named format. doTask resolves the document,
 * builds the engine task that fits its type, and configures it in a fixed order: request
 * properties are read first, then app context, user access list, locale, time zone and query
 * options, then result-set and column selection, and only then the extraction itself. The report
 * task and the dashboard task are held in fields, and the helper methods choose between them by
 * testing whether the report task is null. closeTask clears both fields in every case once doTask
 * finishes.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardExtractTask;
import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.reportapi.engine.DataExtractionTaskBase;
import com.obvivio.reportapi.engine.IDataExtractionTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;
import com.ibm.icu.util.TimeZone;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IExtractionTask;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;
import org.eclipse.birt.report.engine.dataextraction.CSVDataExtractionOption;
import org.eclipse.birt.report.engine.dataextraction.ICSVDataExtractionOption;

public class DataExtractionTask extends DataExtractionTaskBase implements IDataExtractionTask
{
    private static Logger logger = Logger.getLogger(DataExtractionTask.class.getName());	
    protected Map appContext = null;
    /**
     * Sentinel for maxRowNum; with this value or any value that is not positive, no row limit is
     * set on the engine task.
     */
    public static final int EXTRACT_ALL_ROWS = -1;
    /**
     * Set only for documents of the REPORT type; while it is null, the shared helpers act on
     * dashboardTask instead.
     */
    private org.eclipse.birt.report.engine.api.IDataExtractionTask task = null;
    private IDashboardExtractTask dashboardTask = null;
    
    private String filePath = null; 
    private String resultSetName = null;
    private IResultSetItem resultSetItem = null;
    private String objectId = null;
    private String bookmark = null;
    private String format = null;
    private List lExistingResultSets = null;
    private String baseURL = null;
    private String ivSessionID = null;
    private String connectionHandle = null;
    private String httpSessionId = null;
    /**
     * The defaults on this and the following flags stay in effect unless getProperties finds the
     * matching request property.
     */
    private String separator = ",";
    private String encoding = "UTF-8";
    private boolean isExportColumnHeader = true;
    private boolean isExportWithCR = false;
    private boolean exportDataType = false;
    private boolean localeNeutralFormat = false;
    private String dateTimeFormat = null;
    private int maxRowNum = EXTRACT_ALL_ROWS;
    private boolean distinctValuesOnly = false;
    private DocumentReference documentRef = null;
    private boolean isFromDataObject = false;
    private Map    localeNeutralFlags = null;
    /**
     * Stays null unless the request supplies a column-name localization option; only then is that
     * option passed to the CSV writer.
     */
    private Integer localizeColumnName = null;
    
    private final String FORMAT_CSV = "csv";
    
    private String dataObject = null;

    public DataExtractionTask(IReportEngine _reportEngine	)    
    {	
    	super(_reportEngine);
    }
    
    /**
     * Runs a single extraction. If the engine or the document reference is missing, it logs and
     * returns without writing output and without throwing. A document type other than REPORT or
     * DASHBOARD also falls through with no output.
     */
    public void doTask( ) throws JREMException 
    {  
        logger.log( Level.INFO, "Start BIRT DataExtractionTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
                     new Object[] {getSoapRequestID(), Integer.valueOf( taskID ), reportFile == null ? "" : reportFile.getLogicalPath(), getVolumeName(), JremUtil.formatCurrentTime() } );
        try
		{
            IActuateReportEngine reportEngine = ((BIRTEngine) this.reportEngine).getReportEngine( );
            if (reportEngine == null)
            {
            	logger.warning("DataExtractionTask: Birt engine is null!  Engine started?");
            	return;
            }
            
            documentRef = ReportDocumentManager.getInstance().getReportDocumentByTask(jremContext, reportFile, sessionInfo.getVolumeName());
            
            if ( documentRef == null )
            {
            	logger.log(Level.WARNING, "DataExtractionTask: ReportDocumentRef=null" + " filePath=" + filePath);
            	return; 
            }		 

            // On the report path the task field is assigned before setExtractionProperties, so
            // setQueryOptions and setFilterAndSorter see a non-null task and configure it.
            if (documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.REPORT)
            {           
	               	
              // Result-set and column checks come after setExtractionProperties, because that call
              // runs getProperties, which loads objectId and resultSetName from the component.
              task = reportEngine.createDataExtractionTask( documentRef.getReportDocument(this) );
              setExtractionProperties( task );
              setReportExtractionProperties();
              extractData( task );
            }else if (documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.DASHBOARD)
            {
                logger.log( Level.INFO, "create EngineTask DashboardExtractTask in DataExtractionTask doTask" );            	
                // The task field stays null on this path, so every helper that tests task routes
                // its settings to dashboardTask.
                dashboardTask = reportEngine.createDashboardExtractTask();
                
                setExtractionProperties( dashboardTask );
                setDashboardExtractionProperties();
                
            	// When a query definition is supplied, setQueryOptions has already skipped filters
            	// and sorts, and column selection is skipped as well, so the query alone shapes
            	// the result.
            	if (query != null)
           	        dashboardTask.setQuery((IDataQueryDefinition)query);            	
            	
            	extractData(dashboardTask);

            }
		}
        catch ( Exception e )
        {
        	logger.log( Level.WARNING, "DataExtractionTask: " + e.getClass().toString(), e);
            if ( e instanceof JREMException )
                throw (JREMException) e;
            // Any other failure, including a NumberFormatException from a bad numeric property in
            // getProperties, is wrapped as error 17011 with the request locale.
            throw new JREMException( 17011, e.getLocalizedMessage( ), e, locale );
        }
        finally 
        {
        	// Runs on success, on early return and on failure, so engine tasks are closed and the
        	// fields are cleared before this object is used again.
        	closeTask();
        	
            JremUtil.logTimeOfTask( "End BIRT DataExtractionTask." );
        }
    }
    
    /**
     * Closes whichever engine task is open and nulls the fields, so a later cancel() only receives
     * null tasks.
     */
    private void closeTask()
    {
    	if (task != null)
    	{
    		task.close( );
    		task = null;
    	}
    	
        if (dashboardTask != null)
        {
        	dashboardTask.close( );
        	dashboardTask = null;
        }
        
        if(documentRef != null)
        {
        	documentRef  = null;
        }
    }
    
    /**
     * Order matters here: getProperties fills the option fields that setQueryOptions and
     * extractData read later. The time zone is converted to the ICU TimeZone with the same ID,
     * because the engine task takes the ICU type.
     */
    protected void setExtractionProperties( IExtractionTask task ) throws JREMException, BirtException
    {
        getProperties( );
        setEngineTaskAppContext( task );
        
        List userACL = getUserACL( );
        if ( userACL != null )
            task.setUserACL( (String[])userACL.toArray( new String[0] ) );

        if ( locale != null )
            task.setLocale( locale );  	
        
        if ( timeZone != null )
            task.setTimeZone( TimeZone.getTimeZone( timeZone.getID( ) ) );
          	
        setQueryOptions( );
    }
    
    /**
     * Resolves the result set first, because checkColumnNames reads the resultSetItem that
     * checkResultSet sets.
     */
    private void setReportExtractionProperties( ) throws JREMException, IOException, BirtException
    {
        checkResultSet( );
        checkColumnNames( );
    }
    
    /**
     * Binds the dashboard document, then selects either the named data object under the key
     * "DATASET" or the result set named in the component. Column selection is applied only when no
     * query was supplied.
     */
    private void setDashboardExtractionProperties( ) throws IOException, BirtException, JREMException
    {
    	dashboardTask.setDashboardDocument(documentRef.getDashboardDocument(this));
    	
    	if(isFromDataObject)
    		this.dashboardTask.setDataObject("DATASET", this.dataObject);
    	else
    		this.dashboardTask.selectResultSet(this.resultSetName);
    	
    	if ( query == null )
    		checkColumnNames();
    }
    
    /**
     * Applies filters and sorts only when their arrays are non-empty, converting each with the
     * request locale. A null task argument sends them to dashboardTask.
     */
    protected void setFilterAndSorter(IExtractionTask task) throws JREMException
    {
        if ( filterConditionList != null && filterConditionList.length > 0 )
        {
        	if(task != null)
                task.setFilters( BirtUtil.converToEngineDatasetFilterDefinitionList( filterConditionList, locale ) );
        	else
            	this.dashboardTask.setFilters(BirtUtil.converToEngineDatasetFilterDefinitionList(filterConditionList, locale));
        }

        if ( sortCriteriaList != null && sortCriteriaList.length > 0 )
        {
        	if(task != null)
                task.setSorts( BirtUtil.convertToEngineDatasetSortDefinitionList( sortCriteriaList, locale ) );
        	else
            	this.dashboardTask.setSorts(BirtUtil.convertToEngineDatasetSortDefinitionList(sortCriteriaList, locale));
        }
    }
    
    /**
     * The start row is always set. The row limit is set only for positive values, so 0, -1 or any
     * negative maxRowNum extracts every row; for example, 500 limits output to 500 rows.
     */
    protected void setQueryOptions( ) throws JREMException
    {
        if (query == null)
            setFilterAndSorter( task );
	      

        if(task != null)
            task.setStartRow( startRowNumber );
        else
         	dashboardTask.setStartRow(startRowNumber);

        if ( ( maxRowNum  != EXTRACT_ALL_ROWS ) && maxRowNum > 0  )
        {
        	if(task != null)
                task.setMaxRows( maxRowNum );
        	else
            	this.dashboardTask.setMaxRows(maxRowNum);
        }
        
        if ( task != null )
            task.setDistinctValuesOnly( distinctValuesOnly );
        else
        	this.dashboardTask.setDistinctValuesOnly(distinctValuesOnly);
    }

    /**
     * Builds the context the engine uses to render images and links. Transient repository files
     * report version 0, and other files report their repository version cast to int.
     */
    private BirtHTMLRenderContext createRenderContext( ) throws JREMException
    {
        BirtHTMLRenderContext context = new BirtHTMLRenderContext( );
        if (connectionHandle != null) {
            context.setConnectionHandle(connectionHandle);
		}
		int version = 0;
		if (!reportFile.isTransient())
		    version = (int) reportFile.getVersion();
	    context.setDocName( reportFile.getLogicalPath() );
		context.setRefencePath( referencePath );
		context.setVersion(version);
		context.setVolumeName( getVolumeName( ) );
		context
				.setIVSessionID(ivSessionID);
		context.setHTTPSessionId(httpSessionId);
		String imageBaseURL = baseURL == null ? "" : baseURL;
		String url = imageBaseURL + "/iv" +
		"?__ivcmd=getimage";
		if (httpSessionId != null) {
			String jsessionId = ";jsessionid=" + httpSessionId;
			// Only the literal path is rewritten, so the session id sits between "/iv" and the
			// query string: with baseURL "/app" and session "abc" the result is
			// "/app/iv;jsessionid=abc?__ivcmd=getimage".
			url = imageBaseURL + "/iv?__ivcmd=getimage".replaceFirst("/iv", "/iv" + jsessionId);
		}

		context.setBaseImageURL(url);
		context.setBaseURL(baseURL);
        
        context.setLocale(locale);

		return context;
    }
    
    /**
     * Extends the map from BirtUtil.prepareAppContext with the render context, the request
     * properties and a datamart repository bound to this task. The servlet request entry is put
     * explicitly as null.
     */
    protected void setEngineTaskAppContext( IExtractionTask task ) throws JREMException
    {
    	BirtHTMLRenderContext context = createRenderContext( );
        Map map = BirtUtil.prepareAppContext( this );
        map.put("HTML_RENDER_CONTEXT", context );          	
        map.put("BIRT_VIEWER_HTTPSERVET_REQUEST", null );
        map.put("ServerViewProperties", properties);
        map.put("com.obvivio.birt.report.engine.api.IDatamartRepository", new JREMDatamartRepository( this ) );
        // The resource identifier is built from the logical path when there is one; otherwise the
        // key is present with a null value.
        if (reportFile != null && reportFile.getLogicalPath() != null)
        	map.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", BirtUtil.createResourceIdentifier(this, reportFile.getLogicalPath()));
        else
	        map.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", null);

        task.setAppContext( map );
    }    
    
    /**
     * Chooses the writer from format: null or "csv" (any case) uses the CSV option with all the
     * CSV settings read from properties; any other format uses the generic option, which carries
     * only the instance id and locale. After extract returns, BirtUtil.checkTaskError is checked
     * with code 17011.
     */
    protected void extractData( IExtractionTask task ) throws BirtException,
        JREMException, IOException
    {
        if ( format == null || format.equalsIgnoreCase( FORMAT_CSV ) )
        {
            // Default CSV data formatter
            ICSVDataExtractionOption option = new CSVDataExtractionOption( );
            option.setOutputStream( outputStream );
            option.setOutputFormat( FORMAT_CSV );
            option.setLocale( locale );
            option.setExportColumnHeader( isExportColumnHeader );
            option.setAddCR( isExportWithCR );

            if ( columnFormatter != null )
                option.setFormatter( columnFormatter );
                    	
            // getProperties copies the encoding property directly, so it can be null even though
            // the field starts as UTF-8; this restores the default in that case.
            if(encoding == null)
            	option.setEncoding("UTF-8");
            else
            	option.setEncoding( encoding );
            
            option.setExportDataType(exportDataType);
            if(dateTimeFormat != null && dateTimeFormat.length() > 0)
              option.setDateFormat(dateTimeFormat);
            
            option.setLocaleNeutralFormat(localeNeutralFormat);
            if( localeNeutralFlags != null )
            {
            	option.setLocaleNeutralFlags(localeNeutralFlags);
            }
            
            if( localizeColumnName != null )
            {
            	option.setColumnLocalizeOption( localizeColumnName.intValue() );
            }
            option.setSeparator(separator);
            
            JremUtil.logTimeOfTask( "Engine Task DashboardExtractTask extract start." );
            task.extract( option );
            JremUtil.logTimeOfTask( "Engine Task DashboardExtractTask extract end." );
            
        }
        else
        {
            // For non-CSV formats the separator, encoding, header, CR and locale-neutral settings
            // are ignored.
            IExtractionOption option = new DataExtractionOption( );
            option.setOutputStream(outputStream);
            option.setOutputFormat(format);

            // The component's objectId reaches the format emitter as the "__instanceid" user
            // parameter; when objectId is null the map stays empty but is still passed.
            Map map = new HashMap();
            if ( objectId != null )
                map.put( "__instanceid", objectId );
            option.setOption("UserParameters", map);
            option.setOption("Locale", locale);


            if ( columnFormatter != null )
                option.setFormatter( columnFormatter );
        
            JremUtil.logTimeOfTask( "Engine Task DataExtractionTask extract start." );
            task.extract( option );
            JremUtil.logTimeOfTask( "Engine Task DataExtractionTask extract end." );
        }
        
        BirtUtil.checkTaskError( task, this, 17011 );
    }
    
    /**
     * Loads request settings into fields. If there is no properties map, the field defaults
     * remain. The boolean flags below can only be switched on, never back off, except the header
     * and CR flags, which take Boolean.valueOf of any value present.
     */
    private void getProperties( )
    {
		if (component != null)
		{    
			objectId = (String)component.get( "objectId" );
			resultSetName = (String)component.get( "resultSetName" );              
		}     
        if ( properties == null )
        	return;        	
       
        String tempStr = (String)properties.get("BIRTDataExtractionSep");
        if (tempStr!=null && tempStr.length() > 0)
        	this.separator = tempStr;        
        
        
        // Unlike the separator, this is assigned even when the property is absent, which leaves
        // encoding null; extractData falls back to UTF-8 in that case.
        this.encoding = (String)properties.get("BIRTDataExtractionEncoding");
        tempStr = (String)properties.get("BIRTExportDataType");
        if(tempStr != null && tempStr.equalsIgnoreCase("true"))
        	this.exportDataType = true;
        
        tempStr = (String)properties.get("BIRTExportDataColumnHeaderFormat");
        // Boolean.valueOf gives false for anything other than "true" in any case, so a value such
        // as "yes" turns column headers off.
        if (tempStr != null)
        	isExportColumnHeader = Boolean.valueOf( tempStr );        	

        tempStr = (String)properties.get("BIRTDataExtractionLocaleNeutralFormat");
        if(tempStr != null && tempStr.equalsIgnoreCase("true"))
        	this.localeNeutralFormat = true;
        
        tempStr = (String)properties.get("BIRTExportDataCRFormat");
        if ( tempStr != null )
        	isExportWithCR = Boolean.valueOf( tempStr );        	
        
        dateTimeFormat = (String)properties.get("BIRTDataExtractionDateTimeFormat");
        
        tempStr = (String)properties.get("BIRTDataExtractionDistinctValuesOnly");
        if(tempStr != null && tempStr.equalsIgnoreCase("true"))
        	this.distinctValuesOnly = true;
        
        tempStr = (String)properties.get("BIRTDataExtractionMaxRows");
        // Integer.parseInt throws on a non-numeric value, and doTask turns that into error 17011.
        if(tempStr != null)        
        	maxRowNum = Integer.parseInt(tempStr);
        
        format = (String) properties.get( "format" );
	    baseURL = (String) properties.get( "BASE_URL" );
 	    ivSessionID = (String) properties.get( "IVSessionID" );
	    connectionHandle = (String) properties.get(
	    			"connectionHandle");
	    
		httpSessionId = (String) properties.get("httpSessionId");

		
		this.dataObject  = (String) properties.get("DataObject");
		tempStr = (String)properties.get("isFromDataObject");

		if (tempStr != null && tempStr.equalsIgnoreCase("true"))
		    this.isFromDataObject = true;
        
		
		localeNeutralFlags = (Map)properties.get("BIRTDataExtractionLocaleNeutralFlags");
		tempStr = (String)properties.get("BIRTDataExtractionLocalizeColumnName");
		if( tempStr != null )
		{
			localizeColumnName = Integer.parseInt(tempStr);
		}
	}
    
    /**
     * For reports, this validates or fills the column list against the selected result set's
     * metadata. With no result set selected, it passes null to selectColumns. Dashboards receive
     * columnNames unchanged, which may be null.
     */
    private void checkColumnNames( ) throws BirtException, JREMException
    {
    	if(task != null)
    	{    	
	        if ( resultSetItem == null )
	        {
	            task.selectColumns( null );
	            return;
	        }
	        IResultMetaData resultMetaData = resultSetItem.getResultMetaData( );
	        int columnCount = resultMetaData.getColumnCount( );
	        if ( columnNames != null && columnNames.length > 0 )
	        {
	            String cn = null;
	            boolean found = false;
	            for ( int i = 0; i < columnNames.length; i++ )
	            {
	                found = false;
	                for ( int j = 0; j < columnCount; j++ )
	                {
	                    cn = resultMetaData.getColumnName( j );
	                    // Matching ignores case, and the requested spelling is the one passed on:
	                    // a request for "amount" matches metadata column "AMOUNT" and selects
	                    // "amount".
	                    if ( columnNames[i].compareToIgnoreCase( cn ) == 0 )
	                    {
	                        found = true;
	                        break;
	                    }
	                }
	                if ( !found )
	                {
	                    logger.warning("DataExtractionTask: " + columnNames[i] + " does not exist" );
	                    throw new JREMException( 17038, columnNames[i], locale );
	                }
	            }
	        }
	        else
	        {
	        	// With no columns requested, every metadata column is selected in metadata order.
	        	// The list is stored in the inherited field so later code sees the resolved names.
	        	String [] columnNames = new String[columnCount];
	        	
	            for (int i = 0; i < columnCount; i++) 
	            {
	            	
	            	columnNames[i] = resultMetaData.getColumnName(i);
	            }
	        	
	            this.columnNames = columnNames;
	        }
	
	        task.selectColumns( columnNames );
    	}
    	else
    	{
    		dashboardTask.selectColumns(columnNames);
    	}
    }
    
    /**
     * Resolves the result set to extract, in priority order: a bookmark, then an object instance
     * id, then a result set name. A missing component is error 17037; an unresolvable bookmark,
     * instance or name is error 17035.
     */
    private void checkResultSet( ) throws JREMException, IOException, BirtException
    {
        if ( component == null )
        {
            logger.warning("DataExtractionTask: The component is null!"  );
            throw new JREMException( 17037, locale );
        }
        objectId = (String)component.get( "objectId" );
        bookmark = (String)component.get( "bookMark" );
        resultSetName = (String)component.get( "resultSetName" );
        if ( bookmark != null && bookmark.length( ) > 0 )
        {
            // A bookmark replaces any objectId from the component with the unique string of the
            // bookmarked instance.
            InstanceID instanceId = documentRef.getReportDocument(this).getBookmarkInstance( bookmark );
            if ( instanceId == null )
                throw new JREMException( 17035, bookmark, locale );
            objectId = instanceId.toUniqueString();
        }
        
        
        if ( objectId != null && objectId.trim( ).length( ) > 0 )
        {
            task.setInstanceID( InstanceID.parse( objectId ) );
            lExistingResultSets = task.getResultSetList( );         
            // Only the first result set of the instance is used; the name of that result set then
            // overrides the requested resultSetName.
            resultSetItem = lExistingResultSets.isEmpty( ) ? null : (IResultSetItem)lExistingResultSets.get( 0 );
            if ( resultSetItem == null )
            {
                logger.warning("DataExtractionTask: " + objectId + " does not exist" );
                throw new JREMException( 17035, objectId, locale );
            }
            resultSetName = resultSetItem.getResultSetName( );
            
        }
        else
        {
            // No result set requested
            if ( resultSetName == null || resultSetName.trim( ).length( ) <= 0 )
                return;
            boolean found = false;
            task.selectResultSet( resultSetName );
            lExistingResultSets = task.getResultSetList( );
            for ( int i = 0; i < lExistingResultSets.size( ); i++ )
            {
                IResultSetItem item = (IResultSetItem)lExistingResultSets.get( i );
                String rsn = item.getResultSetName( );
                // The name comparison ignores case, matching the way column names are checked.
                if ( resultSetName.compareToIgnoreCase( rsn ) == 0 )
                {
                    found = true;
                    resultSetItem = item;
                    break;
                }
            }
            if ( !found || resultSetItem == null )
            {
                logger.warning("DataExtractionTask: " + resultSetName + " does not exist" );
                throw new JREMException( 17035, resultSetName, locale );
            }
        }
    }
    
    /**
     * Converts a value to text by content type code. Codes 2 and 8 use a plain number format with
     * no grouping and up to 20 fraction digits, codes 3 and 4 add a minimum of one fraction digit,
     * and codes 6, 9 and 10 use the converter. A null value, or any conversion failure (which is
     * logged), yields an empty string.
     */
    private String dataFormatter( Object dataObj, Locale locale,
            int defContentType, ReportParameterConverter converter )
            throws BirtException
    {
        String value = "";
        if ( locale == null )
            locale = Locale.getDefault( );
        if(dataObj != null){
	        try
	        {
	            NumberFormat nformat = NumberFormat.getInstance( locale );
	            nformat.setMaximumFractionDigits( 20 );
	            nformat.setGroupingUsed( false );
				
	            
				switch (defContentType)
				{
				  case 2:
				  case 8:
					  value = nformat.format(dataObj);
					  break;
				  case 3:
				  case 4:
					  // For example, 1000 under code 3 with an English locale becomes "1000.0",
					  // while the same value under code 2 becomes "1000".
					  nformat.setMinimumFractionDigits(1);
					  value = nformat.format(dataObj);
					  break;
				  case 6:
				  case 9:
				  case 10:
					  value = converter.format(dataObj);
					  break;
				  default:
					 value = (String)DataTypeUtil.convert(dataObj, DataType.STRING_TYPE);
				}
	        }
	        catch (Exception ex1)
	        {
	        	logger.warning( "dataType=" + defContentType + " dataObj=" + dataObj.toString() + ExceptionUtil.encapsulatedExceptionString( ex1 ) );          		        	
	        }
        }
        return value;
    }
    
    public void setAppContext( Map appContext )
    {
        this.appContext = appContext;
    }
    
    /**
     * The working folder depends on the task type and context as well as the file.
     */
    protected void setWorkingFolder( IRepositoryFile file )
    {
       workingFolder = BirtUtil.getWorkingFolder( file, taskType, jremContext );
    }
    
    /**
     * Cancels both engine tasks, since either may be the active one, and then lets the base class
     * cancel its own state.
     */
    @Override
    public void cancel( )
    {
    	BirtUtil.cancel( task );
    	BirtUtil.cancel( dashboardTask );
        super.cancel( );
    }
}
