/*
 * Builds the list of ReportParameter descriptions a caller needs to prompt for a BIRT report's
 * parameters. doTask resolves the report runnable, either from a report document (whose stored
 * parameter values become the defaults) or from a design (whose defaults the engine evaluates). It
 * then creates a BIRT parameter definition task and configures its application context, locale,
 * time zone and user ACL. Next it walks the top-level groups and parameters, calling addParameter
 * for each parameter, which appends to executionParam in definition order. The fields task,
 * isCascadingGroup and cascadingParent are shared between doTask and addParameter, and closeTask
 * in the finally block releases the engine task.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.common.util.AcLocale;
import com.obvivio.common.util.FileType;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.GetReportParameterTaskBase;
import com.obvivio.reportapi.engine.IGetReportParameterTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.ReportParameter;
import com.obvivio.reportapi.engine.ServerContext;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.security.UserACLCacheManager;
import com.obvivio.repository.file.IRepositoryFile;
import com.ibm.icu.util.TimeZone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.ICascadingParameterGroup;
import org.eclipse.birt.report.engine.api.IDynamicFilterParameterDefn;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunnable;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ParameterGroupHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;

/**
 * This class represents the BIRT implementation of the GetReportParameterTask
 * engine task.
 */
public class GetReportParameterTask extends GetReportParameterTaskBase implements IGetReportParameterTask
{
    private static Logger logger = Logger.getLogger(GetReportParameterTask.class.getName());

    /**
     * Set only when the parameters come from a report document; closeTask drops it.
     */
    private DocumentReference documentRef = null;

    /**
     * Created in doTask and also used by addParameter and cancel; closeTask closes it and sets it
     * to null.
     */
    private IGetParameterDefinitionTask task = null;

    /**
     * Set by doTask before the addParameter calls for each top-level entry. It chooses the
     * control-type mapping and how the selection list is fetched.
     */
    private boolean isCascadingGroup = false;

    /**
     * Name of the previous parameter added in the current cascading group, or null when the next
     * parameter is the group's root; doTask resets it for every top-level entry.
     */
    private String cascadingParent = null;

    public GetReportParameterTask(IReportEngine birtEngine)
    {
        super(birtEngine);
        // Starts empty for each task instance; addParameter appends one entry per accepted
        // parameter.
        executionParam = new ArrayList();
    }

