package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRunTask;
import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.common.paramvalueparser.parsers.ParserManager;
import com.obvivio.common.paramvalueparser.parsers.TokenMgrError;
import com.obvivio.common.util.AcLocale;
import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.common.util.FileType;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.DataColumn;
import com.obvivio.reportapi.engine.FilterCondition;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.JREMContext;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.NameValuePair;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.engine.ResultSetMetaData;
import com.obvivio.reportapi.engine.SortCriteria;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpressionUtil;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.CubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.CubeSortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeFilterDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeSortDefinition;
import org.eclipse.birt.report.engine.api.EmitterInfo;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.emitter.config.IConfigurableOption;
import org.eclipse.birt.report.engine.emitter.config.IConfigurableOptionObserver;
import org.eclipse.birt.report.engine.emitter.config.IEmitterConfigurationManager;
import org.eclipse.birt.report.engine.emitter.config.IEmitterDescriptor;
import org.eclipse.birt.report.engine.emitter.config.IOptionValue;
import org.eclipse.datatools.connectivity.oda.util.ResourceIdentifiers;

/**
 * Static helpers that translate between JREM task objects and the BIRT engine API: resource
 * locators, parameter selection lists, metadata, sort and filter definitions, app context entries
 * and error checks. The class holds no state apart from the logger.
 */
public class BirtUtil
{
	static private Logger logger = Logger.getLogger(BirtUtil.class.getName());
	
	/**
	 * To get the referenceing BIRT runtime reporter engine.
	 * @param jrTask	The JREM task
	 * @return	The associated BIRT report engine
	 */
	public static IActuateReportEngine getBIRTEngine(ITask jrTask) throws JREMException
	{
		IActuateReportEngine engine = null;
		// The task's engine is cast to BIRTEngine, so a task backed by another IReportEngine fails
		// here with ClassCastException rather than with the 17024 JREMException below.
		BIRTEngine birtEngine = (BIRTEngine) jrTask.getReportEngine();
		engine = birtEngine.getReportEngine();
		
		if (engine == null)
		{
			logger.log(Level.WARNING,"Cannot get BIRT engine from JREM task.");
			throw new JREMException(17024, ITask.class.getName(), jrTask.getLocale());
		}
		return engine;
	}
	
	/**
	 * 	To create the ResourceIdentifiers Object for the given URI/URL 
	 * @param jrTask	The owner JREM task
	 * @param resourceURL	The new URL to create the Identifier for.
	 * @return ResourceIdentifiers	The ResourceIdentifiers 
	 */
	static public ResourceIdentifiers createResourceIdentifier(
											ITask jrTask, String resourceURL)
	{
		// Returns null for a null URL or one that cannot form a file URI. The design locator
		// always points at resourceURL; the application locator points at the app resource folder,
		// or reuses the design locator when that folder cannot be resolved.
		URI uri = null;
		ResourceIdentifiers ID = null;
		if (resourceURL == null)
			return null;
		try
		{
			// The multi-argument URI constructor rejects a relative path when a scheme is given,
			// so a leading slash is forced: reports/a.rptdesign becomes /reports/a.rptdesign. That
			// constructor also quotes illegal characters, so a space becomes %20.
			if(!resourceURL.startsWith("/"))
				resourceURL = "/" + resourceURL;
			uri = new URI( "file", null, resourceURL, null);	
		}
		catch (URISyntaxException e)
		{
			logger.log(Level.WARNING,
					"Can not createResourceIdentifier",e );
			return null;
		}
		
		// Create ResourceIdentifiers.
		ID = new ResourceIdentifiers();
		
		IVolumeManager volumeManager = ((BIRTEngine) jrTask
				.getReportEngine()).getVolumeManager();
		ISessionInfo sessionInfo = jrTask.getSessionInfo();
		// Create JREMURILocator.
		JREMURILocator uriLocator = new JREMURILocator(ID, uri, volumeManager, sessionInfo);
		
		try {
			// Get the app root path from appcontext
			String workingFolderPath = JremUtil.getWorkingFolder(sessionInfo);
			String aContextFolder = JremUtil.getAppPath(volumeManager, sessionInfo, workingFolderPath);
			
			// Now set the appResourcePath based on e/nt
			String appResourcePath = null;
			// Non-enterprise sessions always use the BIRT resource path; enterprise sessions
			// prefer the app context folder and only fall back to the volume resource folder when
			// that path is empty.
			if (!sessionInfo.isEnterprise())
			 	appResourcePath =volumeManager.getBIRTResourcePath(sessionInfo);
			else if (!(JremUtil.isEmptyPath(aContextFolder)))
				appResourcePath = aContextFolder;
			else  // Accept Volume Resources Folder as application resources no matter the app context
				appResourcePath = volumeManager.getVolumeReourcePath(sessionInfo);
			
				
			// The root is normalised to start and end with a slash and to use forward slashes, so
			// C:\res becomes /C:/res/.
			if(!(appResourcePath.startsWith("/")))
				appResourcePath = "/" + appResourcePath;
			if(!(appResourcePath.endsWith("/")))
				appResourcePath = appResourcePath + "/";
			String canonicalPath = appResourcePath.replace( '\\', '/' );
			URI uriAppRootPath = new URI( "file", null, canonicalPath, null);
			JREMURILocator JREMAppRootPathLocator = new JREMURILocator( ID, uriAppRootPath ,volumeManager,sessionInfo);
			ID.registerApplResourceURILocator( JREMAppRootPathLocator );
		}
		catch(Exception e)
		{	
			// Any failure while resolving the app folder, including a null path from the volume
			// manager, leaves the design locator serving as the application locator too.
			logger.log(Level.WARNING, "Can not create the App Resource URI locator", e);
			ID.registerApplResourceURILocator( uriLocator );
		}
		ID.registerDesignResourceURILocator(uriLocator );
		return ID;
	}
	
	/**
	 * To map the BIRT filter control type to JREM filter control type.
	 * @param birtType	BIRT control type
	 * @param multipleSelect	selection type is multiple-select or not.
	 * @param isCascadingRoot	is cascading root relationship
	 * @return  The mapped JREM control type
	 */
	static public int mapBIRTControlTypeToJREMType(int birtType,
													boolean multipleSelect ,
													boolean isCascadingRoot)
	{
		// Unknown BIRT control types are logged and mapped to 0, the same as a text box. List
		// boxes map to 4 when multi-select and to 3 otherwise.
		int jremType = 0;
		switch ( birtType )
		{
			case IScalarParameterDefn.TEXT_BOX: // Text input
				jremType = 0;
				break;
			case IScalarParameterDefn.LIST_BOX: // List box; support multi-select
				if (multipleSelect)
					jremType = 4;
				else
					jremType = 3;
				break;
			case IScalarParameterDefn.RADIO_BUTTON: // Radio button
				jremType = 1;
				break;
			case IScalarParameterDefn.CHECK_BOX: // Check box
				jremType = 2;
				break;
			case IScalarParameterDefn.AUTO_SUGGEST: // User can self-define the
					// control type
				jremType = 5;
				break;
			default: 
				logger.warning("Invalid control type: " + birtType);
		}

		return jremType;
	}
	
