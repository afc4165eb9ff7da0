/*
 * Builds the URLs that BIRT writes into rendered HTML for hyperlink, bookmark, drill-through and
 * data actions. getURL picks a builder by action type. buildURLAction reads the base URL, locale,
 * session, document name and command overrides from a BirtHTMLRenderContext and assembles servlet
 * path, command, encoded target, report parameters and viewer flags; addDataURLParameter then
 * appends data-specific values to that result. The sessionInfo field is shared state:
 * buildURLAction copies it from the render context before getReportAbsolutePath reads it to
 * resolve drill-through targets against the home folder.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.transientstore.TransientManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.HTMLActionHandler;
import org.eclipse.birt.report.engine.api.IAction;
import org.eclipse.birt.report.engine.api.IDataAction;
import org.eclipse.birt.report.utility.ParameterAccessor;

/**
 * JREMHTMLActionHandler.
 */
public class JREMHTMLActionHandler extends HTMLActionHandler
{
	private static Logger logger = Logger.getLogger(JREMHTMLActionHandler.class.getName());
	/**
	 * The encoded target name is appended right after "__report=". Without a leading '&', this
	 * must directly follow "?" or the '&' that the custom command ends with.
	 */
	protected static final String sDocURLCommand = "command=iv&__report=";
	/**
	 * Used instead of the document command when the target is not a document; the encoded name
	 * follows "__executableName=".
	 */
	protected static final String sDesignURLCommand = "command=submit&__requesttype=immediate&invokeSubmit=true&__executableName=";
	protected static final String STREAM_SYSTEMID = "<stream>";  //$NON-NLS-1$
	protected static final String sDesignParameter = "__design";
	
	/**
	 * Set by setSessionInfo or by buildURLAction from the render context, and kept between calls;
	 * getReportAbsolutePath reads it.
	 */
	private ISessionInfo sessionInfo = null;

	/**
	 * Add parameters to data action url.
	 * 
	 * @param action
	 * @param url
	 * @return
	 */
	protected String addDataURLParameter( IDataAction action, String url )
	{
		// buildURLAction returns null when no base URL is known, and that null is passed straight
		// through for data actions.
		if (url == null)
		{
			return null;
		}
		StringBuffer buffer = new StringBuffer( url );
		
		String type = action.getDataType( );
		if ( type != null && type.length( ) > 0 )
		{
			buffer.append(ParameterAccessor.getQueryParameterString("__format",
							type ) );
		}

		// An instance ID is sent only when the action has no bookmark, and it is URL-encoded
		// before it is added.
		if ( action.getBookmark( ) == null && action.getInstanceID( ) != null )
		{
			String instanceId = action.getInstanceID( ).toUniqueString( );
			try
			{
				instanceId = URLEncoder.encode( instanceId, "UTF-8" ); //$NON-NLS-1$
				buffer.append(ParameterAccessor.getQueryParameterString("__instanceid",
						instanceId ) );
			}
			catch ( UnsupportedEncodingException e )
			{
				logger.log( Level.FINE, "Error when encoding instance ID: " //$NON-NLS-1$
						+ instanceId, e );
			}
		}
		
		if ( action.isCube( ) )
		{
			buffer.append( "&__dataType=cube" );
		}
		
		String actionString = action.getActionString();
		if (actionString != null && actionString.length() > 0)
		{
			// Ensures a separator, so "x=1" is appended as "&x=1".
			if (!actionString.startsWith("&"))
			{
				actionString = "&" + actionString;
			}
			buffer.append(actionString);
		}
		
		return buffer.toString( );
	}

	/**
	 * @param volumeName
	 * @return
	 */
	private String getVolumeBaseURL(String volumeName) {
		
		// With no volume manager there is no base URL, so buildURLAction returns null.
		IVolumeManager volumeManager = ReportEngineManager.getInstance().getVolumeManager();
		if(volumeManager != null){
			return volumeManager.getIPortalURL(volumeName);
		}
		return null;
	}
	
