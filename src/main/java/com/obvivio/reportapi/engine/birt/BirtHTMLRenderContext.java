package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.HTMLRenderContext;

/**
 * 
 * Simple wrapper for the HTMLRenderContext
 * 
 */
public class BirtHTMLRenderContext extends HTMLRenderContext
{
	// Logging
	private static Logger logger = Logger.getLogger(BirtHTMLRenderContext.class.getName());
	
	// The volumename of the requested resource.
	protected String volumeName = null;

	// The docName of the requested resource.
	protected String docName = null;

	// The version of the requested resource.
	protected int version = 0;

	// The page to display.
	protected long pageNum = -1;

	// The output locale.
	protected Locale locale = null;

	// The output timeZone.
	protected TimeZone timeZone = null;

	// is rtl
	protected boolean isRtl = false;

	// The jsp session ID
	protected String iPortalSessionID = null;

	// The volume profile
	protected String volumeProfile = null;

	// The iv session ID
	protected String ivSessionID = null;
	// Is embeddable
	protected boolean isEmbeddable = false;

	//is master page content
	protected boolean isMasterPageContent = false;
	
	//Connection handle
	protected String connectionHandle = null; // Symphony connection handler

	//PDF output format flag
	protected boolean pdfFormat = false;

	protected String hyperlinkContext = null;
	
	protected String docCommandURL = null; 
	protected String designCommandURL = null; 
	protected String customCommandURL = null;
	protected String outputFormat = null;
	
	//HTTP session id
	protected String httpSessionId = null;
	
	protected boolean needUrlRewrite = false;
	
	//BIRT chart image framework (only used to get the flag)
	protected boolean isSvg = false;
	
	//used for CMIS
	//set the workspace reference path for CMIS files
	protected String referencePath = null;
	
	// Used in CMIS for rtf template with ivItem
	protected String objectId = null;	
	
	//Set to true once we go through asynchronous job
	protected boolean isAsynchronousJob = false;
	
	/**
	 * Style to apply to output
	 * Encoding: 
	 * - if there is no style applied: pageStyle = null/empty
	 * - if rptstyle specified: pageStyle = /VolumeProfile/Styles/stylename.rptstyle
	 * - if css specified: pageStyle = http:/iv.example/getfile?taskId=2B0CAD9B&file=filename.css
	 * - if multiple css files: pageStyle = http:/iv.example/getfile?taskId=2B0CAD9B&file=filename1.css,filename2.css
	 */
	protected String pageStyle = null;
	
	/**
	 * SessionInfo object, containing locale, taskID, user info etc. 
	 */
	protected ISessionInfo sessionInfo = null;

	/**
	 * Sets the value that getReferencePath returns.
	 */
	public void setRefencePath(String path)
	{
		this.referencePath = path;
	}
	
	/**
	 * Sets the value that getObjectId returns. BirtImageCache.getImageCacheKey puts it into the
	 * image cache key, so different values give separate cache entries.
	 */
	public void setObjectId(String path)
	{
		this.objectId = path;
	}

	public String getObjectId()
	{
		return this.objectId;
	}	
	public String getReferencePath()
	{
		return this.referencePath;
	}
	public void setHTTPSessionId( String pHttpSessionId)
	{
		this.httpSessionId = pHttpSessionId;
	}
	public String getHTTPSessionId()
	{
		return this.httpSessionId;
	}
	public void setNeedUrlRewrite(boolean rewriteNeeded)
	{
		this. needUrlRewrite = rewriteNeeded;
	}	
	public boolean getNeedUrlRewrite()
	{
		return this. needUrlRewrite;
	}	

	public void setOutputFormat( String format )
	{
		this.outputFormat = format;
	}
	public String getOutputFormat( )
	{
		return this.outputFormat;
	}	
	
	public void setHyperlinkContext( String HyperlinkContext )
	{
		this.hyperlinkContext = HyperlinkContext;
	}
	public String getHyperlinkContext( )
	{
		return this.hyperlinkContext;
	}	

	public void setHyperlinkDocCommandURL( String DocCommandURL )
	{
		this.docCommandURL = DocCommandURL;
	}
	public String getHyperlinkDocCommandURL( )
	{
		return this.docCommandURL;
	}	
	public void setHyperlinkDesignCommandURL( String DesignCommandURL )
	{
		this.designCommandURL = DesignCommandURL;
	}
	public String getHyperlinkDesignCommandURL( )
	{
		return this.designCommandURL;
	}	
	public void setCustomCommandURL( String CustomCommandACOURL )
	{
		this.customCommandURL = CustomCommandACOURL;
	}
	public String getCustomCommandURL( )
	{
		return this.customCommandURL;
	}	
	public void setConnectionHandle( String connHnlp )
	{
		this.connectionHandle = connHnlp;
	}
	public String getConnectionHandle( )
	{
		return this.connectionHandle;
	}	
	