	/**
	 * The function converting BIRT's selection list to JREM's.
	 * @param BIRTSelectionsCollection	The BIRT collection of selectionlist option
	 * @param locale	The locale used in getting localized name and value
	 * @param dataType	The JREM data type
	 * @param controlType	The JREM control type.
	 * @param startValue	The BIRT default Value in String format.
	 * @param appendSelected	The flag to show what will happen with client sent list.
	 * @return ArrayList<NameValuePair>	The JREM converted collection
	 */
	static ArrayList<NameValuePair> convertBIRTSelectionList2JREM(
					Collection BIRTSelectionsCollection ,
					Locale locale ,
					int dataType ,
					int controlType ,
					String[] startValue,
					boolean appendSelected )
	{
		// Every BIRT choice becomes a pair, in order. For control types 3 and 1, start values that
		// match no choice are then prepended as pairs whose name equals the value. The leftover
		// list is only built inside the loop, so this step needs appendSelected to be true and the
		// collection to be non-null and non-empty. A null collection returns null.
		ArrayList<NameValuePair> nvpList	= null; 
		List<String>			 startValCol	= null;
		if (BIRTSelectionsCollection != null)
		{
			nvpList	= new ArrayList<NameValuePair>();
			for (Object item : BIRTSelectionsCollection)
			{
				NameValuePair nvp = getNameValuePair(item, locale, dataType);
				nvpList.add(nvp);
				//2. Try to found the start index of the default value.
				if (startValue != null)
				{
					if (startValCol == null && appendSelected) 
					{
						startValCol	= new LinkedList<String>();
						for (String val : startValue)
						{
							startValCol.add(val);
						}
					}
					if (startValCol != null)
					{
						//Search the NameValue lists.
						int idx = startValCol.indexOf(nvp.getValue());
						if (idx >=0)
						{
							startValCol.remove(idx);
						}						
					}
				}
			}
		}
		//3. Now try to add the left value from the defaultValue with Name==Value.
		if (controlType == 3 || controlType == 1) 
		{
			if (startValCol != null) 
			{
				// Each leftover is inserted at index 0, so leftovers end up in reverse order ahead
				// of the choices: choices A,B with start values B,C,D give D,C,A,B.
				for (String val : startValCol)
				{
					// For type 1 a null or empty start value is dropped; for type 3 it is kept as
					// an empty name and value.
					if (controlType == 1 &&  (val == null || val.length() <= 0))
					{continue;}
					else
					{
						//Add to JREM NameValuePaire list
						NameValuePair nvp = new NameValuePair(); 
						nvp.setValue((val == null)?"":val);
						nvp.setName ((val == null)?"":val);
						if (nvpList == null)
						{	
							nvpList = new ArrayList<NameValuePair>();
						}
						nvpList.add(0,nvp);
					}
				}
			}
		}
		return nvpList;
	}

	/**
	 * The function converting BIRT's selection list to JREM's.
	 * @param BIRTSelectionsCollection	The BIRT collection of selectionlist option
	 * @param locale	The locale used in getting localized name and value
	 * @param dataType	The JREM data type
	 * @param controlType	The JREM control type.
	 * @param startValue	The BIRT default Value in String format. 
	 * @param appendSelected	The flag to show what will happen with client sent list.
	 * @return ArrayList<NameValuePair>	The JREM converted collection
	 */
	static ArrayList<NameValuePair> convertBIRTSelectionList2JREM(
					Collection BIRTSelectionsCollection ,
					Locale locale ,
					int dataType ,
					int controlType ,
					String startValue,
					boolean appendSelected )
	{
		// A single start value is wrapped as a one-element array; null stays null, so no leftover
		// values are added.
		return convertBIRTSelectionList2JREM(BIRTSelectionsCollection, locale, dataType, 
											controlType, 
											(startValue==null)?null:(new String[]{startValue}),
											appendSelected);
	}
	
	/**
	 * To get a JREM pair out of the BIRT NameValuePair
	 * @param selection		The selection data object, could contains "BIRT selection list " or "STANDARD selection list"
	 * @param locale		The locale used in localization.
	 * @param dataType	The JREM data type
	 * @return JREM name value pair
	 */
	static NameValuePair getNameValuePair(Object selection, Locale locale, int dataType)
	{
		// Only IParameterSelectionChoice, whose label becomes the name, or IOptionValue, whose
		// name becomes the name, is accepted. Any other type throws UnsupportedOperationException,
		// and a null selection fails on getClass().
		Object oValue = null;
		String Origin = null;
		
		//1. Identify the origin String to parse.
		if (selection instanceof IParameterSelectionChoice)
		{                
			oValue = ((IParameterSelectionChoice) selection).getValue();
			Origin = ((IParameterSelectionChoice) selection).getLabel();
			
		}
		else if(selection instanceof IOptionValue)
		{ 
			oValue = ((IOptionValue) selection).getValue();
			Origin = ((IOptionValue) selection).getName();
		}
		else
		{	throw new UnsupportedOperationException(selection.getClass().getName());}
		//2. Parse the value to build the JREM value
		IParameterValue paramValue = ParameterValueUtil.getIParameterValueFromObject(oValue, dataType);

		AcLocale dataLocale = null;
		// The data locale is looked up by language and country, so Locale.FRANCE gives fr_FR; the
		// value text is formatted in that locale.
		String localeString = locale.getLanguage()+"_"+locale.getCountry(); // E.g. en_US, fr_FR
		dataLocale = LocaleManager.instance().getLocale(localeString);
		String strValue = paramValue.getValue(dataLocale);

		//3. Finalize the JREM name/Value pair.
		NameValuePair nvp = new NameValuePair();
		// A null or empty label leaves the pair's name unset rather than empty; a null value
		// likewise leaves the value unset.
		if (Origin !=null && Origin.length()>0)
		{nvp.setName (Origin);}
		if (strValue!=null)
		{nvp.setValue(strValue);}
		
		return nvp;
	}
	