	/**
	 * Builds the viewer URL for the given action, adding the locale, volume,
	 * format, parameter and bookmark values taken from the render context.
	 * 
	 * @param action URL action.
	 * @param obj render context.
	 * @param isHyperlink true if the target report is resolved from the action's report name.
	 */
	protected String buildURLAction( IAction action, Object obj , boolean isHyperlink )
	{
		StringBuffer buf = new StringBuffer( );
		String baseURL = null;
		Locale locale = null;
		boolean isRtl = false;
		String iPortalSessionID = null;
		String volumeProfile = null;
		String httpSessionID = null;
		boolean isMasterPage = false;
		String docName =  null;
		int revision = 0;
		String connectionHandle = null;
		String servletPath = null;
		String cmd = sDocURLCommand;
		String designCmd = sDesignURLCommand;
		String customCmd = null;
		String inputFormat = null;
		String targetUrl = null;
		boolean isSVG = false;
		String pageStyle = null;
		String bookmarkSuffix = null;
		// These defaults stay in effect when the context is not a BirtHTMLRenderContext; baseURL
		// then stays null and the method returns null.
		boolean isNeedUrlRewrite = false;
		
		if (obj != null && obj instanceof BirtHTMLRenderContext)
		{
			BirtHTMLRenderContext renderContext = (BirtHTMLRenderContext)obj;
			String tempVolumeName = renderContext.getVolumeName();
			baseURL = renderContext.getBaseURL();
			if (baseURL == null && tempVolumeName != null)
			{
				baseURL = getVolumeBaseURL(tempVolumeName);
			}
			if (baseURL != null)
			{
				// Removes one trailing slash, so "host/app/" becomes "host/app" and the
				// "/servlet/..." suffix does not produce a double slash.
				baseURL = baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() - 1) : baseURL;
			}
			locale = renderContext.getLocale();
			isRtl = renderContext.getIsRtl();
			iPortalSessionID = renderContext.getIPortalSessionID();
			volumeProfile = renderContext.getVolumeProfile();
			httpSessionID = renderContext.getHTTPSessionId();
			isNeedUrlRewrite = renderContext.getNeedUrlRewrite();
			isMasterPage = renderContext.getIsMasterPageContent();
			// A target window of "_blank" also sets the master-page flag, even when the content is
			// not master-page content.
			isMasterPage = isMasterPage | "_blank".equals(action.getTargetWindow());
			revision = renderContext.getVersion();
			docName = renderContext.getDocName();
			connectionHandle = renderContext.getConnectionHandle();
			isSVG = renderContext.getIsSvg( );
			inputFormat = renderContext.getOutputFormat();
			targetUrl = renderContext.getReferencePath();
			pageStyle = renderContext.getPageStyle();
			if (renderContext.getHyperlinkContext() != null)
			{
				servletPath = baseURL + "/" + renderContext.getHyperlinkContext();
			}
			else
			{
				servletPath = baseURL + "/servlet/GenericRedirector";
			}
			if (renderContext.getHyperlinkDocCommandURL() != null)
			{
				cmd = renderContext.getHyperlinkDocCommandURL();
			}
			if (renderContext.getHyperlinkDesignCommandURL() != null)
			{
				designCmd = renderContext.getHyperlinkDesignCommandURL();
			}
			if (renderContext.getSessionInfo() != null) 
			{
				// Stored only when the context carries one, so a value set earlier is kept
				// otherwise; this must happen before getReportAbsolutePath runs below.
				sessionInfo = renderContext.getSessionInfo();
			}
			customCmd = renderContext.getCustomCommandURL();
		}
		
		if ( baseURL == null )
		{					
			return null;
		}

		// The session ID is embedded in the path only when the context asks for URL rewriting.
		if ( httpSessionID != null && isNeedUrlRewrite )
		{
			servletPath = servletPath + ";jsessionid=" + httpSessionID;
		}
		
		buf.append( servletPath + "?" );
		
		if ( customCmd != null )
		{
			buf.append( customCmd );
			// Ensures the command that follows is separated from the custom command; "a=1" becomes
			// "a=1&".
			if ( buf.charAt( buf.length( ) - 1) != '&' )
			{
				buf.append( '&' );
			}
		}
		
		String systemId = null;
		if ( isHyperlink )
		{
			// When the reference path is a transient file, the action's system ID serves as the
			// base path for resolving the target report.
			if (TransientManager.isTransientFile(targetUrl))
			{
				targetUrl = action.getSystemId();
			}
			systemId = getReportAbsolutePath( targetUrl, action.getReportName( ) );
			
		}
		else
		{
			systemId = docName;
		}
		
