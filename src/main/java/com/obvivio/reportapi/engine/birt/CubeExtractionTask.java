/*
 * Runs a cube data extraction against a stored report or dashboard document and writes the result
 * to the task's output stream. doTask gets the engine and the document reference, then builds
 * either a report cube extraction task or a dashboard extract task, depending on the document
 * type. Each path loads settings from the properties map and builds the application context. It
 * then applies the ACL, locale, time zone, row limit and filters or sorts, selects what to extract
 * and calls extractData. extractData writes CSV through a dedicated option object when no format
 * or "csv" is set; otherwise it passes the format on to the engine. The engine task and document
 * reference are held in fields for the run, cancel forwards to whichever task is set, and
 * closeTask releases them.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.CubeExtractionOption;
import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardExtractTask;
import com.obvivio.birt.report.engine.data.cube.api.CSVCubeExtractionOption;
import com.obvivio.reportapi.engine.CubeExtractionTaskBase;
import com.obvivio.reportapi.engine.ICubeExtractionTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;
import com.ibm.icu.util.TimeZone;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionOption;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IExtractionTask;
import org.eclipse.birt.report.engine.api.InstanceID;

public class CubeExtractionTask extends CubeExtractionTaskBase implements
		ICubeExtractionTask {

	private static Logger logger = Logger
			.getLogger(CubeExtractionTask.class.getName());

	protected Map appContext = null;

	/**
	 * Means no row limit. setExtractionProperties applies maxRowNum only when it differs from this
	 * value and is positive, so 0 also leaves extraction unlimited.
	 */
	public static final int EXTRACT_ALL_ROWS = -1;

	/**
	 * The extraction task for Report.
	 */
	private com.obvivio.birt.report.engine.api.ICubeExtractionTask task = null;

	/**
	 * The extraction task for Dashboard.
	 */
	private IDashboardExtractTask dashboardTask = null;

	private IExtractionResults result = null;

	private IDataIterator iData = null;

	private String resultSetName = null;

	private String filePath = null;

	private String objectId = null;

	private String bookmark = null;

	private String format = null;

	private String baseURL = null;

	private String ivSessionID = null;

	private String connectionHandle = null;

	private String httpSessionId = null;

	/**
	 * Replaced only by a non-empty BIRTCubeExtractionSep property.
	 */
	private String separator = ",";

	private boolean isExportColumnHeader = true;

	private boolean isExportWithCR = false;

	/**
	 * getProperties overwrites this with BIRTDataExtractionEncoding even when that key is absent,
	 * so it can become null; extractData then falls back to UTF-8.
	 */
	private String encoding = "UTF-8";

	private boolean exportDataType = false;

	private boolean localeNeutralFormat = false;

	private String dateTimeFormat = null;

	private boolean isFromDataObject = false;

	private int maxRowNum = EXTRACT_ALL_ROWS;

	private Map localeNeutralFlags = null;

	/**
	 * When null, the CSV option's column-name localization is left untouched.
	 */
	private Integer localizeColumnName = null;

	private DocumentReference documentRef = null;

	/**
	 * Compared case-insensitively against the requested format, so "CSV" also takes the CSV path.
	 */
	private final String FORMAT_CSV = "csv";

	/**
	 * Dashboard specific variables
	 */
	private String dataObject = null;

	/**
	 * Read from BIRTCubeMirrorStartingLevel and passed only to the report extraction task.
	 */
	private String mirrorStartingLevel = null;

	/**
	 * constructor, initialize
	 * 
	 * @param engine
	 *            a JRE engine instance.
	 */
	public CubeExtractionTask(IReportEngine engine) {
		super(engine);
	}

	public void doTask() throws JREMException {
		logger
				.log(
						Level.INFO,
						"Start BIRT CubeExtractionTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
						new Object[] {
								getSoapRequestID(),
								Integer.valueOf(taskID),
								reportFile == null ? "" : reportFile
										.getLogicalPath(), getVolumeName(),
								JremUtil.formatCurrentTime() });

		try {
			IActuateReportEngine reportEngine = ((BIRTEngine) this.reportEngine)
					.getReportEngine();
			// Returns without an error, but the finally block still runs closeTask and logs the
			// end time.
			if (reportEngine == null) {
				logger
						.warning("CubeExtractionTask: Birt engine is null!  Engine started?");
				return;
			}

			// Kept in a field so the report and dashboard setup methods can read the document;
			// closeTask clears it.
			this.documentRef = ReportDocumentManager.getInstance()
					.getReportDocumentByTask(this.jremContext, reportFile,
							this.sessionInfo.getVolumeName());
			if (this.documentRef == null) {
				logger.log(Level.WARNING,
						"DataExtractionTask: IReportDocument=null filePath="
								+ filePath);
				return;
			}

			// Only REPORT and DASHBOARD documents are handled; any other type creates no task and
			// extracts nothing.
			if (this.documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.REPORT) {
				// create extraction task
				task = (com.obvivio.birt.report.engine.api.ICubeExtractionTask) reportEngine
						.createEngineTask("actuate.cubeExtract");

				// The task field is assigned first because setExtractionProperties applies the row
				// limit through that field. It must also run before setReportExtractionProperties,
				// since getProperties fills mirrorStartingLevel there.
				setExtractionProperties(task);
				setReportExtractionProperties();

				// A caller-supplied query replaces the filter and sort lists;
				// setExtractionProperties applies those lists only when query is null.
				if (query != null) {
					task.setQuery((ICubeQueryDefinition) query);
				}

				extractData(task);
			} else if (this.documentRef.getReportDocument().getBIRTReportType() == BIRTReportType.DASHBOARD) {
				// Assigned before setExtractionProperties for the same reason as the report task:
				// the row limit is set through this field.
				dashboardTask = reportEngine.createDashboardExtractTask();
				setExtractionProperties(dashboardTask);
				setDashboardExtractionProperties();

				if (query != null) {
					dashboardTask.setQuery((IDataQueryDefinition) query);
				}

				extractData(dashboardTask);
			}

		} catch (Exception e) {
			// Every failure is logged. A JREMException is rethrown unchanged, while any other
			// exception, including a NumberFormatException from a numeric property, is wrapped
			// with code 17066 and the task locale.
			logger.log(Level.WARNING, "CubeExtractionTask: "
					+ e.getClass().toString(), e);
			if (e instanceof JREMException) {
				throw (JREMException) e;
			} else {
				throw new JREMException(17066, e.getLocalizedMessage(), e,
						locale);
			}
		} finally {
			// Runs on every exit, including the early returns, so engine tasks are always closed.
			closeTask();
			JremUtil.logTimeOfTask("End BIRT CubeExtractionTask.");
		}
	}

	/**
	 * Nulls both task fields after closing them, so a later cancel finds nothing to stop. The
	 * document reference is only dropped, not closed.
	 */
	private void closeTask() {
		if (task != null) {
			task.close();
			task = null;
		}

		if (this.dashboardTask != null) {
			dashboardTask.close();
			dashboardTask = null;
		}

		if (this.documentRef != null) {
			this.documentRef = null;
		}
	}

	/**
	 * cancels a task by stopping cube extraction task
	 */
	@Override
	public void cancel() {
		// Both fields are passed; during a run doTask sets at most one of them.
		BirtUtil.cancel(this.task);
		BirtUtil.cancel(this.dashboardTask);

		super.cancel();
	}

	/**
	 * Converts the caller's filter and sort lists into engine cube definitions using the task
	 * locale. A null or empty list leaves that part of the task unset.
	 */
	private void setQueryOptions(IExtractionTask task) throws JREMException {

		if (this.filterConditionList != null
				&& this.filterConditionList.length > 0) {
			IFilterDefinition[] filters = BirtUtil
					.converToEngineCubeFilterDefinitionList(
							this.filterConditionList, this.locale);
			task.setFilters(filters);
		}

		if (this.sortCriteriaList != null && this.sortCriteriaList.length > 0) {
			ISortDefinition[] sorts = BirtUtil
					.convertToEngineCubeSortDefinitionList(
							this.sortCriteriaList, this.locale);
			task.setSorts(sorts);
		}
	}

	private BirtHTMLRenderContext createRenderContext() throws JREMException {
		BirtHTMLRenderContext htmlRenderContext = new BirtHTMLRenderContext();
		if (connectionHandle != null) {
			htmlRenderContext.setConnectionHandle(connectionHandle);
		}

		// Transient files report version 0; stored files use their repository version, narrowed to
		// int.
		int version = 0;
		if (!this.reportFile.isTransient()) {
			version = (int) this.reportFile.getVersion();
		}
		htmlRenderContext.setDocName(this.reportFile.getLogicalPath());
		htmlRenderContext.setRefencePath(this.referencePath);
		htmlRenderContext.setVersion(version);
		htmlRenderContext.setVolumeName(getVolumeName());
		htmlRenderContext.setIVSessionID(ivSessionID);
		htmlRenderContext.setHTTPSessionId(httpSessionId);

		String imageBaseURL = baseURL == null ? "" : baseURL;
		// With a null baseURL the prefix is empty, giving "/iv?__ivcmd=getimage".
		String baseImageUrl = imageBaseURL + "/iv?__ivcmd=getimage";
		if (httpSessionId != null) {
			String jsessionId = ";jsessionid=" + httpSessionId;
			// replaceFirst binds tighter than +, so it rewrites only the literal suffix and never
			// the base URL. For base "B" and session "S" the result is
			// "B/iv;jsessionid=S?__ivcmd=getimage".
			baseImageUrl = imageBaseURL
					+ "/iv?__ivcmd=getimage"
							.replaceFirst("/iv", "/iv" + jsessionId);
		}

		htmlRenderContext.setBaseImageURL(baseImageUrl);

		// The raw baseURL is passed here, so it may be null even though the image URL used an
		// empty prefix.
		htmlRenderContext.setBaseURL(baseURL);

		htmlRenderContext.setLocale(locale);
		return htmlRenderContext;
	}

	private void setEngineTaskAppContext(IExtractionTask task)
			throws JREMException {
		BirtHTMLRenderContext htmlRenderContext = createRenderContext();
		// This local map, not the appContext field, is the one handed to the engine task.
		Map appContext = BirtUtil.prepareAppContext(this);

		appContext.put("HTML_RENDER_CONTEXT", htmlRenderContext);
		appContext.put("BIRT_VIEWER_HTTPSERVET_REQUEST", null);
		appContext.put("ServerViewProperties", properties);
		appContext
				.put("com.obvivio.birt.report.engine.api.IDatamartRepository",
						new JREMDatamartRepository(
								this));

		// Resource identifiers are derived from the report's logical path. Without a path the key
		// is still present, with a null value.
		if (reportFile != null && reportFile.getLogicalPath() != null) {
			appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds",
					BirtUtil.createResourceIdentifier(this, reportFile
							.getLogicalPath()));
		} else {
			appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", null);
		}

		task.setAppContext(appContext);
	}

	private void setBookMarkAndInstanceId() throws JREMException, BirtException {
		// The component map is required on the report path; without it, extraction fails with code
		// 17037.
		if (component == null) {
			logger.warning("CubeExtractionTask: The component is null!");
			throw new JREMException(17037, locale);
		}
		objectId = (String) component.get("objectId");
		bookmark = (String) component.get("bookMark");

		resultSetName = (String) component.get("resultSetName");

		// A non-empty bookmark wins. Otherwise a blank objectId selects the cube by resultSetName,
		// and anything else is parsed as an instance ID. For example, bookmark "" with objectId "
		// " ends in selectCube(resultSetName).
		if ((bookmark != null) && (bookmark.length() > 0)) {
			task.selectBookmark(bookmark);
		} else if ((objectId == null) || (objectId.trim().length() <= 0)) {
			task.selectCube(resultSetName);
		} else {
			task.setInstanceID(InstanceID.parse(objectId));
		}
	}

	private void extractData(IExtractionTask task) throws BirtException,
			JREMException, IOException {
		// Built on every call, but it reaches the engine only in the non-CSV branch.
		IExtractionOption t_option = new CubeExtractionOption();
		t_option.setOutputStream(this.outputStream);
		t_option.setOption("Locale", this.locale);
		t_option.setOption("SelectedColumns",
				this.columnNames);

		// A missing format defaults to CSV.
		if (format == null || format.equalsIgnoreCase(FORMAT_CSV)) {
			CSVCubeExtractionOption extractOptions = new CSVCubeExtractionOption();
			extractOptions.setLocale(locale);
			extractOptions.setOutputFormat(FORMAT_CSV);
			extractOptions.setOutputStream(outputStream);
			extractOptions.setOption("SelectedColumns",
					columnNames);
			extractOptions.setExportColumnHeader(isExportColumnHeader);
			extractOptions.setAddCR(isExportWithCR);
			if (columnFormatter != null) {
				extractOptions.setFormatter(columnFormatter);
			}
			if (encoding == null) {
				extractOptions.setEncoding("UTF-8");
			} else {
				extractOptions.setEncoding(encoding);
			}
			extractOptions.setExportDataType(exportDataType);
			if ((dateTimeFormat != null) && (dateTimeFormat.length() > 0)) {
				extractOptions.setDateFormat(dateTimeFormat);
			}
			extractOptions.setLocaleNeutralFormat(localeNeutralFormat);
			if (localeNeutralFlags != null) {
				extractOptions.setLocaleNeutralFlags(localeNeutralFlags);
			}

			if (localizeColumnName != null) {
				extractOptions.setColumnLocalizeOption(localizeColumnName
						.intValue());
			}

			extractOptions.setSeparator(separator);

			JremUtil
					.logTimeOfTask("Engine Task CubeExtractionTask/DashboardExtractTask extract start.");

			task.extract(extractOptions);

			JremUtil
					.logTimeOfTask("Engine Task CubeExtractionTask/DashboardExtractTask extract end.");

		} else {
			t_option.setOutputFormat( format);
			Map userParameters = new HashMap();
			// The instance ID is passed as the __instanceid user parameter only when objectId was
			// set by getProperties or setBookMarkAndInstanceId.
			if ( objectId != null) {
				userParameters.put("__instanceid",
						objectId);
			}
			t_option.setOption("UserParameters",
					userParameters);
			if ( columnFormatter != null) {
				t_option.setFormatter( columnFormatter);
			}
			JremUtil
					.logTimeOfTask("Engine Task CubeExtractionTask/DashboardExtractTask extract start.");

			task.extract(t_option);

			JremUtil
					.logTimeOfTask("Engine Task CubeExtractionTask/DashboardExtractTask extract end.");
		}

		// After extract returns, errors collected by the engine task are checked and reported with
		// code 17066.
		BirtUtil.checkTaskError(task, this,
				17066);
	}

	/**
	 * Without a properties map, every setting keeps its field default. exportDataType,
	 * localeNeutralFormat and isFromDataObject can only be switched to true. The column-header and
	 * CR flags use Boolean.valueOf, so any value other than "true" turns them off.
	 */
	private void getProperties() {
		if (properties == null) {
			return;
		}

		// The default separator char is ','
		String sep = (String) properties
				.get("BIRTCubeExtractionSep");
		if ((sep != null) && (sep.length() > 0)) {
			separator = sep;
		}

		encoding = (String) properties
				.get("BIRTDataExtractionEncoding");
		String bExportDateType = (String) properties
				.get("BIRTExportDataType");
		if (bExportDateType != null && bExportDateType.equalsIgnoreCase("true")) {
			exportDataType = true;
		}

		String bExportCH = (String) properties
				.get("BIRTExportDataColumnHeaderFormat");
		if (bExportCH != null) {
			isExportColumnHeader = Boolean.valueOf(bExportCH).booleanValue();
		}

		String bExportCR = (String) properties
				.get("BIRTExportDataCRFormat");
		if (bExportCR != null) {
			isExportWithCR = Boolean.valueOf(bExportCR).booleanValue();
		}

		String bLocaleFormat = (String) properties
				.get("BIRTDataExtractionLocaleNeutralFormat");
		if (bLocaleFormat != null && bLocaleFormat.equalsIgnoreCase("true")) {
			localeNeutralFormat = true;
		}

		dateTimeFormat = (String) properties
				.get("BIRTDataExtractionDateTimeFormat");
		format = (String) properties.get("format");
		baseURL = (String) properties.get("BASE_URL");
		ivSessionID = (String) properties.get("IVSessionID");
		connectionHandle = (String) properties.get("connectionHandle");
		httpSessionId = (String) properties.get("httpSessionId");
		this.dataObject = (String) this.properties
				.get("DataObject");
		this.mirrorStartingLevel = (String) this.properties
				.get("BIRTCubeMirrorStartingLevel");
		String fromDataObject = (String) this.properties
				.get("isFromDataObject");
		if (fromDataObject != null && fromDataObject.equalsIgnoreCase("true")) {
			isFromDataObject = true;
		}

		// The dashboard path relies on this read of resultSetName. On the report path,
		// setBookMarkAndInstanceId reads these keys again.
		if (component != null) {
			objectId = (String) component.get("objectId");
			resultSetName = (String) component
					.get("resultSetName");
		}

		String max_row_num = (String) this.properties
				.get("BIRTDataExtractionMaxRows");
		if (max_row_num != null) {
			// A non-numeric value throws NumberFormatException, which doTask wraps with code
			// 17066.
			this.maxRowNum = Integer.parseInt(max_row_num);
		}

		this.localeNeutralFlags = (Map) properties.get( "BIRTDataExtractionLocaleNeutralFlags" );

		String strColumnNameLocalize = (String) this.properties
				.get("BIRTDataExtractionLocalizeColumnName");
		if (strColumnNameLocalize != null) {
			// A non-numeric value fails here the same way as the row limit does.
			this.localizeColumnName = Integer.parseInt(strColumnNameLocalize);
		}
	}

	private void setExtractionProperties(IExtractionTask task)
			throws JREMException {
		// Runs first so the app context, row limit and later setup steps all see the loaded
		// settings.
		getProperties();
		setEngineTaskAppContext(task);
		List userACL = getUserACL();
		if (userACL != null) {
			String[] t_userACL = (String[]) userACL.toArray(new String[] {});

			task.setUserACL(t_userACL);
		}

		if (locale != null) {
			task.setLocale(locale);
		}
		if (timeZone != null) {
			// convert JRE timezone (java.util.TimeZone) to engine timezone
			// (com.ibm.icu.util.TimeZone)
			TimeZone icutz = TimeZone.getTimeZone(timeZone.getID());
			task.setTimeZone(icutz);
		}

		// set max row number
		if ((this.maxRowNum != EXTRACT_ALL_ROWS) && (this.maxRowNum > 0)) {
			if ( this.dashboardTask != null) {
				this.dashboardTask.setMaxRows( this.maxRowNum);
			}
			if ( this.task != null) {
				this.task.setMaxRows(this.maxRowNum);
			}
		}

		// in case query is null
		if (query == null) {
			setQueryOptions(task);
		}
	}

	private void setReportExtractionProperties() throws IOException,
			BirtException, JREMException {
		// The document must be attached before setBookMarkAndInstanceId selects a bookmark, cube
		// or instance within it.
		task.setReportDocument(this.documentRef.getReportDocument(this));
		setBookMarkAndInstanceId();
		this.task.setMirrorStartingLevel(this.mirrorStartingLevel);

		if (columnNames != null) {
			// On the report path the requested column names select cube groups rather than plain
			// columns.
			task.selectGroups(columnNames);
		}
	}

	private void setDashboardExtractionProperties() throws IOException,
			BirtException {
		this.dashboardTask.setDashboardDocument(this.documentRef
				.getDashboardDocument(this));
		if (this.columnNames != null) {
			this.dashboardTask.selectColumns(this.columnNames);
		}
		// When the isFromDataObject property is "true", extraction reads the named data object as
		// a cube; otherwise it reads the result set named in the component.
		if (this.isFromDataObject) {
			this.dashboardTask.setDataObject("CUBE",
					this.dataObject);
		} else {
			this.dashboardTask.selectResultSet(this.resultSetName);
		}
	}

	/**
	 * set working folder
	 * 
	 * @param file
	 */
	protected void setWorkingFolder(IRepositoryFile file) {
		// Resolved through BirtUtil using the task type and the engine context.
		workingFolder = BirtUtil.getWorkingFolder(file, taskType, jremContext);
	}
}
