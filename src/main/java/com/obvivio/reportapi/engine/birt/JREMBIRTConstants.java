/*
 * Gathers string constants shared by the BIRT engine code. They cover application-context keys,
 * ODA property-provider keys, viewer URL parameters, OSGi settings, output format codes,
 * conversion options, page styles, emitter IDs and render options. Each value is matched as exact
 * text, so changing a literal here changes every key or comparison built from it.
 */
package com.obvivio.reportapi.engine.birt;

public class JREMBIRTConstants{

    /**
     * Keys naming server, session, output and run data in the engine application context; the
     * value, not the constant name, is the map key.
     */
    public static final String JREM_BIRT_APP_CONTEXT_USERNAME = "ServerUserName";
    public static final String JREM_BIRT_APP_CONTEXT_VOLUMENAME = "VolumeName";
    public static final String JREM_BIRT_APP_CONTEXT_AUTHID = "AuthID";
    public static final String JREM_BIRT_APP_CONTEXT_SERVER_URL = "ServerURL";
    public static final String JREM_BIRT_APP_CONTEXT_VIEW_PROPERTIES = "ServerViewProperties";
    public static final String JREM_BIRT_APP_CONTEXT_SERVERCONTEXT = "ServerContext";
    public static final String JREM_BIRT_APP_CONTEXT_OUTPUT_NAME = "OutputName";
    public static final String JREM_BIRT_APP_CONTEXT_OUTPUT_VERSION_NAME = "OutputVersionName";
    public static final String JREM_BIRT_APP_CONTEXT_INPUT_VERSION = "InputVersion";
    public static final String JREM_BIRT_APP_CONTEXT_RUNAS_USER = "RunAsUser";
    /**
     * These three are full dotted property names rather than the short keys above.
     */
    public static final String JREM_BIRT_APP_CONTEXT_DTE_RESULTSET_BUFFER_SIZE = "org.eclipse.birt.data.query.ResultBufferSize";
    public static final String JREM_BIRT_APP_CONTEXT_DTE_LINKED_DATA_MODEL_CACHE_SIZE = "com.obvivio.birt.data.linkeddatamodel.LinkedDataModelCacheSize";
    public static final String JREM_BIRT_APP_CONTEXT_DTE_LINKED_DATA_MODEL_DATA_MODEL_SIZE = "com.obvivio.birt.data.linkeddatamodel.LinkedDataModelDataModeSize";
    public static final String JREM_BIRT_APP_CONTEXT_LOCALE = "AppRuntimeLocale";
    public static final String JREM_BIRT_APP_CONTEXT_TIMEZONE = "AppRuntimeTimeZone";
    public static final String JREM_BIRT_APP_CONTEXT_REPORTPARAMETERS = "ReportParameters";
    
    /**
     * Keys and a consumer ID value used to pass connection properties to ODA data sources.
     */
    public static final String ODA_CONSUMER_ID = "OdaConsumerId";
    public static final String ODA_CONN_PROP_CONTEXT = "OdaConnPropertyContext";
    public static final String ACTUATE_ODA_CONSUMER_ID_VALUE="com.obvivio.data.oda.birt.propertyProvider";
    public static final String AIS_SERVER_AUTH_ID_PROP_KEY = "ServerAuthId";
    public static final String AIS_SERVER_URI_PROP_KEY = "ServerUri";
    public static final String AIS_VOLUME_PROP_KEY = "Volume";
    public static final String PROPERTY_PROVIDER_CONN_CONFG_FILE = "ConnConfigFile";
    
    /**
     * Request parameter names for portal and viewer sessions.
     */
    public static final String JREM_BIRT_IPORTAL_SESSION_ID = "iportalID";
    public static final String JREM_BIRT_IPORTAL_VP = "__vp";

    public static final String JREM_BIRT_IV_SESSION_ID="__ivSessionId";

    public static final String JREM_BIRT_URL_HANDLER_PREFIX="servlet/GenericRedirector";
    public static final String JREM_BIRT_DATE_FORMAT_I= "i";
    public static final String JREM_BIRT_DATE_FORMAT_A= "a";
    public static final String JREM_BIRT_IMAGE_ID= "__imageID";

    public static final String JREM_BIRT_MIME_TYPE= "__mimetype";
    
    /**
     * OSGi property names, plus the folder and file names for the platform workspace and
     * configuration.
     */
    public static final String JREM_BIRT_OSGI_INSTNACE_AREA= "osgi.instance.area";
    public static final String JREM_BIRT_OSGI_WORKSPACE= "workspace";
    public static final String JREM_BIRT_OSGI_CONFIGURATION_AREA = "osgi.configuration.area";
    public static final String JREM_BIRT_OSGI_CONFIGURATION_FOLDER = "configuration";
    public static final String JREM_BIRT_OSGI_CONFIGURATION_FILE = "config.ini";
    
    
    /**
     * This base already carries a query string, so further parameters must be joined with an
     * ampersand.
     */
    public static final String JREM_BIRT_IMAGE_BASE_URL = "/iv?__ivcmd=getimage";
   