		if ( systemId != null && systemId.length( ) > 0 )
		{
			// A name ending in .rptdocument or .dashboarddocument gets the document command; any
			// other name gets the design command.
			boolean isReportDocument = isDoc(systemId);
			if (isReportDocument)
			{
				buf.append( cmd );
			}
			else
			{
				buf.append( designCmd );
			}
			
			try
			{
				String tempSystemId = systemId;
				// For non-hyperlink links the revision is attached before encoding, so
				// "a.rptdocument" with revision 3 is sent as "a.rptdocument%3B3".
				if (revision > 0 && !isHyperlink)
				{
					tempSystemId = systemId + ";" + revision;
				}
				buf.append( URLEncoder.encode( tempSystemId, "UTF-8" ) ); //$NON-NLS-1$
			}
			catch ( UnsupportedEncodingException e )
			{
				logger.log( Level.FINE, "Error when encoding report name: " //$NON-NLS-1$
						+ systemId, e );
			}
			
			String designName = action.getSystemId();
			// The design name is sent only with links to a document that are not drill-throughs.
			if (isReportDocument && !isHyperlink && designName != null)
			{
				try
				{
					designName = URLEncoder.encode(designName, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					logger.log(Level.FINE, "Error when encoding design name: " //$NON-NLS-1$
							+ systemId, e);
				}
				buf.append(ParameterAccessor.getQueryParameterString(sDesignParameter, designName));
			}

			String format = action.getFormat( );
			
			if ( format != null && format.length( ) > 0 )
			{
				// "postscript" in any letter case is sent as "ps".
				if ( format.equalsIgnoreCase( "postscript" ) )
				{
					format = "ps";
				}
				buf.append( ParameterAccessor.getQueryParameterString( "__format",format) );
			} else if (action.getType() == IAction.ACTION_BOOKMARK
					&& inputFormat != null && inputFormat.length() > 0)
			{
				// When the action gives no format, only bookmark links reuse the render context's
				// output format.
				buf.append( ParameterAccessor.getQueryParameterString( "__format", inputFormat ) );
			}

			if (action.getParameterBindings() != null)
			{
				// Parameter values are formatted with a locale key such as "en_US", taken from the
				// render context or the JVM default.
				Locale valueLocale = locale != null ? locale : Locale.getDefault();
				for (Iterator i = action.getParameterBindings().entrySet().iterator(); i.hasNext();)
				{
					Map.Entry entry = (Map.Entry) i.next();
					String key = (String) entry.getKey();
					String value = "";
	
					Object pValue = entry.getValue();
					
					if (pValue != null)
					{
						// A one-element list is unwrapped to its element, and a longer list
						// becomes an array. An empty list stays a list and takes the single-value
						// branch.
						if (pValue instanceof ArrayList && !((ArrayList) pValue).isEmpty() )
						{
							if (((ArrayList) pValue).size() > 1 )
								pValue = ((ArrayList) pValue).toArray();
							else
								pValue = ((ArrayList) pValue).get(0);
						}
						if (pValue instanceof Object[])
						{
							try
							{
								Object[] ovalues = (Object[]) pValue;
								if (ovalues.length > 0)
								{
									// The data type used to format the whole array is taken from
									// the first element.
									value = ParameterUtil.getStringValueFromObjectArray(ovalues, ParameterUtil.getParameterDataTypeFromObject(ovalues[0]), LocaleManager.instance().getLocale(valueLocale.getLanguage() + "_" + valueLocale.getCountry()));
								}
							}
							catch (Exception e)
							{
								logger.log(Level.WARNING, "JREMHTMLActionHandler: " + e.getClass().toString(), e);
								logger.log(Level.WARNING, "Error getting parameter for link " + e.getLocalizedMessage());
							}
						}
						else
						{
							if (pValue != null)
							{
								value = ParameterUtil.getIParameterValueFromObject(pValue).getValue(LocaleManager.instance().getLocale(valueLocale.getLanguage() + "_" + valueLocale.getCountry()));
							}
						}
	
						try
						{
							key = URLEncoder.encode(key, "UTF-8"); //$NON-NLS-1$
							value = URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
						}
						catch (UnsupportedEncodingException e)
						{
							logger.log(Level.FINE, "Error when encoding report parameter. KEY = " + key + " Value = " + value + systemId, e); //$NON-NLS-1$ //$NON-NLS-2$
						}
	
						// An empty value is sent as "__isNull=<key>" instead of "<key>=".
						if (value == null || value.length() == 0)
						{
							buf.append(ParameterAccessor.getQueryParameterString("__isNull", key));
						}
						else
						{
							buf.append(ParameterAccessor.getQueryParameterString(key, value));
						}
					}
				}//for
			}
			
			if ( locale != null )
			{
				buf.append( ParameterAccessor.getQueryParameterString( "__locale", locale.toString( ) ) ); //$NON-NLS-1$
			}
			if ( isRtl )
			{
				buf.append( ParameterAccessor.getQueryParameterString( "__rtl", String.valueOf( isRtl ) ) );
			}
			// Only one of the two is sent; the volume profile takes precedence over the portal
			// session ID.
			if ( volumeProfile != null )
			{
				buf.append( ParameterAccessor.getQueryParameterString( "__vp", volumeProfile ) ); //$NON-NLS-1$
			}
			else if ( iPortalSessionID != null )
			{
				buf.append( ParameterAccessor.getQueryParameterString( "iportalID", iPortalSessionID )); //$NON-NLS-1$
			}
			
			String sMasterPage = "__masterpage";
			buf.append( ParameterAccessor.getQueryParameterString( sMasterPage, String.valueOf( isMasterPage ) ) );
			buf.append( "&__svg=" + String.valueOf( isSVG ) );
						
			if (action.getBookmark() != null)
			{
				String bookmark = null;
				try
				{
					bookmark = "&__bookmark=";
					// For drill-throughs, a table-of-contents target uses "__toc". A bookmark uses
					// "__clientbookmark" unless the format is a viewer format.
					if (isHyperlink)
					{
						if (!action.isBookmark())
						{
							bookmark = "&__toc=";
						}
						else
						{
							if (!BirtUtil.isViewerFormat(format))
								bookmark = "&__clientbookmark=";
						}
					}
					else
					{
						// For html, the bookmark becomes a "#" fragment kept in bookmarkSuffix, so
						// it can be appended after every query parameter.
						if ("html".equalsIgnoreCase(format) //$NON-NLS-1$
								|| (action.getType() == IAction.ACTION_BOOKMARK
										&& "html".equalsIgnoreCase(inputFormat))) //$NON-NLS-1$
						{
							bookmark = "#"; //$NON-NLS-1$
							bookmarkSuffix = bookmark;
						}
						else if ("xhtml".equalsIgnoreCase(format) //$NON-NLS-1$
								|| (action.getType() == IAction.ACTION_BOOKMARK
										&& "xhtml".equalsIgnoreCase(inputFormat))) //$NON-NLS-1$
						{
							// For xhtml, the result is only the fragment, and everything built so
							// far is dropped.
							return "#" + URLEncoder.encode(action.getBookmark(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
	
					if (bookmarkSuffix == null)
					{
						buf.append(bookmark);
						buf.append(URLEncoder.encode(action.getBookmark(), "UTF-8")); //$NON-NLS-1$
					}
					else
					{
						bookmarkSuffix = bookmarkSuffix + URLEncoder.encode(action.getBookmark(), "UTF-8");
					}
				}
				catch (UnsupportedEncodingException e)
				{
					logger.log(Level.FINE, "Error when encoding bookmark: " //$NON-NLS-1$
							+ action.getBookmark( ), e );
				}
			}
			
			// The connection handle is sent only on non-drill-through links.
			if ( !isHyperlink && connectionHandle != null )
			{
				try
				{
					connectionHandle = URLEncoder.encode( connectionHandle, "UTF-8" ); //$NON-NLS-1$
					buf.append( ParameterAccessor.getQueryParameterString( "connectionHandle",connectionHandle) );
				}
				catch ( UnsupportedEncodingException e )
				{
					logger.log( Level.FINE, "Error when encoding report parameter. KEY = connectionHandle Value = " + connectionHandle, e ); //$NON-NLS-1$
				}
			}
			
			buf.append(ParameterAccessor.getQueryParameterString( "__newWindow", "false" ) );
		}
		// Appended even when no target name was found, so such a URL has only the servlet path,
		// custom command and this value.
		if ( pageStyle != null )
		{
			buf.append( ParameterAccessor.getQueryParameterString( "__pageoverflow", pageStyle ) );
		}
		// Must come last, because anything after "#" is a fragment and would not be sent as a
		// query parameter.
		if ( bookmarkSuffix != null )
		{
			buf.append( bookmarkSuffix );
		}
		return buf.toString( );
	}

	/**
	 * Return the absolute path of the given report name.
	 * @param basePath the base system path.
	 * @param reportName the relative or absolute report name.
	 * @return the absolute report name.
	 */
	@SuppressWarnings("deprecation")
	public String getReportAbsolutePath(String basePath, String reportName)
	{
		// With either argument null, the report name is returned unchanged and not canonicalized.
		if (basePath == null || reportName == null)
			return reportName;

		basePath = JremUtil.getCanonicalPath(basePath);
		reportName = JremUtil.getCanonicalPath(reportName);
		// Absolute and app-relative names are returned canonicalized as they are; only other
		// relative names are resolved below.
		if (!JremUtil.isAbsolutePath(reportName) && !JremUtil.isAppRelativePath(reportName))
		{
			String homeName = sessionInfo.getAppPath();
			// When the session has no app path, the home folder is derived from the base path and
			// the volume's app path.
			if (JremUtil.isEmptyPath(homeName))
			{
				String volumeAppPath = ReportEngineManager.getInstance().getVolumeManager().getVolumeAppPath(sessionInfo);
				if (!JremUtil.isEmptyPath(volumeAppPath))
				{
					homeName = JremUtil.getAppPath(basePath, volumeAppPath);
				}
			}
			// Without a home folder the name is resolved against the base path's folder alone,
			// unless the base path is app-relative.
			if (homeName == null && !JremUtil.isAppRelativePath(basePath))
				return JremUtil.resolvePath(JremUtil.getBaseFolder(basePath), reportName);
			else
				return JremUtil.resolvePath(homeName, JremUtil.getBaseFolder(basePath), reportName);
		}
		
		return reportName;
	}

	/**
	 * @param sessionInfo the sessionInfo to set
	 */
	public void setSessionInfo(ISessionInfo sessionInfo) 
	{
		this.sessionInfo = sessionInfo;
	}
	
	/**
	 * Returns the hyperlink target with the custom command of the render context appended.
	 * @param action
	 * @param obj
	 */
	public String buildhyperlinkURLAction(IAction action, Object obj){		
		// Returns null when the action has no action string or the context is not a
		// BirtHTMLRenderContext.
		String link = action.getActionString();		
		if(link!=null&&obj!=null&&obj instanceof BirtHTMLRenderContext){
			BirtHTMLRenderContext renderContext = (BirtHTMLRenderContext)obj;
			String customCmd = renderContext.getCustomCommandURL();
			if(customCmd!=null){
				// The custom command joins with '&' when the link already has a query, otherwise
				// with '?': "r.html" becomes "r.html?cmd", and "r?x=1" becomes "r?x=1&cmd".
				if(link.contains("?")){
					link+="&"+customCmd;
				}else{
					link+="?"+customCmd; 
				}
			}
		}else{
		   return null;	
		}
		return link;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.birt.report.engine.api.HTMLActionHandler#getURL(org.eclipse.birt.report.engine.api.IAction, java.lang.Object)
	 */
	@Override
	public String getURL(IAction action, Object context)
	{
		if ( action == null )
		{
			return null;
		}
		// Bookmarks and data actions are built as links to the current document. Drill-throughs
		// resolve the target from the action's report name, and plain hyperlinks keep their own
		// target.
		switch ( action.getType( ) )
		{
			case IAction.ACTION_HYPERLINK :
				return buildhyperlinkURLAction(action, context);
			case IAction.ACTION_BOOKMARK :
				return buildURLAction( action, context , false );
			case IAction.ACTION_DRILLTHROUGH :
				return buildURLAction( action, context , true );
			case IDataAction.ACTION_DATA :
				// Data actions get the bookmark-style URL first; addDataURLParameter returns null
				// if that URL is null.
				final String basicURL = buildURLAction(action, context,false);
				return addDataURLParameter((IDataAction) action,basicURL );
			default :
				return null;
		}
	}
	
    /**
     * @param systemId
     * @return true if the name denotes a report or dashboard document.
     */
    private boolean isDoc(String systemId)
    {
        // The suffix check ignores case, so "A.RPTDOCUMENT" also counts as a document.
        return systemId.toLowerCase().endsWith(".rptdocument") || systemId.toLowerCase().endsWith(".dashboarddocument");
    }
 
}