    /**
     * Converts one BIRT definition into a ReportParameter. The steps run in order: filtering,
     * control type, display name, handle-specific settings, default value, selection list,
     * cascading link, then the ad hoc data-type swap.
     */
    private void addParameter(String groupName, String groupPromptText,
    		boolean startExpanded, IParameterDefn defn,
    		IGetParameterDefinitionTask task, boolean fromDocument, Map paramValues)
        throws ParseException, ClassNotFoundException, InstantiationException,
               IllegalAccessException, IOException, JREMException,
               java.text.ParseException
    {
        // A skipped parameter neither reaches executionParam nor becomes the cascading parent of
        // the next parameter.
        if (paramsWithDynamicPickListOnly
            && defn.getSelectionListType() != IParameterDefn.SELECTION_LIST_DYNAMIC)
        {
            // report will not include parameters without dynamic pick lists.
            return;
        }

        ReportParameter par = new ReportParameter();
        par.setGroupName(groupName);
        par.setGroupPromptText(groupPromptText);
        par.setStartExpanded(startExpanded);
        par.setAllowEmptyValue(!defn.isRequired());
        // Column name and type keep these placeholders unless the dynamic-filter branch or the ad
        // hoc step below overwrites them.
        par.setColumnName("");
        par.setColumnType(0);
        // The local controlType can differ from par's control type later on; the selection-list
        // step below reads this local value.
        int controlType = 0;
        if(defn instanceof IScalarParameterDefn)
        {
        	Object[] autoSuggestList = null;
        	IScalarParameterDefn sParam = (IScalarParameterDefn)defn;
        	// The cascading flag is passed in, so the same BIRT control type may map to a
        	// different type inside a cascading group.
        	controlType = BirtUtil.mapBIRTControlTypeToJREMType(
        			sParam.getControlType(), sParam.allowNewValues(), isCascadingGroup);
        	// AutoSuggestThreshold is provided for the auto suggest control type
        	if(controlType == 5)
        		par.setAutoSuggestThreshold(sParam.getAutoSuggestThreshold());

        	par.setIsPassword(sParam.isValueConcealed());
        }
        par.setControlType(controlType);
        par.setDataType(BirtUtil.MapBIRTDataTypeToJREMType(defn.getDataType()));
        String displayName = defn.getDisplayName();
        // Fallback chain: display name, then prompt text, then name. For example, an empty display
        // name and a null prompt text give the definition name.
        if (displayName == null || displayName.length() == 0)
        {
            displayName = defn.getPromptText();
            if (displayName == null || displayName.length() == 0)
            {
                displayName = defn.getName();
            }
        }
        par.setDisplayName(displayName);
        par.setHelpText(defn.getHelpText());
        par.setIsAdHoc(false);
        par.setIsHidden(defn.isHidden());
        par.setName(defn.getName());
        par.setPromptText(defn.getPromptText());
        par.setDynamicSelectionList(defn.getSelectionListType() == IParameterDefn.SELECTION_LIST_DYNAMIC);
        ReportElementHandle handle = defn.getHandle();
        ScalarParameterHandle scalarParam = null;
        String[] adHocOperator = null;
        boolean dynFilterParam = false;
        if (handle instanceof ScalarParameterHandle)
        {
            scalarParam = (ScalarParameterHandle) handle;
            par.setPattern(scalarParam.getPattern());
            par.setMustMatch(scalarParam.isMustMatch());
            // The check is case-insensitive. Only par's control type is reset to 0, so the local
            // controlType still drives the selection-list lookup below.
            if (scalarParam.getParamType().equalsIgnoreCase("multi-value"))
            {
                // parameter is special multi-value ad hoc parameter
                par.setIsAdHoc(true);
                par.setIsMultiValue(true);
                par.setControlType(0);
            }
        }
        else if(handle instanceof DynamicFilterParameterHandle)
        {
        	dynFilterParam = true;
        	// A definition whose handle is a DynamicFilterParameterHandle must implement
        	// IDynamicFilterParameterDefn, or this cast throws ClassCastException.
        	IDynamicFilterParameterDefn dynParamDefn = (IDynamicFilterParameterDefn)defn;
            int displayType = dynParamDefn.getDisplayType();
            par.setColumnName(dynParamDefn.getColumn());
            // Display types other than simple and advanced leave controlType unchanged.
            if(displayType == IDynamicFilterParameterDefn.DISPLAY_TYPE_SIMPLE){
            	controlType = 6;
            }
            else if(displayType == IDynamicFilterParameterDefn.DISPLAY_TYPE_ADVANCED){
                controlType = 7;
            }
            
            par.setControlType(controlType);
            
            par.setOperatorList(dynParamDefn.getFilterOperatorList());
            
            par.setIsAdHoc(true);
        }

        String defaultValue = null;
        Object obj = null;
        String[] adHocParamDefaultValues = null;
        boolean defaultIsExpr = false;
        par.setIsDefaultValueExpr(false);
        // From a document, the default is the value stored under the parameter name, and an absent
        // name leaves obj null. From a design, the engine evaluates the default, and the handle's
        // default list decides whether it counts as an expression.
        if (fromDocument)
        {
            if (paramValues.containsKey(defn.getName()))
            {
            	if(par.getIsMultiValue())
            	{
            		obj = paramValues.get(defn.getName());
            	}else{
            		obj = paramValues.get(defn.getName());
            	}
            }
        }
        else
        {
            obj = task.getDefaultValue(defn);
            if(handle instanceof ScalarParameterHandle)
                defaultIsExpr = isDefaultValueExpr((ScalarParameterHandle)handle);
        }

        if(obj != null)
        {
        	// Dynamic filter values are passed through toString without locale formatting.
        	if(dynFilterParam){
        		defaultValue = obj.toString();
        	}else{
		        // The locale key is language and country joined by an underscore, for example
		        // "en_US".
		        AcLocale acLocale = LocaleManager.instance().getLocale(
		                locale.getLanguage() + "_" + locale.getCountry());
		        if (!par.getIsMultiValue())
		        {
		            defaultValue =
		                ParameterValueUtil.getIParameterValueFromObject(obj, par.getDataType()).getValue(acLocale);
		            if (Boolean.TRUE.equals(par.getIsMultiValue())
		                && par.getDataType() == 0)
		            {
		                defaultValue = ParameterUtil.escapeQBESpecialCharsForString(defaultValue);
		            }
		        }
		        else
		        {
		            // A multi-value default must be an Object[]. Its elements become strings under
		            // the parser data type and are escaped into one defaultValue string. The
		            // string array is kept for the cascading list lookup.
		            Object[] objs = (Object[]) obj;
		            if (objs != null)
		            {
		            	int parserDataType = JremUtil.convertJREMDataTypeToParserDataType(par.getDataType());
		            	adHocParamDefaultValues = ParameterUtil.getStringArrayFromObjectArray(objs, parserDataType, acLocale);
		            	defaultValue = ParameterUtil.escapeQBECharacters(Arrays.asList(adHocParamDefaultValues), parserDataType);
		            }
		        }
        	}
        }
        par.setDefaultValue(defaultValue);
        // A parameter with no stored or engine default ends up with defaultValue null, so it
        // reports a null default.
        par.setIsDefaultValueNull(defaultValue == null);
        par.setIsDefaultValueExpr(defaultIsExpr);

        ArrayList list = null;
        // Because && binds tighter than ||, the condition reads (dynamic and not
        // withoutDynamicPickList) or not dynamic. Static lists are always fetched, dynamic ones
        // only when allowed, and neither is fetched when controlType is 5.
        if (controlType != 5
            && (defn.getSelectionListType() == IParameterDefn.SELECTION_LIST_DYNAMIC
            && !withoutDynamicPickList || defn.getSelectionListType() != IParameterDefn.SELECTION_LIST_DYNAMIC))
        {
            // Within a cascading group only the root (cascadingParent null) gets its list here,
            // with no parent values; every later member keeps list null.
            if (isCascadingGroup)
            {
                // assume that this is the root of cascading group for now. Get list from BIRT engine
                if (cascadingParent == null)
                {
                    // The root passes the converted array for multi-value parameters, otherwise a
                    // one-element array holding defaultValue, which may be null.
                    String[] defaults = par.getIsMultiValue().booleanValue() ? adHocParamDefaultValues : new String[] { defaultValue };
                    list = BirtUtil.getSelectionListForCascadingParam(task, defn.getHandle().getContainer().getName(), null,
                                                                            null, locale, par.getDataType(), controlType,
                                                                            defaults, true);
                }
            }
            else
            {
                // The last argument is true for single-value parameters.
                list = BirtUtil.convertBIRTSelectionList2JREM(task.getSelectionList(defn.getName()), locale, par.getDataType(),
                                                              controlType, defaultValue, !par.getIsMultiValue().booleanValue());
            }
            par.setSelectNameValueList(list);

            // if there is no selection list, make it single-value text
            if (list == null || list.size() == 0)
            {
                // Skipped inside cascading groups, where non-root members have no list by design
                // and must keep their control type.
                if (!isCascadingGroup && (controlType == 4 ||
                                          controlType == 3))
                    par.setControlType(0);
            }
        }

        if (isCascadingGroup)
        {
            // This chains the group's parameters in order. For a group Country, State, City, the
            // parents are null, Country and State.
            par.setCascadingParentName(cascadingParent);
            cascadingParent = par.getName();
        }

        // Default formatting and list fetching above used the mapped data type. For ad hoc
        // parameters that type moves to the column type and the data type becomes 0.
        if (par.getIsAdHoc())
        {
            par.setDataType(0);
            par.setColumnType(BirtUtil.MapBIRTDataTypeToJREMType(defn.getDataType()));
        }
        executionParam.add(par);
    }

