/*
 * Builds the list of selectable values for one named report parameter by querying a BIRT
 * parameter-definition task. doTask drives a fixed sequence: it creates the definition task from a
 * cached design, locates and validates the parameter, derives its control type, data type and
 * default string, records the data types of any preceding cascading values, and finally fills
 * paramPickList. Those steps share instance state (task, param, controlType, paramDataType,
 * defaultStringValue, precedingParamAndDatatypeMap), so each step relies on the ones before it.
 * Control type 5 lists are filtered and paged through the counters fetchCount, index and
 * totalCount. The definition task is closed in doTask's finally block.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.GetParameterPickListTaskBase;
import com.obvivio.reportapi.engine.IGetParameterPickListTask;
import com.obvivio.reportapi.engine.IJREMReportDocument;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.NameValuePair;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.ibm.icu.util.TimeZone;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.ICascadingParameterGroup;
import org.eclipse.birt.report.engine.api.IDynamicFilterParameterDefn;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunnable;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;

public class GetParameterPickListTask extends GetParameterPickListTaskBase implements IGetParameterPickListTask,
		IReportDocumentOperationTask
{

    private static Logger logger = Logger.getLogger( GetParameterPickListTask.class.getName( ) );

    /**
     * Created by createEngineTask and used by every later step; doTask's finally block closes it
     * and sets it back to null, and cancel passes it to BirtUtil.cancel.
     */
    private IGetParameterDefinitionTask task = null;

    private IActuateReportEngine engine = null;

    /**
     * Set by checkParameter when the parameter is a member of an ICascadingParameterGroup; this
     * selects the cascading branch in getParameterPickListFromEngine.
     */
    private boolean isCascadingParam = false;

    /**
     * True when the parameter is not the first member of its cascading group, which makes
     * preceding values mandatory in checkParameter.
     */
    private boolean hasParent = false;
    
    /**
     * Definition found by checkParameter; later steps cast it to IParameterDefn.
     */
    private IParameterDefnBase param = null;

    /**
     * Mapped in getParameterDataTypeAndDefaultStringValue; the value 5 routes the pick list
     * through the filtered, paged path, and dynamic filter parameters get 6 or 7.
     */
    private int controlType;

	private int paramDataType;

    private String defaultStringValue = null;
	/**
	 * Filled by checkPrecedingValues, keyed by the preceding value's name as sent in the request;
	 * stays null when there are no preceding values.
	 */
	private HashMap<String, Integer> precedingParamAndDatatypeMap = null;
	
	/**
	 * fetchCount counts entries placed on the current page; index counts every matching entry and
	 * is compared against startIndex to skip entries before the page.
	 */
	private long fetchCount = 0;
	private long index = 0;	

    public GetParameterPickListTask( IReportEngine engine )
    {
        super( engine );
    }

    public void doTask( ) throws JREMException
    {
        logger.log( Level.INFO,
                "Start BIRT GetParameterPickListTask execution.\n" +
                "SoapRequestID: {0} TaskID: {1} InputFile: {2} Volume: {3} Time: {4}",
                new Object[] { getSoapRequestID( ), taskID, inputFile == null ? "" : inputFile.getLogicalPath( ),  getVolumeName( ), JremUtil.formatCurrentTime() } );
        // Cancelled before any work: nothing has been created yet, so there is nothing to close.
        if ( taskState == TASK_STATE_CANCELLED )
        {
            return;
        }

        try
        {
            // A null underlying engine ends the task quietly, leaving paramPickList unset.
            engine = ( (BIRTEngine) reportEngine ).getReportEngine( );

            if ( engine == null )
                return;

            createEngineTask( );

            // Must run before the data-type step because it assigns param; the cancel check that
            // follows covers a cancel arriving while the design was loaded and searched.
            checkParameter( );

            if (taskState == TASK_STATE_CANCELLED )
            {
                return;
            }

            // Has to precede the pick-list step, which reads controlType, paramDataType and
            // defaultStringValue.
            getParameterDataTypeAndDefaultStringValue( );
			
			checkPrecedingValues();
            
            getParameterPickListFromEngine( );

            // Lets BirtUtil inspect errors the BIRT task collected during evaluation, using the
            // same code 17017 that wraps other exceptions below.
            BirtUtil.checkTaskError( task, this, 17017 );

        }
        catch ( Exception e )
        {
            logger.log( Level.WARNING, "GetParameterPickListTask: " + e.getClass( )
                    .toString( ), e );
            // A JREMException is rethrown unchanged so its own code survives; anything else is
            // wrapped with code 17017 and the request locale.
            if ( e instanceof JREMException )
                throw (JREMException) e;
            else
                throw new JREMException( 17017, e.getLocalizedMessage( ), e,
                        locale );
        }
        finally
        {
            // Runs on every exit after the try starts, including the early returns for a null
            // engine or cancellation.
            closeTask();
            // Log Time Information
            JremUtil.logTimeOfTask( "End BIRT GetParameterPickListTask." );
        }
    }

    private void closeTask( )
    {
        if ( task != null )
        {
            task.close( );
            // Clearing the field keeps a second closeTask call from closing the task twice.
            task = null;
        }
    }
    
    @Override
	public void cancel()
	{
    	// The BIRT task is cancelled first so a running evaluation can stop before the base class
    	// records the cancelled state.
    	BirtUtil.cancel(task);
		super.cancel();
	}

	private void getParameterPickListFromEngine( ) throws JREMException, ParseException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, IOException
    {
		if (!isCascadingParam)
		{
	        JremUtil.logTimeOfTask( "Engine Task GetParameterDefinitionTask getSelectionList start." );
	
	        // BIRT evaluates the selection list for parameterName here; control type 5 then takes
	        // the filtered, paged path, and every other type takes the count-limited path.
	        Collection selectionList = task.getSelectionList( parameterName );
	
	        JremUtil.logTimeOfTask( "Engine Task GetParameterDefinitionTask getSelectionList end." );
	
	        // Filter the picklist
	        if( controlType == 5 )
	        	paramPickList = getFilteredJREMSelectionList( selectionList );
	        else
	        	paramPickList = getJREMSelectionListByLimit( selectionList );
		}
		else
		{
			// For cascading parameters, we need to call getSelectionList with correct value.
			// So here, we handle them seperately.
	        paramPickList = BirtUtil.getSelectionListForCascadingParam( task, 
	        		groupName, precedingValues, precedingParamAndDatatypeMap, locale, paramDataType,
	                controlType, defaultStringValue, false );
		}
    }

	private ArrayList getJREMSelectionListByLimit( Collection<IParameterSelectionChoice> selectionList )
	{
		// A multi-value parameter never receives the blank entry, whatever appendBlank holds.
		boolean isMultiValue = isMultiValue( (IParameterDefn) param );
		ArrayList pickList = BirtUtil.convertBIRTSelectionList2JREM( selectionList, locale, paramDataType,
        		controlType, defaultStringValue, isMultiValue ? false : appendBlank );

        // Keep only the first countLimit entries when a positive limit is set.
        if ( countLimit != null && countLimit > 0 )
        {
            // Example: countLimit 3 with five converted entries keeps the first three; a null or
            // non-positive limit returns the full list instead.
            ArrayList limitedPickList = new ArrayList( );

            long i = 0;
            for ( Object item : pickList )
            {
                if ( i < countLimit )
                {
                   limitedPickList.add( item );
                }
                i++;
            }

            return limitedPickList;
        }
        return pickList;		
	}
	
	
    /**
     * Keeps entries whose display name, or whose value when the name is null, starts with the
     * filter ignoring case, skips entries with a null value, and pages the matches through
     * addToSelectionList. Returns null when selectionList is null.
     */
    private ArrayList<NameValuePair> getFilteredJREMSelectionList( Collection<IParameterSelectionChoice> selectionList )
    {
        // When countLimit is null it is set to fetchSize, and that assignment remains on the field
        // for any later reads.
        ArrayList<NameValuePair> paramPickList = null;
        // if count limit is not set by user, use that by fetch size.
        if( countLimit == null )
            countLimit = fetchSize;
        
        if (selectionList != null)
        {
            paramPickList = new ArrayList<NameValuePair>( );
            
            // Page counters start over on each call, so totalCount describes only this evaluation.
            fetchCount = 0;
            totalCount = 0;

            boolean needFilter = false;
            if (filter != null && filter.length() > 0)
            	needFilter = true;
            if (needFilter)
            {
            	// The filter is lowered once with the request locale; a prefix match means "ab"
            	// matches "Abc" but not "Cab".
            	filter = filter.toLowerCase(locale);
            }
            for( IParameterSelectionChoice choice : selectionList )
            {
                // The scan stops early only when both limits are non-negative, the page is full
                // and countLimit matches have been counted. Example: fetchSize 10 and countLimit
                // 50 keep scanning after the page fills until 50 matches are counted. A negative
                // limit scans the whole list.
                if( countLimit >= 0 && fetchSize >= 0 )
                {
                	// Get enough value for the page.
                    if( fetchCount >= fetchSize && totalCount >= countLimit )
                        break;
                }
                
            	NameValuePair pair = BirtUtil.getNameValuePair( choice, locale, paramDataType );
            	// Null-valued entries are skipped before index or any counter moves.
            	if (pair.getValue() == null)
            		continue;
            	
            	if (!needFilter)
                {
            		addToSelectionList(paramPickList, pair);
                }
                else
                {
                	String lowerCaseString = null;
                	// The display name takes precedence; the raw value is compared only when there
                	// is no name.
                	if (pair.getName() != null)
                	{
	            		lowerCaseString = pair.getName().toLowerCase();
	            		// Check with display value
	            		if (lowerCaseString.startsWith(filter))
	            		{
	            			addToSelectionList(paramPickList, pair);
	            		}
                	}
                	else
                	{
                		lowerCaseString = pair.getValue().toLowerCase();
	            		// Check with the value itself
	            		if (lowerCaseString.startsWith(filter))
	            		{
	            			addToSelectionList(paramPickList, pair);
	            		}
                	}
                }
            }
        }
        return paramPickList;
    }

	/**
	 * Entries before startIndex only advance index. After that, up to fetchSize entries go into
	 * the list, and totalCount counts matches up to countLimit: unbounded when countLimit is
	 * negative, and none when it is zero. A negative fetchSize puts no bound on the page. Example:
	 * startIndex 2, fetchSize 2, countLimit 5 and seven matches: entries 0 and 1 are skipped,
	 * entries 2 and 3 are added, and entries 4 to 6 are only counted, which leaves totalCount at
	 * 5.
	 */
	private void addToSelectionList( ArrayList<NameValuePair> list, NameValuePair pair )
	{
		// Only add values from startIndex.
		if (index >= startIndex)
		{
			if (fetchCount >= fetchSize && fetchSize >= 0)
			{
				if (countLimit < 0 || (countLimit > 0 && totalCount < countLimit))
				{
					totalCount++;
				}
			}
			else
			{
				list.add( pair );
				fetchCount++;
				if (countLimit < 0 || (countLimit > 0 && totalCount < countLimit))
				{
					totalCount++;
				}
			}
		}
		// Advances for every matching entry, skipped or not, so startIndex is measured in matches.
		index++;
	}

	/**
	 * Each preceding value is matched by case-insensitive name against the flattened definitions
	 * (false excludes group entries). Its parser data type is stored under the request's spelling
	 * of the name; the first unknown name aborts the task with 17054, carrying that name.
	 */
	private void checkPrecedingValues( ) throws JREMException
    {
		// Check the cascading parameters and save their data type for later use.
        if ( precedingValues != null && precedingValues.size( ) > 0 )
        {
        	Collection paramDefs = task.getParameterDefns( false );
        	precedingParamAndDatatypeMap = new HashMap<String, Integer>();
        	
        	for( int i = 0; i < precedingValues.size( ); i++ )
            {
                boolean found = false;
                String name = ( (ReportParameterValue) precedingValues.get( i ) ).getName();
				for (Object object : paramDefs)
				{
					IParameterDefn param = (IParameterDefn)object;
					if (name.equalsIgnoreCase(param.getName()))
					{
						int dataType = ParameterValueUtil.convertBIRTDataTypeToParserDataType(param.getDataType());
						precedingParamAndDatatypeMap.put(name, dataType);
						found = true;
						break;
					}
				}
				if (!found)
				{
					throw new JREMException(17054, name, locale);
				}
            }
        }
    }

	/**
	 * True only for a scalar parameter whose design handle is a ScalarParameterHandle with param
	 * type "multi-value", compared ignoring case.
	 */
	private boolean isMultiValue(IParameterDefn birtParam)
	{
		if( !( birtParam instanceof IScalarParameterDefn ) )
			return false;
		
		ReportElementHandle handle = birtParam.getHandle( );
		if( handle instanceof ScalarParameterHandle )
		{
			ScalarParameterHandle sHandle = (ScalarParameterHandle) handle;
			// If it is multi-value, return true.
			if( sHandle.getParamType( ).equalsIgnoreCase( "multi-value" ) )
				return true;
		}
		
		return false;
	}
    
    /**
     * Sets controlType, paramDataType and defaultStringValue from param. Parameters that are
     * neither scalar nor dynamic filters keep the previous controlType.
     */
    private void getParameterDataTypeAndDefaultStringValue( ) throws JREMException
    {
        boolean isMultiValue = false;
    	IParameterDefn birtParam = (IParameterDefn) param;
        if( birtParam instanceof IScalarParameterDefn )
        {
            IScalarParameterDefn scalar = (IScalarParameterDefn) birtParam;
            controlType = BirtUtil.mapBIRTControlTypeToJREMType( scalar.getControlType( ), scalar.allowNewValues( ), true );
            
            // Whether this parameter is multi-value.
    		ReportElementHandle handle = birtParam.getHandle( );
    		if( handle instanceof ScalarParameterHandle )
    		{
    			ScalarParameterHandle sHandle = (ScalarParameterHandle) handle;
    			// If it is multi-value, set flag.
    			if( sHandle.getParamType( ).equalsIgnoreCase( "multi-value" ) )
    				isMultiValue = true;
    		}
        }
        // This is a dynamic filter parameter
        else 
        {
        	// Display types other than simple and advanced leave controlType unchanged.
        	if( birtParam instanceof IDynamicFilterParameterDefn )
            {
        		IDynamicFilterParameterDefn dfilter = (IDynamicFilterParameterDefn)birtParam;
        		int type = dfilter.getDisplayType( );
        		if( type == IDynamicFilterParameterDefn.DISPLAY_TYPE_SIMPLE )
        			controlType =  6;
        		else if( type == IDynamicFilterParameterDefn.DISPLAY_TYPE_ADVANCED )
        			controlType =  7;
            }
        }

        paramDataType = BirtUtil.MapBIRTDataTypeToJREMType( birtParam.getDataType( ) );
        // A null default leaves defaultStringValue null, which the later conversion steps then
        // receive.
        Object oDefaultValue = task.getDefaultValue( birtParam );
        defaultStringValue = null;
        if(oDefaultValue == null) {
        	return;
        }
        if (!isMultiValue)
        {
        	// The locale is looked up by a "language_country" key, for example "en_US".
        	defaultStringValue = ParameterValueUtil.getIParameterValueFromObject( oDefaultValue, paramDataType ).getValue(     
        			com.obvivio.common.util.LocaleManager.instance( )
        					.getLocale( locale.getLanguage( ) + "_" + locale.getCountry( )) );
        }
        else
        {
        	// A multi-value default that is not an Object[] is ignored, leaving defaultStringValue
        	// null.
        	if(!(oDefaultValue instanceof Object[])) {
        		return;
        	}
        	Object[] objects = (Object[]) oDefaultValue;
			if (objects != null)
			{
	            try
	            {
					// Conversion failures are logged as warnings and leave defaultStringValue
					// null, so the pick list is still produced.
					defaultStringValue = ParameterUtil.getStringValueFromObjectArray(objects, JremUtil.convertJREMDataTypeToParserDataType(paramDataType), 
	                        com.obvivio.common.util.LocaleManager.instance( )
	                        .getLocale( locale.getLanguage( ) + "_" + locale.getCountry( )) );
				}
	            catch (IOException e)
	            {
					logger.warning("get multiple default value error: " + e.getMessage());
				}
	            catch (ParseException e)
	            {
					logger.warning("get multiple default value error: " + e.getMessage());
				}
	            catch (ClassNotFoundException e)
	            {
					logger.warning("get multiple default value error: " + e.getMessage());
				}
	            catch (InstantiationException e)
	            {
					logger.warning("get multiple default value error: " + e.getMessage());
				}
	            catch (IllegalAccessException e)
	            {
					logger.warning("get multiple default value error: " + e.getMessage());
				}
	            catch (java.text.ParseException e)
	            {
					logger.warning("get multiple default value error: " + e.getMessage());
				}
			}
        }
    }

    /**
     * Searches top-level definitions and the members of each group, one level deep, for an exact
     * case-sensitive name match, and stops at the first match. It then enforces the cascading
     * requirements and hands user ACLs to the task when the selection list is dynamic.
     */
    private void checkParameter( ) throws JREMException, RepositoryFileException
    {
        Collection params = task.getParameterDefns( true );

        Iterator it = params.iterator( );
        while( it.hasNext( ) )
        {
            IParameterDefnBase p = (IParameterDefnBase) it.next( );
            if( p instanceof IParameterGroupDefn )// this is a group
            {
                ArrayList group = (ArrayList) ( (IParameterGroupDefn) p ).getContents( );
                // Counts the member's position in its group; any position above zero marks a
                // cascading member that has a parent.
                int i = 0;
                for( int j = 0; j < group.size( ); j++ )
                {
                    IParameterDefnBase child = (IParameterDefnBase) group.get( j );
                    if( child.getName( )
                            .equals( parameterName ) )
                    {
                        param = child;

                        if( p instanceof ICascadingParameterGroup )
                        {
                            isCascadingParam = true;

                            if( i > 0 )
                                hasParent = true;
                        }
                        break;
                    }
                    i++;
                }

                // The parameter was found inside this group, so the outer search ends.
                if( param != null )
                    break;
            }
            else
            {
                if( p.getName( )
                        .equals( parameterName ) )
                {
                    param = p;
                    break;
                }
            }
        }

        if( param == null )
        {
            // No definition carries parameterName.
            throw new JREMException( 17053, locale );
        }

        if( isCascadingParam )
        {
            // Cascading parameters need a group name, and non-first members also need the values
            // of the parameters before them.
            if( groupName == null || groupName.length( ) <= 0 )
                throw new JREMException( 17051, locale );

            if( hasParent )
            {
                if( precedingValues == null || precedingValues.size( ) <= 0 )
                    throw new JREMException( 17052, locale );
            }
        }

        // Verify user's permission to execute this input file.
        if (needUserACL ())
        {
            // ACLs not yet cached are taken from the input file after it passes the "RSE"
            // permission check, which can throw, and are stored in userACL. Without an input file
            // the ACLs remain whatever getUserACL returns, and null ACLs are not passed on.
            List<String> acls = this.getUserACL ();
            if (acls == null)
            {
                if (inputFile != null)
                {
                    inputFile.checkPermission ("RSE");
                    acls = inputFile.getUserACL ();
                    this.userACL = acls;
                }
                acls = this.getUserACL ();
            }
            
            if (acls != null)
                task.setUserACL(acls.toArray(new String[acls.size()]));
        }
    }
    
    /**
     * The design comes from the cache by input file, or otherwise from the session's transient
     * design, which can be null. The app context receives a resource identifier, the datamart
     * repository, the locale and any time zone before the task is used.
     */
    private void createEngineTask( ) throws FileNotFoundException, RepositoryException, JREMException, BirtException
    {
    	IRunnable r = null;
        if (inputFile != null)
        {
            // Load the design through the report design cache
            r = ReportDesignCacheManager.getInstance( ).getReportDesign( this, inputFile, true );
        }
        else
        {
        	r = getDesignFromCache();
        }
        task = engine.createGetParameterDefinitionTask( r );
        
        Map<String, Object> appContext = BirtUtil.prepareAppContext( this );
        Object identifier = null;
        
        // The resource identifier is built from the logical path, or else from the report name;
        // when neither exists the key is set explicitly to null.
        if( inputFile != null && inputFile.getLogicalPath( ) != null )
        {
            identifier = BirtUtil.createResourceIdentifier( this, inputFile.getLogicalPath( ) );
            appContext.put( "org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", identifier );
        }
        else if (r != null && r instanceof IReportRunnable && ((IReportRunnable)r).getReportName() != null)
        {
        	identifier = BirtUtil.createResourceIdentifier( this, ((IReportRunnable)r).getReportName() );
            appContext.put( "org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", identifier );
        }
        else
        {
            appContext.put( "org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", null );
        }
        // Put the JREM datamart repository into the app context.
        appContext.put( "com.obvivio.birt.report.engine.api.IDatamartRepository", new JREMDatamartRepository( this ) );
        task.setAppContext( appContext );
        task.setLocale( locale );
        
        //Set time zone.
        if (timeZone != null) {
            // The BIRT task takes an ICU time zone, so the zone is rebuilt from its ID.
            task.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));
        }

    }
     
    private IRunnable getDesignFromCache()
    {
    	IRunnable r = null;
    	// Without a session archive id no lookup is made and null is returned.
    	String sessionFileId = sessionInfo.getArchiveFileId();
    	if (sessionFileId != null)
    	{
    		// Try to get the run time design from cache.
    		r = ReportDesignCacheManager.getInstance( ).findTransientReportDesign( sessionFileId );
    	}
    	
    	return r;
    }

	/**
	 * These report-document accessors keep no state here: the getters return null and the setters
	 * ignore their argument.
	 */
	public String getReferencePath()
	{
		return null;
	}
	
	public IInputRepositoryFile getReportFile()
	{
		return null;
	}

	@Override
	public void setReferencePath(String path)
	{
		
	}
	
	public void setReportFile(IInputRepositoryFile file)
	{
		
	}

	/**
	 * Document references are tracked by jremContext so destroy can release them.
	 */
	public void addJREMDocument(IJREMReportDocument document)
	{
		jremContext.addJREMDocument(document);
	}	

    @Override
    public void removeJREMDocumentRef(IJREMReportDocument document)
	{
		jremContext.removeJREMDocumentRef(document);
	}
	
	@Override
	public void destroy( )
    {
		// Document references are released before the base class tears down the rest.
		jremContext.destroyDocRefs( );
        super.destroy( );
	}
    
    /**
     * @return true if the selection list needs the list of user ACLs
     */
    private boolean needUserACL()
    {
        // A null param, or one that is not an IParameterDefn, yields false.
        if (param instanceof IParameterDefn)
        {
            if (((IParameterDefn)param).getSelectionListType() == IParameterDefn.SELECTION_LIST_DYNAMIC) 
                return true;
        }
        return false;
        
    }

}