	/**
	 * To create a selection list for the cascading parameter group.
	 * 
	 * @param gpdTask
	 *            The BIRT parameter definition task object.
	 * @param tableQueryName
	 *            The name of the target table, the "Name" of a JREM parameter.
	 * @param uValuesCollection
	 *            Used to skip list
	 * @param uNames
	 *            Used to skip list
	 * @param locale
	 *            Used to EvaluneQuery and Skip list fetching, etc.
	 * @return An ArrayList, in which each items represent a BIRT selectionchoice
	 */
	@SuppressWarnings("rawtypes")
	static ArrayList getSelectionListForCascadingParam(IGetParameterDefinitionTask gpdTask,                            
                         String tableQueryName,                            
                         ArrayList uValuesCollection,                            
                         HashMap uNames,                            
                         Locale locale,                            
                         int dataType,                            
                         int controlType,                            
                         String[] startValues,                            
                         boolean useStartValues)
			throws ParseException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, IOException, JREMException
	{
		// Fetches the BIRT choices for the cascading level, then converts them like any other
		// selection list, including the start-value merge.
		Collection selections =  getSelectionListForCascadingGroup(gpdTask,                            
																   tableQueryName,                            
																   uValuesCollection,                            
																   uNames,                            
																   locale);                
		return convertBIRTSelectionList2JREM(
				selections,
				locale,
				dataType,
				controlType,
				startValues,
				useStartValues);
	}

	
	/**
	 * To create a selection list for the cascading parameter group.
	 * 
	 * The Date value of dataValues should follow the ISO format:
	 * 		The format is "yyyy-MM-dd" for date, "hh:mm:ss" for time and
	 * 		"yyyy-MM-dd hh:mm:ss" for datetime
	 * 
	 * The date time value should follow the specified string "yyyy-MM-dd hh:mm:ss"
	 * 		The format of normal date is leading zero is necessary, so the
	 * 		correct date should be "2006-01-01", for time value, we also need keep
	 * 		leading zero, the correct time value should be "01:01:01"
	 * 
	 * @param gpdTask
	 *            The BIRT parameter definition task object.
	 * @param tableQueryName
	 *            The name of the target table, the "Name" of a JREM parameter.
	 * @param ucValuesCollection
	 *            Used to skip list
	 * @param uNames
	 *            Used to skip list
	 * @param locale
	 *            Used to EvaluneQuery and Skip list fetching, etc.
	 * @return An ArrayList, in which each items represent a BIRT selectionchoice
	 */
	@SuppressWarnings("rawtypes")
	static ArrayList getSelectionListForCascadingParam(IGetParameterDefinitionTask gpdTask,                            
                         String tableQueryName,                            
                         ArrayList ucValuesCollection,                            
                         HashMap uNames,                            
                         Locale locale,                            
                         int dataType,                            
                         int controlType,                            
                         String startValue,                            
                         boolean useStartValue)
			throws ParseException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, IOException, JREMException
	{
		// Single start value overload: null maps to a null array.
		return getSelectionListForCascadingParam(   gpdTask,
											 tableQueryName,
											 ucValuesCollection,
											 uNames,
											 locale,
											 dataType,
											 controlType,
											 (startValue==null)? null :(new String[]{startValue}), 
											 useStartValue );
	}
	
	
	/**
	 * To get a Selection list from a start node defined by the fromValues.  
	 * 
	 * The Date value of dataValues should follow the ISO format:
	 * 		The format is "yyyy-MM-dd" for date, "hh:mm:ss" for time and
	 * 		"yyyy-MM-dd hh:mm:ss" for datetime
	 * 
	 * The date time value should follow the specified string "yyyy-MM-dd hh:mm:ss"
	 * 		The format of normal date is leading zero is necessary, so the
	 * 		correct date should be "2006-01-01", for time value, we also need keep
	 * 		leading zero, the correct time value should be "01:01:01"
	 * 
	 * @param gpdTask
	 *            The BIRT parameter definition task object.
	 * @param tableQueryName
	 *            The name of the target table, the "Name" of a JREM parameter.
	 * @param fromValues
	 *            The column value of its previous hierarchical node.
	 * @param locale
	 *            Used to EvaluneQuery and Skip list fetching, etc.
	 * @return An ArrayList, in which each items represent a BIRT selectionchoice
	 */
	@SuppressWarnings("rawtypes")
	static private Collection getSelectionListForCascadingGroup( IGetParameterDefinitionTask gpdTask,                            
                         String tableQueryName,                            
                         ArrayList fromValues,                            
                         HashMap uNames,                            
                         Locale locale) throws ClassNotFoundException, InstantiationException,  
                         IllegalAccessException, IOException, JREMException
	{
		// Evaluate the query to be processed
		gpdTask.setLocale( locale);
		// The locale is set on the task before the query is evaluated, so the evaluation and the
		// choices it returns use the caller's locale.
		gpdTask.evaluateQuery( tableQueryName );
		int fromValuesCount = 0;
		if (fromValues != null)
			fromValuesCount = fromValues.size();
	
		Object[] fromValuesArray = null;
		if ( fromValuesCount > 0 )
		{
			fromValuesArray = new Object[fromValuesCount];
			for ( int i = 0; i < fromValuesCount; i++ )
			{
				// Slots are filled only when uNames is non-empty; otherwise the array keeps its
				// length with every entry null. uNames maps a parameter name to its JREM data type
				// as an Integer, and a name missing from it fails on unboxing.
				if (uNames != null && uNames.size() > 0)
				{
				    ReportParameterValue fromVal = 	(ReportParameterValue)(fromValues.get(i)); 
					String fromName = fromVal.getName(); 
					String fromValueStr = fromVal.getValue();
					// An explicit null flag overrides whatever value string was sent.
					if (fromVal.getIsValueNull()!=null && fromVal.getIsValueNull())
					{fromValueStr = null;} 
					int iType = (Integer)(uNames.get(fromName));
					
					if ((fromValueStr!=null)&&(fromValueStr.length() > 0))
					{
						AcLocale dataLocale = null;
						String localeString;
						localeString = locale.getLanguage()+"_"+locale.getCountry(); // E.g. en_US, fr_FR
						dataLocale = LocaleManager.instance().getLocale(localeString);
						
						IParameterValue paramValue = null;
						try
						{
							// The text is parsed with the JREM data type and the caller's locale;
							// all three parse failures surface as JREMException 17043 naming the
							// parameter and value.
							paramValue = ParserManager.instance().getValue(fromValueStr, iType, false, dataLocale);
						}
						catch (ParseException ex)
						{
							logger.severe("Parameter is not in correct format Name:" + fromName + " Value:" + fromValueStr);
							throw new JREMException(17043,ex.getLocalizedMessage(),ex,locale);
						}
						catch (TokenMgrError tme)
						{				
							logger.severe(tme.getLocalizedMessage());
							logger.severe("Parameter is not in correct format Name:" + fromName + " Value:" + fromValueStr);
							throw new JREMException(17043,fromName,fromValueStr,locale);
						}
						catch (java.text.ParseException pe)
						{				
							logger.severe(pe.getLocalizedMessage());
							logger.severe("DateTime/Date/Time Parameter is not in correct format Name:" + fromName + " Value:" + fromValueStr);
							throw new JREMException(17043,fromName,fromValueStr,locale);
						}
					
						fromValuesArray[i] = paramValue.getValueAsObject();
					}
					else //value is null or empty
					{
						// Only type 0 keeps the empty value
						if (iType != 0)
						{fromValueStr = null;}
					
						// Type 0 is what string and any parameters map to in
						// MapBIRTDataTypeToJREMType, so an empty string reaches BIRT only for
						// those.
						fromValuesArray[i] =fromValueStr;		    	
					}
				}
			}
		}
		else
		{
			fromValuesArray = new Object[0]; // Need at least empty array of object.
		}
		
		JremUtil.logTimeOfTask("Engine Task GetParameterDefinitionTask getSelectionListForCascadingGroup start.");
		Collection selectionChoiceList = gpdTask.getSelectionListForCascadingGroup(tableQueryName, fromValuesArray);
		JremUtil.logTimeOfTask("Engine Task GetParameterDefinitionTask getSelectionListForCascadingGroup end.");
		return selectionChoiceList;
	}
	
	/**
	 * Transforms the BIRT meta data to JREM meta data.
	 * @param listOfBIRTMetaData The stantered input object to construct JREM's metadata.
	 * @param locale
	 * @return
	 * @throws JREMExceprion
	 */
	static ResultSetMetaData[] convertBIRTMetaDataToJREMMetaData(List listOfBIRTMetaData,
			Locale locale) throws JREMException
	{
		// One ResultSetMetaData per BIRT result set item, in the same order. A null list throws
		// NullPointerException; an item without result metadata gets null columns.
		ResultSetMetaData[] metaData = new ResultSetMetaData[listOfBIRTMetaData.size( )];

		for ( int i = 0,   len = metaData.length; i < len; i++ )
		{
			metaData[i] = new ResultSetMetaData( );

			// set query name
			IResultSetItem item = (IResultSetItem) listOfBIRTMetaData.get( i );
			metaData[i].setQueryName( item.getResultSetName( ) );

			// set schema information, convert to JREM DataColumn
			DataColumn[] columns = convertBIRTColumnToJREMColumnSchema( item.getResultMetaData( ), locale );

			metaData[i].setArraryOfDataColumn( columns );
		}

		return metaData;
	}
	
	/**
	 * Converts the BIRT column to JREM DataColumn
	 * @param columnSchema
	 * @param locale
	 * @return
	 * @throws JREMException
	 */
	static DataColumn[] convertBIRTColumnToJREMColumnSchema(IResultMetaData columnSchema,
															Locale locale)  throws JREMException
	{
		if (columnSchema == null)
		{
			return null;
		}
		// Both alias and label take the BIRT column label, and every column starts visible. A
		// BirtException from any column aborts the whole conversion as JREMException 17010.
		DataColumn[] columns = new DataColumn[columnSchema.getColumnCount()];
		for(int i = 0; i < columnSchema.getColumnCount(); i++)
		{
			columns[i] = new DataColumn();
			try
			{
				columns[i].setName(columnSchema.getColumnName( i ));
				columns[i].setAlias(columnSchema.getColumnLabel( i ));
				columns[i].setDataType(columnSchema.getColumnType( i ));
				columns[i].setTypeName(columnSchema.getColumnTypeName( i ));
				columns[i].setLabel( columnSchema.getColumnLabel( i ) );
				columns[i].setVisibility( true );
				columns[i].setAllowExport( columnSchema.getAllowExport( i ) );
			}
			catch(BirtException ex)
			{
				String msg = ex.getLocalizedMessage();
				logger.log( Level.WARNING,"convertBIRTColumnToJREMColumnSchema BirtException.",ex);
				throw new JREMException(17010, msg, locale);
			}
		}
		return columns;
	}
	