    /**
     * Any failure is logged and rethrown: a JREMException as it is, any other exception wrapped
     * with code 17019. The engine task is always closed.
     */
    public void doTask() throws JREMException
    {
		logger.log(Level.INFO, "Start BIRT GetReportParameterTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}", new Object[] {
			getSoapRequestID(), taskID, (reportFile == null ? "" : reportFile.getLogicalPath()), getVolumeName(), JremUtil.formatCurrentTime()});

        IRunnable reportObject = null;
        Map paramValues = null;
        boolean fromDocument = false;
        try
        {
            // This cast requires reportEngine to be a BIRTEngine. A null engine skips all
            // parameter building.
            IActuateReportEngine birtEngine = ((BIRTEngine)reportEngine).getReportEngine();
            if(birtEngine != null)
            {
            	if (reportFile != null)
            	{
                    // retrieve parameter information
                    FileType fileType = FileType.getFileType(reportFile.getFileType());
            		// Only file types whose engine type is 1 and which are report documents are
            		// read as documents; every other repository file is treated as a design.
            		if (fileType != null && 
                        fileType.getReportEngineType() == 1 &&
            		    fileType.isReportDocument())
            		{
            			// need to retrieve report document reference.
            			documentRef = ReportDocumentManager.getInstance().
            					getReportDocumentByTask(jremContext, reportFile, sessionInfo.getVolumeName());
            			// The document supplies both the runnable and the stored values used as
            			// defaults in addParameter.
            			IReportDocument document = documentRef.getReportDocument(this);
            			reportObject = document.getReportRunnable();
            			paramValues = document.getParameterValues();
            			fromDocument = true;
            		}
            		else
            		{
	            		// construct the absolute repository path instead of just the logical path.
	            		toAbsolutePath(reportFile);
                        // retrieve report design
	            		reportObject = ReportDesignCacheManager.getInstance().getReportDesign(this, reportFile, false);
	            		// The ACL is read and cached only when none is set yet. checkPermission
	            		// runs first, so a failed permission check throws before anything is
	            		// cached.
	            		if (userACL == null)
	            		{
                            reportFile.checkPermission("RSE");
		            		userACL = reportFile.getUserACL();
		            		// store the UserACL of the report file in the UserACLCacheManager
		            		UserACLCacheManager.getInstance().updateUserACLCache(userName, getVolumeName(), userACL);
	            		}
            		}
	            }
	            else
	            {
                    // Without a repository file, the design comes from the transient cache by the
                    // session's archive file ID.
                    reportObject = getDesignFromCache();
	            }

                task = birtEngine.createGetParameterDefinitionTask(reportObject);
    			// The ServerContext built below is handed to the engine through the application
    			// context under the key "ServerContext".
    			Map appContext = BirtUtil.prepareAppContext(this);
    			serverContext = new ServerContext();
    			serverContext.setVolumeName(getVolumeName());
    			serverContext.setUserName(getUserName());
                serverContext.setWorkspace(this.workspace);
                serverContext.setAuthenticationId(this.sessionInfo.getAuthID());
                serverContext.setVolumeManager(this.reportEngine.getVolumeManager());
                serverContext.setSessionInformation(this.sessionInfo);
                appContext.put("ServerContext", serverContext);
                // The consumer resource identifier comes from the repository path if there is one,
                // else from the runnable's report name, else it is null.
                if (reportFile != null && reportFile.getLogicalPath() != null)
                	appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds",BirtUtil.createResourceIdentifier(this, reportFile.getLogicalPath()));
                else if (reportObject != null && reportObject instanceof IReportRunnable && ((IReportRunnable)reportObject).getReportName() != null)
                	appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds",BirtUtil.createResourceIdentifier(this, ((IReportRunnable)reportObject).getReportName()));
                else
	                appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds",null);
                appContext.put("com.obvivio.birt.report.engine.api.IDatamartRepository", new JREMDatamartRepository(this));
    			task.setAppContext(appContext);
                task.setLocale(locale);
                if (timeZone != null)
                    task.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));

                JremUtil.logTimeOfTask("Engine Task GetParameterDefinitionTask getParameterDefns start.");
                // Groups are included, so each element is either a group or a parameter, as the
                // loop below expects.
                Collection birtParamList = task.getParameterDefns(true);
                JremUtil.logTimeOfTask("Engine Task GetParameterDefinitionTask getParameterDefns end.");

                // The ACL is passed to the engine only when some parameter has a dynamic list and
                // dynamic pick lists are not disabled.
                if(needUserACL(birtParamList))
                {
                	// Get UserACL for support dynamic_pick_list parameters if the report contains any
                	List tempUserACL = getUserACL();
                	// When no ACL is available, the file's ACL is loaded and getUserACL is called
                	// again so the result reflects the new field value.
                	if (userACL == null && reportFile != null)
                    {
                        // reportFile is null for transient report designs,
                        // which have no repository and thus no UserACLs
                        reportFile.checkPermission("RSE");
	            		userACL = reportFile.getUserACL();
	            		// get User ACL again
	            		tempUserACL = getUserACL();
                    }
                	if (tempUserACL != null)
                		task.setUserACL((String[])tempUserACL.toArray(new String[tempUserACL.size()]));
                }
                
                for (Iterator i = birtParamList.iterator(); i.hasNext(); )
                {
                    // elements are either parameter groups or parameter definitions
                    IParameterDefnBase defnBase = (IParameterDefnBase)i.next();
                    if(defnBase instanceof IParameterGroupDefn)
                    {
                        IParameterGroupDefn group = (IParameterGroupDefn) defnBase;
                        String groupName = group.getDisplayName();
                        if (groupName == null || groupName.length() == 0)
                        {
                            groupName = group.getName();
                        }
                        // Cascading state is reset per group, so a parent chain never crosses
                        // group boundaries.
                        isCascadingGroup = (defnBase instanceof ICascadingParameterGroup);
                        cascadingParent = null;
                        boolean startExpanded =
                                ((ParameterGroupHandle)group.getHandle()).startExpanded();
                        String groupPromptText = group.getPromptText();
                        // This cast requires the group contents to be an ArrayList.
                        ArrayList childList = (ArrayList) group.getContents();

                        for (int j = 0; j < childList.size(); j++)
                        {
                            IParameterDefn defn = (IParameterDefn) childList.get(j);
                            addParameter(groupName, groupPromptText, startExpanded, defn, task, fromDocument, paramValues);
                        }
                    }
                    else
                    {
                        // Ungrouped parameters are never cascading and carry no group name, prompt
                        // text or expansion state.
                        isCascadingGroup = false;
                        cascadingParent = null;
                        addParameter(null, null, false, (IParameterDefn)defnBase, task, fromDocument, paramValues);
                    }
                }
			}