	public void setIsMasterPageContent( boolean isMpContent )
	{
		this.isMasterPageContent = isMpContent;
	}
	
	public boolean getIsMasterPageContent( )
	{
		return this.isMasterPageContent;
	}	
	
	public void setIsEmbeddable( boolean isEmbed )
	{
		this.isEmbeddable = isEmbed;
	}	
	
	public boolean getIsEmbeddable( )
	{
		return this.isEmbeddable;
	}	
	
	public void setIPortalSessionID( String psessionId )
	{
		this.iPortalSessionID = psessionId;
	}	
	public String getIPortalSessionID( )
	{
		return this.iPortalSessionID;
	}
	
	public void setVolumeProfile( String vp )
	{
		this.volumeProfile = vp;
	}	
	public String getVolumeProfile( )
	{
		return this.volumeProfile;
	}
	
	public void setIVSessionID( String vsid )
	{
		this.ivSessionID  = vsid;
	}	
	public String getIVSessionID( )
	{
		return this.ivSessionID;
	}
	
	public void setIsRtl( boolean rtl )
	{
		this.isRtl  = rtl;
	}	
	
	public boolean getIsRtl( )
	{
		return this.isRtl;
	}

	/**
	 * The locale is part of the image cache key. It is also the locale passed to the exception
	 * that setDocName throws, so it has to be set before that call to take effect there.
	 */
	public void setLocale( Locale locale )
	{
		this.locale  = locale;
	}	
	
	public Locale getLocale( )
	{
		return this.locale;
	}
	
	public void setTimeZone( TimeZone tz )
	{
		this.timeZone  = tz;
	}	
	
	public TimeZone getTimeZone( )
	{
		return this.timeZone;
	}	

	/**
	 * Holds -1 until this is called.
	 */
	public void setPageNum( long pagenum )
	{
		this.pageNum  = pagenum;
	}
	
	public long getPageNum( )
	{
		return this.pageNum;
	}	

	/**
	 * Set volumeName, The volumename of the requested resource.
	 * @param pArg - volumename
	 */
	public void setVolumeName( String pArg )
	{
		// if volume is null make it empty
		if (pArg == null)
		{
			// After any call the field holds a string, never null. Before the first call
			// getVolumeName still returns null.
			pArg="";
		}
		
		this.volumeName = pArg;
	}

	/**
	 * Set version, The version of the requested resource.
	 * @param pArg - version
	 */
	public void setVersion( int pArg )
	{
		this.version = pArg;
	}

	/**
	 * Set docName, The docName of the requested resource
	 * @param pArg - docName
	 */
	public void setDocName( String pArg ) throws JREMException
	{
		// Null, empty and whitespace-only names are rejected, and the field keeps its previous
		// value. A name with surrounding spaces is stored untrimmed.
		if( pArg == null || pArg.trim( ).length( ) == 0 )
		{
			logger.warning("BirtHTMLRenderContext: docName is null or length is 0");
			throw new JREMException(17009, pArg, this.locale);
		}
		
		this.docName = pArg;
	}

	public String getVolumeName( )
	{
		return this.volumeName;
	}

	public int getVersion( )
	{
		return this.version;
	}

	public String getDocName( )
	{
		return this.docName;
	}
	
	public boolean getPDFFormat( )
	{
		return this.pdfFormat;
	}

	public void setPDFFormat(boolean isPDF )
	{
		this.pdfFormat = isPDF;
	}
	public void setIsSvg(boolean svg)
	{
		this.isSvg = svg;
	}	
	/**
	 * Package-private, so only code in this package can read the flag.
	 */
	boolean getIsSvg()
	{
		return this.isSvg;
	}	

	boolean getIsAsynchronousJob()
	{
		return this.isAsynchronousJob;
	}	
	/**
	 * One-way. No method clears the flag once it is set.
	 */
	void setIsAsynchronousJob()
	{
		this.isAsynchronousJob = true;
	}	
	
	/**
	 * @see #pageStyle
	 * 
	 * @return the pageStyle
	 */
	 public String getPageStyle()
	 {
		 return pageStyle;
	 }

	 /**
	  * @see #pageStyle
	 * @param pageStyle the pageStyle to set
	 */
	public void setPageStyle(String pageStyle)
	{
		 this.pageStyle = pageStyle;
	}
	
	/**
	 * @return the sessionInfo
	 */
	public ISessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	/**
	 * @param sessionInfo the sessionInfo to set
	 */
	public void setSessionInfo(ISessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
}