	/**
	 * Quotes a field CSV-style. With ',' as separator, a,b becomes "a,b" and say "hi" becomes "say
	 * ""hi""". A leading or trailing space, a quote or a newline also forces wrapping. Null stays
	 * null.
	 */
	static String csvConvertor( String rawString, char fieldSeparator )
			throws RemoteException
	{
		if ( rawString == null )
			return null;

		// Doubling happens before wrapping so the outer quotes added below are not doubled
		// themselves.
		String newString = rawString.replaceAll( "\"", "\"\"" );
		boolean include = newString.indexOf( fieldSeparator ) != -1
				|| newString.indexOf( '\"' ) != -1
				|| newString.indexOf( '\n' ) != -1 || newString.startsWith( " " )
				|| newString.endsWith( " " );

		if ( include )
			return "\"" + newString + "\"";

		return newString;

	}
	
	/**
	 * Prepare app context to run report
	 * 
	 * @param jrTask	
	 * 			The JREM task
	 * @return appContext
	 * 			The appContext hash map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> prepareAppContext(ITask jrTask)
	{
		// Builds the map BIRT receives as app context. Numeric settings are added only when
		// configured and are parsed with new Integer, so a non-numeric value throws
		// NumberFormatException out of this method.
		ReportEngineConfig config = jrTask.getReportEngine().getReportEngineConfig();
		HashMap appContext = new HashMap();
		if (jrTask.getUserName() != null)
			appContext.put("ServerUserName", jrTask.getUserName());
		if (jrTask.getVolumeName() != null)
			appContext.put("VolumeName", jrTask.getVolumeName());
		if (jrTask.getAuthID() != null)
			appContext.put("AuthID", jrTask.getAuthID());
		if (jrTask.getSOAPDispatcherURL() != null)
			appContext.put("ServerURL", jrTask.getSOAPDispatcherURL());
		if(jrTask.getSessionInfo() != null && jrTask.getSessionInfo().getRunAsUser() != null
				&& jrTask.getSessionInfo().getRunAsUser().length() > 0)
		{
			appContext.put("RunAsUser", jrTask.getSessionInfo().getRunAsUser());
		}
		// ByteBuffer size for BIRT Data in CachedTable
		String p = config.getProperty("MaxBIRTDataResultsetBufferSize");
		if ( p != null ) // if not set, use BIRT's default
		{
			appContext.put( "org.eclipse.birt.data.query.ResultBufferSize", new Integer(p) );
		}
		// The system property takes precedence over the engine configuration
		Integer maxLinkedDataModelDataModeSize = Integer.getInteger("MaxLinkedDataModelMemorySize");
		p = config.getProperty("MaxLinkedDataModelMemorySize");
		// Integer.getInteger returns null when the system property is missing or not a valid
		// integer, so a bad system value falls back to the configured one.
		if ( maxLinkedDataModelDataModeSize != null )
		{
			appContext.put( "com.obvivio.birt.data.linkeddatamodel.LinkedDataModelDataModeSize", maxLinkedDataModelDataModeSize);
		}
		else if ( p != null ) // if not set, use BIRT's default
		{
			appContext.put( "com.obvivio.birt.data.linkeddatamodel.LinkedDataModelDataModeSize", new Integer(p) );
		}
		p = config.getProperty("LinkedDataModelCacheSize");
		if ( p != null )
		{
			appContext.put( "com.obvivio.birt.data.linkeddatamodel.LinkedDataModelCacheSize", new Integer(p) );			
		}
		
		// The locale is always set, the time zone only when the task has an ID.
		// TimeZone.getTimeZone returns GMT for an unknown ID rather than failing.
		appContext.put("AppRuntimeLocale", jrTask.getLocale() );
		String timeZoneID = jrTask.getTimeZoneID();
		if (timeZoneID != null)
			appContext.put( "AppRuntimeTimeZone", TimeZone.getTimeZone( timeZoneID ));
		/** Check if the BIRTChartMaxRows are set.*/
		String sBIRTChartMaxRows = config.getProperty("BIRTChartMaxRows");
		if ( sBIRTChartMaxRows != null ) // if not set, use BIRT's default
			appContext.put( "EXTENDED_ITEM_MAX_ROW", new Integer(sBIRTChartMaxRows) );
		
		/** Check if the SBIRTChartMaxVariableSize are set.*/
		String sBIRTChartMaxVariableSize = config.getProperty("BIRTChartMaxVariableSize");
		if ( sBIRTChartMaxVariableSize != null ) // if not set, use BIRT's default
			appContext.put( "EXTENDED_ITEM_MAX_VARIABLE_SIZE", new Integer(sBIRTChartMaxVariableSize) );
		
		/** Check if BIRTChartConvertToImageTimeOut is set.	 */
		String sBIRTChartConvertToImageTimeOut = config.getProperty("BIRTChartConvertToImageTimeOut");
		if ( sBIRTChartConvertToImageTimeOut != null ) // if not set, use BIRT's default
			appContext.put( "BIRT_CHART_CONVERT_TO_IMAGE_TIME_OUT", new Integer(sBIRTChartConvertToImageTimeOut) );
		
		appContext.put("OdaConsumerId", "com.obvivio.data.oda.birt.propertyProvider");
		// Pass down ConnConfigFile if it is set
		HashMap connPropertyContext = new HashMap();
		