			// Receives the same error code that wraps non-JREM exceptions below.
			BirtUtil.checkTaskError(task, this, 17019);
    	}
        catch (Exception e)
        {
            logger.log(Level.WARNING, "GetReportParameterTask: " + e.getClass().toString(), e);
            if(e instanceof JREMException)
                throw (JREMException)e;
            else
                throw new JREMException(17019, e.getLocalizedMessage(), e, locale);
        }
        finally
        {
            closeTask();

			JremUtil.logTimeOfTask("End BIRT GetReportParameterTask.");
        }
    }

    /**
     * Nulling task makes a later cancel or second close skip it. The document reference is only
     * dropped here, not closed.
     */
    private void closeTask()
    {
    	if(task != null)
    	{
    		task.close();
    		task = null;
    	}
    	if (documentRef != null)
        {
    		documentRef = null;
        }
    }
    
    /**
     * When transient ACLs are allowed, the TransientDataSecurityID system property takes
     * precedence, converted to a list; otherwise the base implementation is used. When they are
     * not allowed, the userACL field is returned as is.
     */
    @Override
    public List<String> getUserACL()
    {
    	if (reportEngine.allowTransientACL())
    	{
    		String transientSecId = System.getProperty("TransientDataSecurityID");
    		if (transientSecId != null)
    		{
    			return convertACLStringToList(transientSecId);
    		}    		
    		else // transient security ID is not set
    		{
    			return super.getUserACL();
    		}
    	}
    	
    	return this.userACL;
    
    }
    
    /**
     * Returns null when the session carries no archive file ID.
     */
    private IRunnable getDesignFromCache()
    {
        IRunnable reportObject = null;
        String archiveFileId = sessionInfo.getArchiveFileId();
        if(archiveFileId != null)
        {
            // design passed via archiveFileId
            reportObject = ReportDesignCacheManager.getInstance().findTransientReportDesign(archiveFileId);
        }
        return reportObject;
    }

    /**
     * Walks groups recursively and stops at the first parameter with a dynamic selection list. It
     * returns false at once when dynamic pick lists are disabled.
     */
    private boolean needUserACL(Collection birtParamList)
    {
    	if(withoutDynamicPickList) return false;
    	
        boolean needUserACL = false;
        for (Iterator i = birtParamList.iterator(); i.hasNext(); )
        {
            // elements are either parameter groups or parameter definitions
            IParameterDefnBase defnBase = (IParameterDefnBase)i.next();
            if(defnBase instanceof IParameterDefn)
            {
                if(((IParameterDefn)defnBase).getSelectionListType() == IParameterDefn.SELECTION_LIST_DYNAMIC)
                {
                    needUserACL = true;
                    break;
                }
            }
            else if(defnBase instanceof IParameterGroupDefn)
            {
                needUserACL = needUserACL(((IParameterGroupDefn)defnBase).getContents());
                if(needUserACL) break;
            }
            else
            {
                // Only checked when assertions are enabled; otherwise other element types are
                // ignored.
                assert(false);
            }
        }
        return needUserACL;
    }

    /**
     * True when a default-value list method is set or any non-null default entry has a type other
     * than "constant". For example, entries typed "constant" and "javascript" give true, and a
     * null list gives false.
     */
    private boolean isDefaultValueExpr(ScalarParameterHandle param)
    {
        if(param.getDefaultValueListMethod() != null)
            return true;

        List vals = param.getDefaultValueList();
        if(vals != null)
        {
	        for(Iterator iter = vals.iterator(); iter.hasNext(); )
	        {
	            Expression valueExpr = (Expression)iter.next();
	            if((valueExpr != null) && (!"constant".equals(valueExpr.getType())))
	                return true;
	        }
        }
        return false;
    }

    protected void setWorkingFolder(IRepositoryFile documentFile)
    {
        // The working folder depends on the document file, the task type and the context.
        workingFolder = BirtUtil.getWorkingFolder(documentFile, taskType, jremContext);
    }

    @Override
    public void cancel()
    {
    	// Called before super.cancel so the running BIRT task is stopped first; task may be null
    	// here.
    	BirtUtil.cancel(task);
    	super.cancel();
    }

}