    /**
     * Session ID in path-parameter form, starting with a semicolon.
     */
    public static final String JREM_BIRT_HTTP_SESSIONID = ";jsessionid=";
    
    /**
     * PostScript format name as BIRT spells it, distinct from the short PS code below.
     */
    public static final String BIRT_OUTPUT_FORMAT_POSTSCRIPT = "PostScript";
    
    /**
     * Upper-case output format codes.
     */
    public static final String OUTPUT_FORMAT_HTML = "HTML";
    public static final String OUTPUT_FORMAT_DOC = "DOC";
    public static final String OUTPUT_FORMAT_PDF = "PDF";
    public static final String OUTPUT_FORMAT_PS = "PS";
    public static final String OUTPUT_FORMAT_PPT = "PPT";
    public static final String OUTPUT_FORMAT_PPTX = "PPTX";
    public static final String OUTPUT_FORMAT_XLS = "XLS";
    public static final String OUTPUT_FORMAT_CSV ="CSV";
    public static final String OUTPUT_FORMAT_PSV ="PSV";
    public static final String OUTPUT_FORMAT_TSV ="TSV";
    
    /**
     * Names of options passed when converting to an output format.
     */
    public static final String CONVERSION_OPTION_PAGE_STYLE = "PageStyle";
    public static final String CONVERSION_OPTION_TEXT_WRAPPING = "TextWrapping";
    public static final String CONVERSION_OPTION_FONT_SUBSTITUTION = "FontSubstitution";
    public static final String CONVERSION_OPTION_BIDI_PROCESSING = "BIDIProcessing";
    public static final String CONVERSION_OPTION_PAGE_RANGE = "PageRange";
    public static final String CONVERSION_OPTION_TABLE_NAME = "TableName";
    public static final String CONVERSION_OPTION_COLUMN_LIST = "ColumnList";
    public static final String CONVERSION_OPTION_EXPORT_DATA_TYPE = "ExportColumnDataType";
    public static final String CONVERSION_OPTION_LOCALE_NEUTRAL_FORMAT = "LocaleNeutralFormat";
    public static final String CONVERSION_OPTION_ENCODING = "Encoding";
    public static final String CONVERSION_OPTION_MAXIMUM_ROWS = "MaximumRows";
    public static final String CONVERSION_OPTION_DISABLE_ANIMATION = "DisableFlashAnimation";
    
    /**
     * Values for the PageStyle option.
     */
    public static final String PAGESTYLE_AUTO = "auto";   
    public static final String PAGESTYLE_ACTUALSIZE = "actualSize"  ; 
    public static final String PAGESTYLE_FITTOWIDTH = "fitToWidth" ;
    public static final String PAGESTYLE_FITTOWHOLEPAGE = "fitToWholePage" ;
    
    /**
     * Emitter plugin IDs that select the PDF, PPT, PPTX and PostScript writers.
     */
    public static final String BIRT_emitter_ID_PDF = "org.eclipse.birt.report.engine.emitter.pdf";
    public static final String BIRT_emitter_ID_PPT = "org.eclipse.birt.report.engine.emitter.ppt";
    public static final String BIRT_emitter_ID_PPTX = "org.eclipse.birt.report.engine.emitter.pptx";
    public static final String BIRT_emitter_ID_POSTSCRIPT = "org.eclipse.birt.report.engine.emitter.postscript";
    
    /**
     * Render option keys for PDF page overflow and for PostScript printing settings such as paper,
     * duplex, copies and scaling.
     */
    public static final String BIRT_PDF_RENDER_OPTION_PAGEOVERFLOW = "pdfRenderOption.pageOverflow";
    public static final String BIRT_PS_RENDER_OPTION_PAPER_SIZE = "OptionPagerSize";
    public static final String BIRT_PS_RENDER_OPTION_PAPER_TRAY = "OptionPageTray";
    public static final String BIRT_PS_RENDER_OPTION_DUPLEX = "OptionDuplex";
    public static final String BIRT_PS_RENDER_OPTION_COPIES = "OptionCopies";
    public static final String BIRT_PS_RENDER_OPTION_COLLATE = "OptionCollate";
    public static final String BIRT_PS_RENDER_OPTION_RESOLUTION = "OptionResolution";
    public static final String BIRT_PS_RENDER_OPTION_COLOR = "OptionColor";
    public static final String BIRT_PS_RENDER_OPTION_SCALE = "OptionScale";
    public static final String BIRT_PS_RENDER_OPTION_AUTO_PAPER_SIZE_SELECTION = "OptionAutoPaperSizeSelection";
    public static final String BIRT_PS_RENDER_OPTION_FIT_TO_PAPER = "OptionFitToPaper";
    
    
}