		// Connection properties go in a nested map stored under OdaConnPropertyContext, not
		// directly in the app context.
		if(jrTask.getAuthID() != null)
		{
			connPropertyContext.put("ServerAuthId", jrTask.getAuthID());
		}
		if(jrTask.getServerURI() != null)
		{
			connPropertyContext.put("ServerUri", jrTask.getServerURI());
		}
		if(jrTask.getVolumeName() != null)
		{
			connPropertyContext.put("Volume", jrTask.getVolumeName() );
		}
		String sConnConfigFile = config.getProperty("ConnConfigFile");
		if (sConnConfigFile != null)
		{
			connPropertyContext.put("ConnConfigFile",
					sConnConfigFile);
		}
		String isWorkgroupProductMode = config.getProperty("WORKGROUP_PRODUCT_MODE");
		if (isWorkgroupProductMode != null){
			connPropertyContext.put("com.obvivio.jrem.WORKGROUP_PRODUCT_MODE", isWorkgroupProductMode); 
		}
		appContext.put("OdaConnPropertyContext", connPropertyContext);
		if (logger.isLoggable(Level.FINEST ))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("App context information: \r\n");
			sb.append("ServerUserName : ").append(jrTask.getUserName()).append("\r\n");
			sb.append("OdaConsumerId").append(" : ").
				append("com.obvivio.data.oda.birt.propertyProvider").append("\r\n");
			// The authentication id is a credential, only its presence is logged
			sb.append("ServerAuthId").append(" : ").
				append(jrTask.getAuthID() != null ? "********" : null).append("\r\n");
			sb.append("ServerUri").
				append(" : ").append(jrTask.getServerURI()).append("\r\n");
			sb.append("Volume").
				append(" : ").append(jrTask.getVolumeName()).append("\r\n");
			sb.append("ConnConfigFile").
				append(" : ").append(sConnConfigFile);
			logger.finest(sb.toString());
		}
		
		Object reqObj = jrTask.getHttpServletRequest();
		if(reqObj != null)
		{
			// The raw request is stored first; pushAppContext may then add one more entry from the
			// request or its session, and it returns the same map instance because the map is
			// non-null.
			appContext.put("BIRT_VIEWER_HTTPSERVET_REQUEST",reqObj);
			appContext = (HashMap)pushAppContext( appContext, (HttpServletRequest)reqObj );
		}
		// Pass the BIRT resource path on to the viewer
		IReportEngine iReportEngine = jrTask.getReportEngine();
		if(iReportEngine instanceof BIRTEngine)
		{
			BIRTEngine birtEngine = (BIRTEngine)iReportEngine;
			// Only a BIRTEngine gets a viewer resource path.
			String orchPath = birtEngine.getVolumeManager().getBIRTResourcePath(jrTask.getSessionInfo());
			appContext.put( "birt.viewer.resource.path", orchPath);
		}
		
		// Set the implicit variable JREMTask
		appContext.put("JREMTask", jrTask);
		appContext.put("JREMSessionInfo", jrTask.getSessionInfo());
		return appContext;
	}
	
	/**
	 * Puts the application context entry set on the request, or else on its
	 * session, into the given map.
	 * @param appContext
	 * @param request
	 * @return
	 */
	static public Map pushAppContext(HashMap<String, Object> appContext , HttpServletRequest request)
	{
		// A request attribute AppContextKey wins. The session is consulted only when the request
		// has none, and getSession(false) never creates a session. At most one entry is added, and
		// its value may be null.
		if (appContext == null)
		{
			appContext = new HashMap<String, Object>();
		}
		HttpSession session = null;
		String attribueName;
		String birtNewApplicationGlobalVariable = 
					(String)request.getAttribute("AppContextKey");
		if( birtNewApplicationGlobalVariable != null)
		{
			appContext.put( birtNewApplicationGlobalVariable, 
						request.getAttribute("AppContextValue"));
		}
		else //Attept to get the BIRT application context from request's session scope.
		{
			session = request.getSession(false);
			if ( session != null )
			{
				attribueName = (String)session.getAttribute("AppContextKey");
				if(attribueName != null)
				{
					appContext.put(attribueName , session.getAttribute("AppContextValue"));
				}
			}

		}
		return appContext;
	}
	
	/**
	 * Log all BIRT errors that occured
	 * @param errors
	 */
	static public void logBirtEngineError(List errors)
	{
		if (errors == null || errors.size() == 0) return;
		for ( Iterator it = errors.iterator( ); it.hasNext( ); )
		{
			// Every element must be an Exception; anything else throws ClassCastException.
			Exception e = (Exception) it.next( );
			String stackTrace = ExceptionUtil.getStackTrace(e);
			logger.severe(e.getLocalizedMessage() +" "+ e.getCause() + " " +stackTrace );
		}
	}
	
	/**
	 * Check BIRT errors that occurred from engine task
	 * @param task, iTask, errorMsgKey, message key
	 * @exception JREMException
	 * @return 
	 */
	static public void checkTaskError(IEngineTask task, ITask iTask, int errorMsgKey) throws JREMException
	{
		// With no error context, non-fatal errors always throw.
		checkTaskError(task, iTask, errorMsgKey, null);
	}
	
	/**
	 * Check BIRT errors that occurred from engine task
	 * @param task, iTask, errorMsgKey, message key
	 *           , errorContext, errorContext stores the non-fatal error list
	 * @exception JREMException
	 * @return 
	 */
	static public void checkTaskError(IEngineTask task, ITask iTask, int errorMsgKey , Map errorContext) throws JREMException
	{
		// Dashboard run tasks only have their errors logged and never throw here. For other tasks,
		// when a context map is given and the JREM task ignores non-fatal errors, the whole list
		// is stored under NonFatalErrorList and the method returns early, skipping the status and
		// cancel checks. Otherwise only the first error is wrapped as 17070, recorded on the JREM
		// task and thrown.
		List errors = null;
		if(task != null)
		{
			errors = task.getErrors( );
		}
		if ( errors != null && errors.size( ) > 0 )
		{
			logBirtEngineError(errors);
			if(!(task instanceof IDashboardRunTask))
			{
				if(errorContext != null && iTask.isIgnoreNonFatalError())
				{
					errorContext.put("NonFatalErrorList", errors);
					return;
				}
				Exception e = (Exception) errors.get(0);
				if (e != null)
				{
					JREMException ex = new JREMException(17070, e.getLocalizedMessage(), e, iTask.getLocale());
					iTask.setError(ex);
					throw ex;
				}
			}
		}

		// Reached when there were no errors or the first one was null; a failed status still
		// throws with the caller's message key.
		if ( task.getStatus( ) == IEngineTask.STATUS_FAILED 
				&& !(task instanceof IDashboardRunTask))
		{
			throw new JREMException( errorMsgKey,  iTask.getLocale( ) );
		}
		// A cancelled JREM task whose BIRT task lacks the cancel flag is only logged.
		if ( iTask.getState() == ITask.TASK_STATE_CANCELLED )
		{
			if(!task.getCancelFlag())
			{
				logger.warning("IRunTask is not in cancelled state.");
			}
		}
	}
	
	/**
	 * The function to map BIRT data type to JREM data type.
	 * @param birtDataType
	 * @return
	 * @throws JREMException
	 */
   static int MapBIRTDataTypeToJREMType(int birtDataType) throws JREMException
   {       
   		// Several BIRT types share a JREM type: any and string map to 0, float and decimal to 4.
   		// Unknown types are logged and treated as 0.
   		int jremDataType = 0;
   		switch( birtDataType )
   		{
   			case IParameterDefn.TYPE_ANY:
   				jremDataType = 0; 
   				break;
   			case IParameterDefn.TYPE_STRING:
   				jremDataType = 0; 
   				break;
   			case IParameterDefn.TYPE_FLOAT:
   				jremDataType = 4; 
   				break;
   			case IParameterDefn.TYPE_DECIMAL:
   				jremDataType = 4; 
   				break;
   			case IParameterDefn.TYPE_DATE_TIME:
   				jremDataType = 3; 
   				break;
   			case IParameterDefn.TYPE_BOOLEAN:
   				jremDataType = 1; 
   				break;
   			case IParameterDefn.TYPE_INTEGER:
   				jremDataType = 5; 
   				break;
   			case IParameterDefn.TYPE_DATE:
   				jremDataType = 8; 
   				break;
   			case IParameterDefn.TYPE_TIME:
   				jremDataType = 9; 
   				break;
   			default:
   				logger.warning("Invalid data type: " + birtDataType);
   		}
   		return jremDataType;
   }

 
	/**
	 * To transform the UI based output Format to birt engine based output format.
	 * @param outputFormat
	 * 			Target Out put format
	 * @return formatedOutputFormat
	 * 			Output format fitted into BIRT engine.
	 */
	public static String convertToEngineOutputFormatName(String outputFormat)
	{
		// Null or empty formats count as the viewer format and become HTML; PS in any case becomes
		// PostScript; any other value passes through unchanged.
		if (isHTMLFormat(outputFormat))
			return "HTML";
		else if(outputFormat.equalsIgnoreCase("PS"))
			return "PostScript";
		return outputFormat;
	}
	
	/**
	 * Returns if the outputFormat is of HTML family type.
	 * @param outputFormat
	 * 			The job output format.
	 * @return
	 * 			Boolean flag.
	 */
	public static boolean isHTMLFormat(String outputFormat)
	{
		// The viewer check comes first, so a null format returns before equalsIgnoreCase is called
		// on it.
		if ( isViewerFormat( outputFormat ) )
			return true;
		else if(outputFormat.equalsIgnoreCase("HTML"))
			return true;
		return false;
	}

	/**
	 * Returns if the outputFormat is Viewer Format
	 */	
	public static boolean isViewerFormat(String outputFormat)
	{
		if ( outputFormat == null || outputFormat.length( ) <= 0 )
			return true;
		return false;
	}

	/**
	 * Get EmitterOptions from BIRT engine by specify emitterID
	 * @param emitterInfo specify EmitterInfo
	 * @return Emitter relation options
	 */
	public static IConfigurableOption[] getEmitterOptionsFromBirtEngine(
			EmitterInfo emitterInfo,
			IEmitterConfigurationManager emitterConfigurationManager, Locale locale )
	{
		// Returns null when there is no configuration manager, no descriptor for the emitter ID,
		// or no option observer. The locale is set on the descriptor before the observer is
		// created.
		if(emitterConfigurationManager == null){
			return null;
		}
		IConfigurableOption[] configurableOptions = null;
		IEmitterDescriptor emitterDescriptor = emitterConfigurationManager.getEmitterDescriptor(emitterInfo.getID());
		if(emitterDescriptor != null){
			emitterDescriptor.setLocale( locale );
			IConfigurableOptionObserver configurableOptionObserver = emitterDescriptor.createOptionObserver();
			if(configurableOptionObserver != null){
				configurableOptions = configurableOptionObserver.getOptions();
			}
		}
		return configurableOptions;		
	}
	
	/**
	 * Compare two parameter list
	 * @param oldList EmitterOption output options
	 * @param newList input options
	 * @return false if any of newList is not in oldList, true if all newList are in oldList
	 */
	public static boolean compareList(List<String> oldList, List<String> newList)
	{
		Set<String> set = null;
		
		// This checks membership only: order and duplicates are ignored, and an empty newList
		// always yields true. A null list throws NullPointerException.
		set = new HashSet<String>(oldList);
		
		for ( int i = 0; i < newList.size( ); i++ )
		{
			if ( !set.contains( newList.get( i ) ) )
				return false;
		}
		
		return true;		
	}
	
	/**
	 * The function return true if it is a pdf Page Overflow option.
	 * @param emitterID
	 * @param updateOption
	 * @return
	 */
	static public boolean isPDFPageOverFlow(String emitterID , String updateOption )
	{
		// Emitter IDs must match exactly, while the option name is compared ignoring case. A null
		// emitterID throws NullPointerException.
		if ( (emitterID.equals( "org.eclipse.birt.report.engine.emitter.pdf" ))
				|| (emitterID.equals( "org.eclipse.birt.report.engine.emitter.ppt" ))
				|| (emitterID.equals( "org.eclipse.birt.report.engine.emitter.pptx" ))
				|| (emitterID.equals( "org.eclipse.birt.report.engine.emitter.postscript" )) )
		{
			if(updateOption.equalsIgnoreCase("pdfRenderOption.pageOverflow"))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the option is a printing option of the postscript emitter.
	 * @param emitterId
	 * @param updateOption
	 * @return
	 */
	static public boolean isPostscriptPrintingOption(String emitterId, String updateOption)
	{
		// Only the postscript emitter has these printing options; names are compared ignoring
		// case.
		if (emitterId.equals("org.eclipse.birt.report.engine.emitter.postscript"))
		{
			if(updateOption.equalsIgnoreCase("OptionPagerSize")
					|| updateOption.equalsIgnoreCase("OptionPageTray")
					|| updateOption.equalsIgnoreCase("OptionDuplex")
					|| updateOption.equalsIgnoreCase("OptionCopies")
					|| updateOption.equalsIgnoreCase("OptionCollate")
					|| updateOption.equalsIgnoreCase("OptionResolution")
					|| updateOption.equalsIgnoreCase("OptionScale")
					|| updateOption.equalsIgnoreCase("OptionColor")
					|| updateOption.equalsIgnoreCase("OptionAutoPaperSizeSelection")
					|| updateOption.equalsIgnoreCase("OptionFitToPaper"))
				return true;
		}
		return false;
	}
	
	/**
	 * Is input report PLS report or not
	 * @param reportFile
	 * @param engine
	 * @return
	 */
	public static boolean isPLSReport(IInputRepositoryFile reportFile, IReportEngine engine) throws JREMException
	{
		// Without transient ACL the answer depends on the file's permissions: "S" without "R"
		// gives true, and anything with "R", or neither, gives false. A repository error becomes
		// JREMException 17000 with no locale. With transient ACL the answer is true only when the
		// TransientDataSecurityID system property is set, whatever its value.
		if(!engine.allowTransientACL())
		{
	        try {
				if(reportFile.hasPermission("S") && !reportFile.hasPermission("R"))
				   return true;
				else if( reportFile.hasPermission("R")) 
					return false;
			} catch (RepositoryFileException e) {
				throw new JREMException(17000, e.getLocalizedMessage(), e, null);
			}
	        
	        return false;
		}
		//Can allow TransientSecurityID to read/write any files 
		else {
			String tid = System.getProperty("TransientDataSecurityID");
			if(tid != null){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * To convert the JREM SortCriteria to BIRT CubeSortDefinition
	 * 
	 * @param jrSortCriterias The JREM SortCriteria object.
	 * @param locale The required locale
	 * @return ICubeSortDefinition[] The converted Engine ICubeSortDefinition list 
	 */
	static public ICubeSortDefinition[] convertToEngineCubeSortDefinitionList(
											SortCriteria[] jrSortCriterias,
											Locale locale)
											throws JREMException
	{
		// The output keeps the input's length and order; a null criterion leaves a null slot at
		// the same index. Null or empty input returns null.
		CubeSortDefinition[] cubeDefs = null;
		if ( jrSortCriterias != null
				&& jrSortCriterias.length > 0)
		{
			cubeDefs = new CubeSortDefinition[jrSortCriterias.length];
			for (int i = 0; i < jrSortCriterias.length; i++ )
			{
				if (jrSortCriterias[i] == null)
					continue;
				cubeDefs[i] = new CubeSortDefinition();
				cubeDefs[i].setColumn( jrSortCriterias[i].getColumnName() );
				cubeDefs[i].setSortDirection( 
						SortDirection.convertToEngineSortDirection(
								jrSortCriterias[i].getSortDirection(), locale));
				
			}
		}
		return cubeDefs;
	}
	
	/**
	 * To convert the JREM SortCriteria to BIRT SortDefinition
	 * 
	 * @param jrSortCriterias The JREM SortCriteria object.
	 * @param locale The required locale
	 * @return ISortDefinition[] The converted Engine ISortDefinition list 
	 */
	static public ISortDefinition[] convertToEngineDatasetSortDefinitionList(
											SortCriteria[] jrSortCriterias,
											Locale locale)
											throws JREMException
	{
		// Same rules as the cube version: same length, null slots for null criteria, and null for
		// null or empty input.
		SortDefinition[] sortDefs = null;
		if ( jrSortCriterias != null
				&& jrSortCriterias.length > 0)
		{
			sortDefs = new SortDefinition[jrSortCriterias.length];
			for (int i = 0; i < jrSortCriterias.length; i++ )
			{
				if (jrSortCriterias[i] == null)
					continue;
				sortDefs[i] = new SortDefinition();
				sortDefs[i].setColumn( jrSortCriterias[i].getColumnName() );
				sortDefs[i].setSortDirection( 
						SortDirection.convertToEngineSortDirection(
								jrSortCriterias[i].getSortDirection(), locale));
				
			}
		}
		return sortDefs;
	}
	
	/**
	 * To convert the JREM FilterCondition list to ICubeFilterDefinition
	 * 
	 * @param jrFilterConditions The JREM FilterCondition list.
	 * @param locale The required locale
	 * @return ICubeFilterDefinition[] The converted Engine ICubeFilterDefinition list 
	 */
	static public ICubeFilterDefinition[] converToEngineCubeFilterDefinitionList(
										FilterCondition[] jrFilterConditions,
										Locale locale)
										throws JREMException
	{
		// A null condition leaves a null slot at the same index; null or empty input returns null.
		ICubeFilterDefinition[] cubeDefs = null;
		if ( jrFilterConditions != null
				&& jrFilterConditions.length > 0)
		{
			cubeDefs = new CubeFilterDefinition[jrFilterConditions.length];
			for (int i = 0; i < jrFilterConditions.length; i++ )
			{
				if (jrFilterConditions[i] == null)
					continue;
				cubeDefs[i] = convertToCubeEngineFilterDefinition(jrFilterConditions[i],locale);
			}
		}
		return cubeDefs;
	}

	private static CubeFilterDefinition convertToCubeEngineFilterDefinition(
										FilterCondition jrFilterCondition,
										Locale locale)
										throws JREMException
	{
		// An explicit expression takes precedence over the column name.
		if(jrFilterCondition.getExpression() != null){
			return converToEngineCubeFilrerDefinitionByExpression(jrFilterCondition,locale);
		}
		String columnName = jrFilterCondition.getColumnName();
		String expr = columnName;
		// Names that already start with BirtStr.toLower or BirtComp.like are used as the
		// expression as they stand; any other name is wrapped as a cube data reference, so Country
		// becomes data["Country"].
		if(!columnName.startsWith("BirtStr.toLower") && !columnName.startsWith("BirtComp.like"))
			expr = "data[\""+columnName+"\"]";
		int operator = ConditionalOperation.convertToEngineConditionalOperation(jrFilterCondition.getOperation(), locale);
		String operand1 = jrFilterCondition.getOperand1();
		String operand2 = jrFilterCondition.getOperand2();
		String[] operand3 = jrFilterCondition.getOperand3();
		
		ICubeFilterDefinition cubeDef = null; //The BIRT cube filter definition
		IScriptExpression expression = ScriptExpressionUtil.createJavaScriptExpression(expr);
		ConditionalExpression conditionExpr = null;
		String scriptId = jrFilterCondition.getScriptId();
		
		// IN and NOT_IN take a list of operands
		if(operator == IConditionalExpression.OP_IN || operator == IConditionalExpression.OP_NOT_IN)
		{
			List operater3List = new ArrayList();
			// An empty operand list is passed as null rather than as an empty list.
			if(operand3 == null || operand3.length == 0){
				operater3List = null;
			}else{
				// A scriptId of "constant", in any case, makes the operands constants; any other
				// value, including null, makes them JavaScript expressions.
				if("constant".equalsIgnoreCase(scriptId)){
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createConstantExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}else{
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createJavaScriptExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}
			}
			conditionExpr = new ConditionalExpression(expression,operator,operater3List);
		}
		else
		{
			IScriptExpression operator1Expr = null;
			IScriptExpression operator2Expr = null;

			if("constant".equalsIgnoreCase(scriptId)){
				operator1Expr = ScriptExpressionUtil.createConstantExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createConstantExpression(operand2);
			}else{
				operator1Expr = ScriptExpressionUtil.createJavaScriptExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createJavaScriptExpression(operand2);
			}
			
			// A null or blank operand is passed as null, so only operands with text reach BIRT.
			conditionExpr = new ConditionalExpression(expression,operator,
					(operand1==null||operand1.trim().length()==0)?null:operator1Expr,
					(operand2==null||operand2.trim().length()==0)?null:operator2Expr
					);
		}

		if(scriptId != null){
			conditionExpr.setScriptId(jrFilterCondition.getScriptId());
		}
		
		
		cubeDef = new CubeFilterDefinition(conditionExpr);
		return (CubeFilterDefinition) cubeDef;
	}

	/**
	 * Same conversion as the column-based one, but it starts from the condition's own expression,
	 * so no data[...] wrapping happens.
	 */
	private static CubeFilterDefinition converToEngineCubeFilrerDefinitionByExpression(
											FilterCondition jrFilterCondition,
											Locale locale)
											throws JREMException
	{
		ICubeFilterDefinition cubeFilter = null;
		String birtExpression = jrFilterCondition.getExpression();
		int operator = ConditionalOperation.convertToEngineConditionalOperation(jrFilterCondition.getOperation(), locale);
		String operand1 = jrFilterCondition.getOperand1();
		String operand2 = jrFilterCondition.getOperand2();
		String[] operand3 = jrFilterCondition.getOperand3();
		
		IScriptExpression expression = ScriptExpressionUtil.createJavaScriptExpression(birtExpression);
		ConditionalExpression conditionExpr = null;
		String scriptId = jrFilterCondition.getScriptId();
		
		// IN and NOT_IN take a list of operands
		if(operator == IConditionalExpression.OP_IN || operator == IConditionalExpression.OP_NOT_IN)
		{
			List operater3List = new ArrayList();
			if(operand3 == null || operand3.length == 0){
				operater3List = null;
			}else{
				if("constant".equalsIgnoreCase(scriptId)){
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createConstantExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}else{
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createJavaScriptExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}
			}
			conditionExpr = new ConditionalExpression(expression,operator,operater3List);
		}
		else
		{
			IScriptExpression operator1Expr = null;
			IScriptExpression operator2Expr = null;

			if("constant".equalsIgnoreCase(scriptId)){
				operator1Expr = ScriptExpressionUtil.createConstantExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createConstantExpression(operand2);
			}else{
				operator1Expr = ScriptExpressionUtil.createJavaScriptExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createJavaScriptExpression(operand2);
			}
			
			conditionExpr = new ConditionalExpression(expression,operator,
					(operand1==null||operand1.trim().length()==0)?null:operator1Expr,
					(operand2==null||operand2.trim().length()==0)?null:operator2Expr
					);
		}

		if(jrFilterCondition.getScriptId() != null){
			conditionExpr.setScriptId(jrFilterCondition.getScriptId());
		}
		
		cubeFilter = new CubeFilterDefinition(conditionExpr);	
		return (CubeFilterDefinition) cubeFilter;
	}
	
	/**
	 * To convert the JREM FilterCondition list to IFilterDefinition
	 * 
	 * @param jrFilterConditions The JREM FilterCondition list.
	 * @param locale The required locale
	 * @return IFilterDefinition[] The converted Engine IFilterDefinition list 
	 */
	static public IFilterDefinition[] converToEngineDatasetFilterDefinitionList(
										FilterCondition[] jrFilterConditions,
										Locale locale) 
										throws JREMException
	{
		IFilterDefinition[] filterDefs = null;
		if ( jrFilterConditions != null
				&& jrFilterConditions.length > 0)
		{
			filterDefs = new FilterDefinition[jrFilterConditions.length];
			for (int i = 0; i < jrFilterConditions.length; i++ )
			{
				if (jrFilterConditions[i] == null)
					continue;
				filterDefs[i] = convertToEngineDatasetFilterDefinition(jrFilterConditions[i],locale);
			}
		}
		return filterDefs;
	}

	private static FilterDefinition convertToEngineDatasetFilterDefinition(
										FilterCondition jrFilterCondition,
										Locale locale)
										throws JREMException
	{
		if(jrFilterCondition.getExpression() != null){
			return converToEngineDatasetFilrerDefinitionByExpression(jrFilterCondition,locale);
		}
		String columnName = jrFilterCondition.getColumnName();
		String expr = columnName;
		// Dataset filters reference rows, so Country becomes row["Country"]; BirtStr.toLower and
		// BirtComp.like expressions stay as they are.
		if(!columnName.startsWith("BirtStr.toLower") && !columnName.startsWith("BirtComp.like"))
			expr = "row[\""+columnName+"\"]";

		int operator = ConditionalOperation.convertToEngineConditionalOperation(jrFilterCondition.getOperation(), locale);
		String operand1 = jrFilterCondition.getOperand1();
		String operand2 = jrFilterCondition.getOperand2();
		String[] operand3 = jrFilterCondition.getOperand3();
		
		IFilterDefinition filterDef = null; //The BIRT filter definition
		IScriptExpression expression = ScriptExpressionUtil.createJavaScriptExpression(expr);
		ConditionalExpression conditionExpr = null;
		String scriptId = jrFilterCondition.getScriptId();
		
		// IN and NOT_IN take a list of operands
		if(operator == IConditionalExpression.OP_IN || operator == IConditionalExpression.OP_NOT_IN)
		{
			List operater3List = new ArrayList();
			if(operand3 == null || operand3.length == 0){
				operater3List = null;
			}else{
				// Same rule as the cube version: only a scriptId of "constant", in any case, makes
				// the operands constants.
				if(scriptId != null && scriptId.equalsIgnoreCase("constant")){
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createConstantExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}else{
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createJavaScriptExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}
			}
			conditionExpr = new ConditionalExpression(expression,operator,operater3List);
		}
		else
		{
			IScriptExpression operator1Expr = null;
			IScriptExpression operator2Expr = null;

			if(scriptId != null && scriptId.equalsIgnoreCase("constant")){
				operator1Expr = ScriptExpressionUtil.createConstantExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createConstantExpression(operand2);
			}else{
				operator1Expr = ScriptExpressionUtil.createJavaScriptExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createJavaScriptExpression(operand2);
			}
			conditionExpr = new ConditionalExpression(expression,operator,
					(operand1==null||operand1.trim().length()==0)?null:operator1Expr,
					(operand2==null||operand2.trim().length()==0)?null:operator2Expr
					);
		}

		if(scriptId != null){
			conditionExpr.setScriptId(jrFilterCondition.getScriptId());
		}
		
		filterDef = new FilterDefinition(conditionExpr);
		return (FilterDefinition) filterDef;
	}

	/**
	 * Same conversion as the column-based one, but it starts from the condition's own expression,
	 * so no row[...] wrapping happens.
	 */
	private static FilterDefinition converToEngineDatasetFilrerDefinitionByExpression(
												FilterCondition jrFilterCondition,
												Locale locale)
												throws JREMException
	{
		IFilterDefinition filterDef = null;
		String birtExpression = jrFilterCondition.getExpression();
		int operator = ConditionalOperation.convertToEngineConditionalOperation(jrFilterCondition.getOperation(), locale);
		String operand1 = jrFilterCondition.getOperand1();
		String operand2 = jrFilterCondition.getOperand2();
		String[] operand3 = jrFilterCondition.getOperand3();
		
		IScriptExpression expression = ScriptExpressionUtil.createJavaScriptExpression(birtExpression);
		ConditionalExpression conditionExpr = null;
		String scriptId = jrFilterCondition.getScriptId();
		
		// IN and NOT_IN take a list of operands
		if(operator == IConditionalExpression.OP_IN || operator == IConditionalExpression.OP_NOT_IN)
		{
			List operater3List = new ArrayList();
			if(operand3 == null || operand3.length == 0){
				operater3List = null;
			}else{
				if("constant".equalsIgnoreCase(scriptId)){
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createConstantExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}else{
					for(int i=0;i<operand3.length;i++){
						IScriptExpression opSE = ScriptExpressionUtil.createJavaScriptExpression(operand3[i]);
						operater3List.add(opSE);
					}
				}
			}
			conditionExpr = new ConditionalExpression(expression,operator,operater3List);
		}
		else
		{
			IScriptExpression operator1Expr = null;
			IScriptExpression operator2Expr = null;

			if("constant".equalsIgnoreCase(scriptId)){
				operator1Expr = ScriptExpressionUtil.createConstantExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createConstantExpression(operand2);
			}else{
				operator1Expr = ScriptExpressionUtil.createJavaScriptExpression(operand1);
				operator2Expr = ScriptExpressionUtil.createJavaScriptExpression(operand2);
			}
			
			conditionExpr = new ConditionalExpression(expression,operator,
					(operand1==null||operand1.trim().length()==0)?null:operator1Expr,
					(operand2==null||operand2.trim().length()==0)?null:operator2Expr
					);
		}

		if(scriptId != null){
			conditionExpr.setScriptId(scriptId);
		}
		
		filterDef = new FilterDefinition(conditionExpr);	
		return (FilterDefinition) filterDef;
	}
	
	/**
	 * Get basic iServerUser's working folder
	 * @param reportFile
	 * @param version
	 * @param context
	 * @return
	 */
	protected static String getWorkingFolder(IRepositoryFile reportFile,	int version,
			 JREMContext	context)
	{
		// Non-transient files, and anything that is not a report document, use the parent of the
		// logical path, so /Home/u/a.rptdocument gives /Home/u. Transient report documents take
		// the folder from the cached DocumentReference and yield null if none is cached or the
		// lookup fails.
		String workingFolder = null;
		DocumentReference reference = null;
		// Find cached document in BIRT cache
		if(reportFile != null && reportFile.getLogicalPath() != null){
			String documentKey = reportFile.getLogicalPath();
			FileType fileType = FileType.getFileType(reportFile.getFileType());
			if (!reportFile.isTransient() || fileType==null ||!fileType.isReportDocument() ){
				File reportFileInSystem = new File(reportFile.getLogicalPath()) ;
				workingFolder = reportFileInSystem.getParent();
			}
			else{
				try{
					//Get the working folder from the DocumentReference
					reference = ReportDocumentManager.getInstance().findReportDocumentInCache(documentKey, version);
					if (reference != null)
					workingFolder= reference.getWorkingFolder();	
				}catch(Exception ex){
					logger.log(Level.WARNING, "Exception occurs when searching for the cached document for key: " + documentKey,ex);
				}finally{
					// Runs on every path, so decreaseJREMDocumentRef is always called after the
					// lookup, even when it throws or finds nothing; the reference may be null
					// here.
					context.decreaseJREMDocumentRef(reference);
				}
			}
		}
		return workingFolder;
	}
	
	/**
	 * Cancel IEngineTask
	 * @param birtTask
	 */
	public static void cancel(IEngineTask birtTask) {
		// Null-safe; the log text is built only when FINE is enabled.
		if (birtTask != null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Cancel " +  birtTask.getClass().getSimpleName() + " task [" + birtTask.getID() + "]");
			}
			birtTask.cancel();
		}
	}
	
	public static void checkDocumentError(IReportDocument reportDocument) throws JREMBirtException
	{
		checkError(reportDocument.getDocumentErrors());
	}
	
	public static void checkDocumentError(IDashboardDocument dashboardDocument, String dashboardName) throws JREMBirtException
	{
		// Dashboard errors are keyed by dashboard name; no entry for the name means no error.
		List<String> messages = (List<String>) dashboardDocument.getDocumentErrors().get(dashboardName);
		if (messages != null)
			checkError(messages);
	}
	
	private static void checkError(List<String> messages) throws JREMBirtException
	{
		// Each message is followed by a newline, so ["a", "b"] becomes "a\nb\n"; a null or empty
		// list throws nothing.
		String errorMessage = getStringFromList(messages);
		if (errorMessage != null)
		{
			throw new JREMBirtException(errorMessage);
		}
	}
	
	private static String getStringFromList(List<String> messages)
	{
		if (messages != null && messages.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			for (String message : messages)
			{
				sb.append(message).append("\n");
			}
			return sb.toString();
		}
		
		return null;
	}
}
