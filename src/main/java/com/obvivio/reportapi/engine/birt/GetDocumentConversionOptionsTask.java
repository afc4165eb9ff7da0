/*
 * Builds, for a BIRT report design or document, the list of output formats it can be converted to,
 * each with the options a caller may set. doTask checks the engine and the file type, stores the
 * engine's emitters in emitterList, then either walks every emitter or finds the single one
 * matching outputFormat. Each chosen emitter goes to a format-specific builder, which creates a
 * DocumentConversionOption, adds a page range option first and then appends the enabled options
 * the BIRT emitter reports. Report documents also get CSV, PSV and TSV entries built only from
 * fixed options. Every result is appended to the inherited conversionOptions list, which the
 * constructor creates and doTask never clears.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.common.localization.LocalUtil;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.DocumentConversionOption;
import com.obvivio.reportapi.engine.GetDocumentConversionOptionsTaskBase;
import com.obvivio.reportapi.engine.IGetDocumentConversionOptionsTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.NameValuePair;
import com.obvivio.reportapi.engine.ReportParameter;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EmitterInfo;
import org.eclipse.birt.report.engine.api.IPDFRenderOption;
import org.eclipse.birt.report.engine.emitter.config.IConfigurableOption;
import org.eclipse.birt.report.engine.emitter.config.IEmitterConfigurationManager;
import org.eclipse.birt.report.engine.emitter.config.IEmitterConfigurationManagerFactory;
import org.eclipse.birt.report.engine.emitter.config.IEmitterDescriptor;

/**
 * Engine - BIRT task object. Provide output formats along with the conversion
 * options supported for an input report type ReportDesign, ReportDocument.
 */
public class GetDocumentConversionOptionsTask extends
		GetDocumentConversionOptionsTaskBase implements
		IGetDocumentConversionOptionsTask {
	// Retrieve class name for log purposes.
	private static Logger logger = Logger.getLogger(ViewReportTask.class
			.getName());

	/**
	 * Shared by all instances and created once, the first time the class is loaded. It can be
	 * null; both places that read it check for null and then fall back to the emitter's own format
	 * name or treat the emitter as enabled.
	 */
	private static final IEmitterConfigurationManager configManager;
	static {
		// The factory is looked up by class name through the BIRT Platform instead of being
		// constructed directly.
		IEmitterConfigurationManagerFactory factory = (IEmitterConfigurationManagerFactory) Platform
				.createFactoryObject("org.eclipse.birt.report.engine.emitter.config.EmitterConfigurationManagerFactory"); //$NON-NLS-1$
		configManager = factory.createManager();
		if (configManager == null) {
			// something wrong. we cannot get the emitter configuration manager.
			logger.severe("fail to get the emitter configuration manager."); //$NON-NLS-1$
		}
	}

	/**
	 * Emitters reported by the underlying engine. doTask fills this field, and both collecting
	 * methods read it, so they must not run before doTask.
	 */
	private EmitterInfo[] emitterList;

	/**
	 * Resource bundle base name used for the localized display names, help texts and choice labels
	 * of the fixed options.
	 */
	private static final String resource = "com.obvivio.reportapi.resources.Messages"; //$NON-NLS-1$

	/**
	 * Constructor. Initializes the list of conversion options.
	 * 
	 * @param engine
	 *            IReportEngine object
	 */
	public GetDocumentConversionOptionsTask(IReportEngine engine) {
		// The base class receives the engine; doTask later casts it to BIRTEngine.
		super(engine);
		// A new list for each task instance. Results only accumulate, so running doTask twice on
		// the same instance appends a second set of entries.
		conversionOptions = new ArrayList<DocumentConversionOption>();
	}

	/**
	 * Collects the conversion options for the file type and output format.
	 * 
	 * @throws JREMException
	 */
	public void doTask() throws JREMException {
		// The placeholders {0} to {3} take the SOAP request ID, the task ID, the volume name and
		// the formatted current time, in that order.
		logger.log(
				Level.INFO,
				"Start BIRT GetDocumentConversionOptionsTask execution.\n" //$NON-NLS-1$
						+ "SoapRequestID: {0} TaskID: {1} " //$NON-NLS-1$
						+ "Volume: {2}" + " " + "Time: {3}", new Object[] { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						getSoapRequestID(), Integer.valueOf(taskID),
						getVolumeName(), JremUtil.formatCurrentTime() });

		// The cast assumes the task was built with a BIRTEngine; any other IReportEngine fails
		// here with a ClassCastException.
		IActuateReportEngine ae = ((BIRTEngine) reportEngine).getReportEngine();
		// The check stops the task before anything is collected, so conversionOptions stays empty
		// on this path.
		if (ae == null) {
			logger.log(
					Level.WARNING,
					"GetDocumentConversionOptionsTask: engine is null"); //$NON-NLS-1$
			// The error carries code 17024 with this class name and the task locale.
			throw new JREMException(
					17024,
					GetDocumentConversionOptionsTask.class.getName(), locale);
		}

		// this task is only processed in BIRT engine.
		if (fileType != null
				&& fileType.getReportEngineType() == 1) {
			// Only non-null file types whose engine type code is 1 reach this point. The emitter
			// list is fetched again on every run. A null or empty outputFormat then collects every
			// format; any other value collects only the matching one, or throws.
			this.emitterList = ae.getEmitterInfo();

			// If OutputFormat is not specified, return all the conversion
			// options.
			// If outputformat is specified, return the conversion options for
			// that specific output option.
			if (this.outputFormat == null || this.outputFormat.length() == 0)
				addAllConversionOptions();
			else
				checkAndAddConversionOptions();
		} else {
			// This covers both a null fileType and any other engine type code. String.valueOf
			// turns a null fileType into the text "null" instead of failing.
			throw new JREMException(
					17003,
					String.valueOf(fileType),
					ITask.taskTypeNames[12],
					locale);
		}
		// Logged only on success, because both exception paths leave the method before this line.
		JremUtil.logTimeOfTask("End BIRT GetDocumentConversionOptionsTask."); //$NON-NLS-1$
	}

	/**
	 * Sends one emitter to the builder for its format. The emitter is dropped only when a
	 * descriptor exists and reports itself disabled; with no manager or no descriptor it is kept.
	 * "PS" and "PostScript" both go to the PostScript builder, and any format not named here goes
	 * to the custom builder, which keeps the emitter's own format text and file extension.
	 */
	private void addConversionOptions(EmitterInfo emitterInfo) {
		// The descriptor is looked up by emitter ID in the task locale, the same lookup
		// getEmitterDisplayName performs.
		IEmitterDescriptor descriptor = configManager == null ? null
				: configManager.getEmitterDescriptor(emitterInfo.getID(), locale);
		if (descriptor == null
				|| (descriptor != null && descriptor.isEnabled())) {
			// Comparisons ignore case, so an emitter reporting "pdf" still reaches
			// addPDFConversionOptions, which stores the fixed name "PDF".
			if (emitterInfo.getFormat().equalsIgnoreCase(
					"PDF")) //$NON-NLS-1$
				addPDFConversionOptions(emitterInfo);
			else if (emitterInfo.getFormat().equalsIgnoreCase(
					"DOC")) //$NON-NLS-1$
				addDOCConversionOptions(emitterInfo);
			else if (emitterInfo.getFormat().equalsIgnoreCase(
					"PS") //$NON-NLS-1$
					|| emitterInfo.getFormat().equalsIgnoreCase(
							"PostScript")) //$NON-NLS-1$
				addPostScriptConversionOptions(emitterInfo);
			else if (emitterInfo.getFormat().equalsIgnoreCase(
					"PPT")) //$NON-NLS-1$
				addPPTConversionOptions(emitterInfo);
			else if (emitterInfo.getFormat().equalsIgnoreCase(
					"PPTX")) //$NON-NLS-1$
				addPPTXConversionOptions(emitterInfo);
			else if (emitterInfo.getFormat().equalsIgnoreCase(
					"XLS")) //$NON-NLS-1$
				addXLSConversionOptions(emitterInfo);
			else
				addCustomEmitterConversionOptions(emitterInfo);
		}
	}

	/**
	 * Check if outputFormat is not supported then throw exception, otherwise
	 * add conversion options for the outputFormat.
	 * 
	 * @throws JREMException
	 *             for no supported output format for the report type.
	 */
	private boolean checkAndAddConversionOptions() throws JREMException {
		// Returns true whenever it returns; every failure is reported by throwing JREMException
		// 17050, and doTask ignores the returned value.
		if (this.outputFormat != null && this.outputFormat.length() > 0) {
			// The requested name is first mapped to the engine's spelling, so every comparison
			// below uses the engine form. The mapped value is dereferenced, so it must not be
			// null.
			String engineOutputFormat = BirtUtil
					.convertToEngineOutputFormatName(outputFormat);
			// HTML is refused even when an HTML emitter exists, which matches
			// addAllConversionOptions also skipping HTML.
			if (engineOutputFormat.equalsIgnoreCase("HTML")) { //$NON-NLS-1$
				throw new JREMException(17050, fileType.toString(),
						this.outputFormat, locale);
			} else if (engineOutputFormat
					.equalsIgnoreCase("CSV") //$NON-NLS-1$
					|| engineOutputFormat.equalsIgnoreCase("PSV") //$NON-NLS-1$
					|| engineOutputFormat.equalsIgnoreCase("TSV")) { //$NON-NLS-1$
				// The delimited formats are not looked up among the emitters; they are offered
				// only for report documents, and a design file asking for one gets 17050.
				if (fileType.isReportDocument()) {
					if (engineOutputFormat
							.equalsIgnoreCase("CSV")) { //$NON-NLS-1$
						addCSVConversionOptions();
					} else if (engineOutputFormat
							.equalsIgnoreCase("PSV")) { //$NON-NLS-1$
						addPSVConversionOptions();
					} else if (engineOutputFormat
							.equalsIgnoreCase("TSV")) { //$NON-NLS-1$
						addTSVConversionOptions();
					}
				} else
					throw new JREMException(17050, fileType.toString(),
							this.outputFormat, locale);

			} else {
				// Stays false unless a visible emitter with the mapped format is found.
				boolean outputFormatExists = false;
				for (int i = 0; i < emitterList.length; i++) {
					if (emitterList[i] != null
							&& emitterList[i].getFormat() != null) {
						// A hidden emitter is never selected, even when its format matches. For
						// example, if only a hidden XLS emitter exists, a request that maps to
						// "XLS" ends in 17050.
						if (!emitterList[i].isHidden()
								&& (emitterList[i].getFormat()
										.equalsIgnoreCase(engineOutputFormat))) {
							outputFormatExists = true;
							addConversionOptions(emitterList[i]);
							// Stops at the first match, so at most one entry is added even if
							// several visible emitters share the format.
							break;
						}
					}
				}

				// A format with no visible emitter is reported with the same code as HTML and the
				// unsupported delimited cases.
				if (!outputFormatExists) {
					throw new JREMException(17050, fileType.toString(),
							this.outputFormat, locale);
				}
			}
		} else
			throw new JREMException(17050, fileType.toString(),
					this.outputFormat, locale);
		// Reached only after exactly one entry has been added for the requested format.
		return true;
	}

	/**
	 * Add optional output format and conversion options of emitterList to
	 * optional output format list(conversionOptions)
	 */
	private void addAllConversionOptions() {
		// Skips null entries, entries without a format, hidden emitters and HTML; the rest go
		// through addConversionOptions, which can still drop disabled emitters. For a report
		// document whose emitters are PDF, HTML and a hidden XLS, the result is PDF, then CSV, PSV
		// and TSV.
		for (int i = 0; i < emitterList.length; i++) {
			if (emitterList[i] != null && emitterList[i].getFormat() != null) {
				if (emitterList[i].isHidden()
						|| (emitterList[i].getFormat()
								.equalsIgnoreCase("HTML"))) { //$NON-NLS-1$
					continue;
				}
				addConversionOptions(emitterList[i]);
			}
		}
		// The delimited entries are always appended after the emitter-based ones, and only for
		// report documents.
		if (fileType.isReportDocument()) {
			addCSVConversionOptions();
			addPSVConversionOptions();
			addTSVConversionOptions();
		}
	}

	/**
	 * Returns the display name of the emitter. If the emitter configuration
	 * manager is not available or if no descriptor is found
	 * <code>EmitterInfo.getFormat()</code> is returned.
	 * 
	 * @param emitterInfo
	 *            Emitter info
	 * @return the emitter display name
	 */
	private String getEmitterDisplayName(EmitterInfo emitterInfo) {
		// The raw format is both the starting value and the fallback.
		String displayName = emitterInfo.getFormat();
		if (configManager == null) {
			return displayName;
		}
		// Looked up per call in the task locale, so the same emitter can display differently in
		// another locale.
		IEmitterDescriptor descriptor = configManager.getEmitterDescriptor(
				emitterInfo.getID(), locale);
		// A missing descriptor is logged but not treated as an error; the caller still gets the
		// format name.
		if (descriptor == null) {
			logger.warning("the emitter: " + emitterInfo.getID() //$NON-NLS-1$
					+ " has no descriptor for the locale: " + locale); //$NON-NLS-1$
			return displayName;
		}
		return descriptor.getDisplayName();
	}

	@SuppressWarnings("unchecked")
	private void addCustomEmitterConversionOptions(EmitterInfo emitterInfo) {

		// The only builder that passes the emitter's file extension, through the four-argument
		// constructor. The format keeps the emitter's original case.
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), emitterInfo.getFormat(),
				emitterInfo.getMimeType(), emitterInfo.getFileExtension());
		documentConversionOption.setDisplayName(getEmitterDisplayName(emitterInfo));

		ArrayList conversionOptionsList = new ArrayList();
		// Page range is added before the engine options, so it is always the first option of an
		// emitter-based entry.
		conversionOptionsList.add(createPageRangeOption(emitterInfo.getFormat()));
		addOptionsFromBirtEngine(conversionOptionsList, emitterInfo,
				emitterInfo.getFormat());
		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Appends the enabled options the emitter reports, read through the engine's own configuration
	 * manager rather than the static one. The outputFormat parameter shadows the field of the same
	 * name; it is the format used to build unique option names, such as "PDF". The PDF page
	 * overflow option is replaced by a PageStyle option, and PostScript printing options are
	 * dropped.
	 */
	private void addOptionsFromBirtEngine(ArrayList<ReportParameter> conversionOptionsList,
			EmitterInfo emitterInfo, String outputFormat) {
		// Adds the enabled options the BIRT engine reports for the emitter.
		IConfigurableOption[] emitterSpecificOptions = BirtUtil
				.getEmitterOptionsFromBirtEngine(
						emitterInfo,
						((BIRTEngine) reportEngine)
								.getEmitterConfigManager(), locale);
		// No engine options leaves only the page range option that the caller added.
		if (emitterSpecificOptions == null
				|| emitterSpecificOptions.length <= 0)
			return;
		for (int i = 0; i < emitterSpecificOptions.length; i++) {
			if (emitterSpecificOptions[i] == null
					|| !emitterSpecificOptions[i].isEnabled())
				continue;

			// The overflow option is recognized from the emitter ID together with the option name.
			boolean isPDFPageOverFlow = BirtUtil.isPDFPageOverFlow(
					emitterInfo.getID(), emitterSpecificOptions[i].getName());
			if (isPDFPageOverFlow) {
				// convert this property name to PageStyle.
				if (emitterSpecificOptions[i].getDefaultValue() != null) {
					// The default is cast to Integer, so the overflow option's default must be an
					// Integer; createPageStyleOption maps it to one of its string choices.
					conversionOptionsList.add(createPageStyleOption(
							outputFormat,
							((Integer) emitterSpecificOptions[i]
									.getDefaultValue()).intValue()));
				} else {
					// Without a default no PageStyle option is added, and the overflow option is
					// still skipped.
					logger.log(
							Level.WARNING,
							"The emitter: " + emitterInfo.getID() //$NON-NLS-1$
									+ " does not have default value for PageStyle"); //$NON-NLS-1$
				}
				// Continues so the overflow option is not also added under its own name.
				continue;
			}

			// postscript printing options are not offered here.
			if (BirtUtil.isPostscriptPrintingOption(emitterInfo.getID(),
					emitterSpecificOptions[i].getName())) {
				// These options are left out of the list altogether.
				continue;
			}

			// The unique name combines the file type, the output format and the engine option
			// name, so identical option names from different formats do not collide.
			String name = JremUtil.getConversionOptionUniqueName(this.fileType,
					outputFormat, emitterSpecificOptions[i].getName());
			String displayName = emitterSpecificOptions[i].getDisplayName();
			String cascadingName = null;
			String promptText = emitterSpecificOptions[i].getToolTip();
			Object defaultValue = emitterSpecificOptions[i].getDefaultValue();
			// Engine display and data types are translated into the numeric codes that
			// ReportParameter stores.
			int controlType = convertToJREMControlType(emitterSpecificOptions[i]
					.getDisplayType());
			int dataType = convertToJREMDataType(emitterSpecificOptions[i]
					.getDataType());
			// Options from the engine are never required and never ad hoc.
			boolean isRequired = false;
			boolean isAdHoc = false;
			// default value as text for the selection list.
			String defaultValueText = ParameterValueUtil.getIParameterValueFromObject(
					defaultValue, dataType).getValue(LocaleManager.instance().getLocale(locale.getLanguage() + "_" + locale.getCountry())); //$NON-NLS-1$

			// The default text computed above is formatted in the locale built from the task
			// locale's language and country joined by "_", and is passed to the selection list
			// conversion.
			ArrayList conversionOptionsSelectList = null;

			// A select list is built only when the option has at least one choice; otherwise it
			// stays null on the parameter.
			if (emitterSpecificOptions[i].getChoices() != null
					&& emitterSpecificOptions[i].getChoices().length > 0) {
				conversionOptionsSelectList = BirtUtil
						.convertBIRTSelectionList2JREM(Arrays
								.asList(emitterSpecificOptions[i].getChoices()),
								locale, dataType, controlType,
								defaultValueText, true);
			}

			// Uses the ten-argument overload with a null cascading name, so no cascade parent is
			// set.
			conversionOptionsList.add(createReportParameter(name, displayName,
					controlType, dataType, defaultValue,
					conversionOptionsSelectList, isRequired, isAdHoc,
					promptText, cascadingName));
		}
	}

	/**
	 * Maps BOOLEAN to 1, FLOAT to 4, INTEGER to 5 and STRING to 0. For example, a FLOAT option
	 * becomes 4. Any other value, including null, is logged and mapped to 0.
	 */
	private int convertToJREMDataType(IConfigurableOption.DataType dataType) {
		if (dataType == IConfigurableOption.DataType.BOOLEAN)
			return 1;
		else if (dataType == IConfigurableOption.DataType.FLOAT)
			return 4;
		else if (dataType == IConfigurableOption.DataType.INTEGER)
			return 5;
		else if (dataType == IConfigurableOption.DataType.STRING)
			return 0;
		// Reached only when none of the four known types matched.
		logger.warning("Invalid data type: " + dataType); //$NON-NLS-1$
		// as default, data type will be string.
		return 0;
	}

	/**
	 * Maps CHECKBOX to 2, COMBO to 3, INPUTCOMBO to 4 and TEXT to 0. Any other value, including
	 * null, is logged and mapped to 0.
	 */
	private int convertToJREMControlType(IConfigurableOption.DisplayType displayType) {
		if (displayType == IConfigurableOption.DisplayType.CHECKBOX)
			return 2;
		else if (displayType == IConfigurableOption.DisplayType.COMBO)
			return 3;
		else if (displayType == IConfigurableOption.DisplayType.INPUTCOMBO)
			return 4;
		else if (displayType == IConfigurableOption.DisplayType.TEXT)
			return 0;
		logger.warning("Invalid control type: " + displayType); //$NON-NLS-1$
		// as default, control type will be textbox.
		return 0;
	}

	/**
	 * The fixed name "PPT" is used both for the entry and inside every option name, so the two
	 * always match whatever case the emitter reported. The three-argument constructor takes no
	 * file extension.
	 */
	@SuppressWarnings("unchecked")
	private void addPPTConversionOptions(EmitterInfo emitterInfo) {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "PPT", emitterInfo.getMimeType()); //$NON-NLS-1$
		documentConversionOption.setDisplayName(getEmitterDisplayName(emitterInfo));
		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createPageRangeOption("PPT")); //$NON-NLS-1$
		addOptionsFromBirtEngine(conversionOptionsList, emitterInfo, "PPT"); //$NON-NLS-1$
		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Same pattern as the PPT builder, with "PPTX" as the fixed format name.
	 */
	@SuppressWarnings("unchecked")
	private void addPPTXConversionOptions(EmitterInfo emitterInfo) {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "PPTX", emitterInfo.getMimeType()); //$NON-NLS-1$
		documentConversionOption.setDisplayName(getEmitterDisplayName(emitterInfo));
		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createPageRangeOption("PPTX")); //$NON-NLS-1$
		addOptionsFromBirtEngine(conversionOptionsList, emitterInfo, "PPTX"); //$NON-NLS-1$
		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Not backed by an emitter, so no display name is set and the MIME type is fixed. The six
	 * options always come in the same order: table name, column list (which cascades from the
	 * table name), export data type, locale neutral format, encoding and maximum rows.
	 */
	@SuppressWarnings("unchecked")
	private void addTSVConversionOptions() {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "TSV", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$

		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createTableNameOption("TSV")); //$NON-NLS-1$
		conversionOptionsList.add(createColumnListOption("TSV")); //$NON-NLS-1$
		conversionOptionsList
				.add(createExportDataTypeOption("TSV")); //$NON-NLS-1$
		conversionOptionsList
				.add(createLocaleNeutralFormatOption("TSV")); //$NON-NLS-1$
		conversionOptionsList.add(createEncodingOption("TSV")); //$NON-NLS-1$
		conversionOptionsList.add(createMaxRowsOption("TSV")); //$NON-NLS-1$

		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Identical to the TSV and CSV builders except for the format name, so a change to one of the
	 * three usually has to be repeated in the other two.
	 */
	@SuppressWarnings("unchecked")
	private void addPSVConversionOptions() {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "PSV", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$

		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createTableNameOption("PSV")); //$NON-NLS-1$
		conversionOptionsList.add(createColumnListOption("PSV")); //$NON-NLS-1$
		conversionOptionsList
				.add(createExportDataTypeOption("PSV")); //$NON-NLS-1$
		conversionOptionsList
				.add(createLocaleNeutralFormatOption("PSV")); //$NON-NLS-1$
		conversionOptionsList.add(createEncodingOption("PSV")); //$NON-NLS-1$
		conversionOptionsList.add(createMaxRowsOption("PSV")); //$NON-NLS-1$

		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Same fixed option set and order as the TSV builder, under the name "CSV".
	 */
	@SuppressWarnings("unchecked")
	private void addCSVConversionOptions() {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "CSV", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$

		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createTableNameOption("CSV")); //$NON-NLS-1$
		conversionOptionsList.add(createColumnListOption("CSV")); //$NON-NLS-1$
		conversionOptionsList
				.add(createExportDataTypeOption("CSV")); //$NON-NLS-1$
		conversionOptionsList
				.add(createLocaleNeutralFormatOption("CSV")); //$NON-NLS-1$
		conversionOptionsList.add(createEncodingOption("CSV")); //$NON-NLS-1$
		conversionOptionsList.add(createMaxRowsOption("CSV")); //$NON-NLS-1$

		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Emitter-based like PDF: page range first, then the engine options, all under the fixed name
	 * "XLS".
	 */
	@SuppressWarnings("unchecked")
	private void addXLSConversionOptions(EmitterInfo emitterInfo) {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "XLS", emitterInfo.getMimeType()); //$NON-NLS-1$
		documentConversionOption.setDisplayName(getEmitterDisplayName(emitterInfo));
		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createPageRangeOption("XLS")); //$NON-NLS-1$
		addOptionsFromBirtEngine(conversionOptionsList, emitterInfo, "XLS"); //$NON-NLS-1$

		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Stored as "PS" even when the emitter reported "PostScript", and "PS" is also used in the
	 * option names.
	 */
	@SuppressWarnings("unchecked")
	private void addPostScriptConversionOptions(EmitterInfo emitterInfo) {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "PS", emitterInfo.getMimeType()); //$NON-NLS-1$
		documentConversionOption.setDisplayName(getEmitterDisplayName(emitterInfo));
		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createPageRangeOption("PS")); //$NON-NLS-1$
		addOptionsFromBirtEngine(conversionOptionsList, emitterInfo, "PS"); //$NON-NLS-1$
		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Emitter-based, under the fixed name "DOC".
	 */
	@SuppressWarnings("unchecked")
	private void addDOCConversionOptions(EmitterInfo emitterInfo) {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "DOC", emitterInfo.getMimeType()); //$NON-NLS-1$
		documentConversionOption.setDisplayName(getEmitterDisplayName(emitterInfo));
		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createPageRangeOption("DOC")); //$NON-NLS-1$
		addOptionsFromBirtEngine(conversionOptionsList, emitterInfo, "DOC"); //$NON-NLS-1$
		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Emitter-based, under the fixed name "PDF". The page overflow option of this emitter is the
	 * one addOptionsFromBirtEngine turns into PageStyle.
	 */
	@SuppressWarnings("unchecked")
	private void addPDFConversionOptions(EmitterInfo emitterInfo) {
		DocumentConversionOption documentConversionOption = new DocumentConversionOption(
				fileType.toString(), "PDF", emitterInfo.getMimeType()); //$NON-NLS-1$
		documentConversionOption.setDisplayName(getEmitterDisplayName(emitterInfo));
		ArrayList conversionOptionsList = new ArrayList();
		conversionOptionsList.add(createPageRangeOption("PDF")); //$NON-NLS-1$
		addOptionsFromBirtEngine(conversionOptionsList, emitterInfo, "PDF"); //$NON-NLS-1$
		documentConversionOption.setConversionOptions(conversionOptionsList);
		conversionOptions.add(documentConversionOption);
	}

	/**
	 * Turns an engine page overflow constant into a string default. FIT_TO_PAGE_SIZE gives
	 * "fitToWholePage", ENLARGE_PAGE_SIZE gives "actualSize", and OUTPUT_TO_MULTIPLE_PAGES or any
	 * other value gives "auto". Each possible default is also one of the three choice values
	 * below, so the default is always present in the list.
	 */
	private ReportParameter createPageStyleOption(String outputFormat,
			int pageStyle) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "PageStyle"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.page.style", locale); //$NON-NLS-1$
		// Every branch of the switch overwrites this value, including default.
		String defaultValue = "auto"; //$NON-NLS-1$
		switch (pageStyle) {
		case IPDFRenderOption.FIT_TO_PAGE_SIZE:
			defaultValue = "fitToWholePage"; //$NON-NLS-1$
			break;
		case IPDFRenderOption.ENLARGE_PAGE_SIZE:
			defaultValue = "actualSize"; //$NON-NLS-1$
			break;
		case IPDFRenderOption.OUTPUT_TO_MULTIPLE_PAGES:
			defaultValue = "auto"; //$NON-NLS-1$
			break;
		default:
			defaultValue = "auto"; //$NON-NLS-1$
			break;
		}
		String promptText = LocalUtil
				.getLocalizedString(
						resource,
						"jrem.option.page.style.help.text", //$NON-NLS-1$
						locale);
		// Codes 3 and 0 are the ones the conversion methods give for COMBO and STRING.
		int controlType = 3;
		int dataType = 0;
		@SuppressWarnings("unchecked")
		ArrayList conversionOptionsSelectList = new ArrayList();
		NameValuePair nv = new NameValuePair();
		nv.setName(LocalUtil.getLocalizedString(
				resource, "jrem.option.page.style.auto", locale)); //$NON-NLS-1$
		nv.setValue("auto"); //$NON-NLS-1$

		NameValuePair nv1 = new NameValuePair();
		nv1.setName(LocalUtil.getLocalizedString(resource,
				"jrem.option.page.style.actuate.size", locale)); //$NON-NLS-1$
		nv1.setValue("actualSize"); //$NON-NLS-1$

		NameValuePair nv2 = new NameValuePair();
		nv2.setName(LocalUtil.getLocalizedString(resource,
				"jrem.option.page.style.fit.to.whole.page", locale)); //$NON-NLS-1$
		nv2.setValue("fitToWholePage"); //$NON-NLS-1$

		// The choices are listed in the order auto, actualSize, fitToWholePage, with localized
		// labels and fixed values.
		conversionOptionsSelectList.add(nv);
		conversionOptionsSelectList.add(nv1);
		conversionOptionsSelectList.add(nv2);

		boolean isRequired = false;
		boolean isAdHoc = false;
		// The nine-argument overload sets no cascade parent.
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, conversionOptionsSelectList, isRequired, isAdHoc,
				promptText);
	}

	@SuppressWarnings("unused")
	private ReportParameter createTextWrappingOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "TextWrapping"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.text.wrapping", locale); //$NON-NLS-1$
		Object defaultValue = Boolean.TRUE;
		int controlType = 2;
		int dataType = 1;
		boolean isRequired = false;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, null, isRequired);
	}

	@SuppressWarnings("unused")
	private ReportParameter createFontSubstitutionOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "FontSubstitution"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.font.substitution", locale); //$NON-NLS-1$
		Object defaultValue = Boolean.TRUE;
		int controlType = 2;
		int dataType = 1;
		boolean isRequired = false;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, null, isRequired);
	}

	/**
	 * Same shape as the text wrapping option, under the name "BIDIProcessing".
	 */
	private ReportParameter createBIDIProcessingOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "BIDIProcessing"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.bidi.processing", locale); //$NON-NLS-1$
		Object defaultValue = Boolean.TRUE;
		int controlType = 2;
		int dataType = 1;
		boolean isRequired = false;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, null, isRequired);
	}

	/**
	 * A free text string option with no default, so createReportParameter leaves its default
	 * unset. The help text comes from the bundle.
	 */
	private ReportParameter createPageRangeOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "PageRange"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.page.range", locale); //$NON-NLS-1$
		Object defaultValue = null;
		int controlType = 0;
		int dataType = 0;
		boolean isRequired = false;
		String promptText = LocalUtil.getLocalizedString(
				resource, "jrem.option.page.range.help.text", locale); //$NON-NLS-1$
		boolean isAdHoc = false;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, null, isRequired, isAdHoc, promptText);
	}

	/**
	 * Uses control code 3, as for COMBO, but passes a null select list and no default.
	 */
	private ReportParameter createTableNameOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "TableName"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.table.name", locale); //$NON-NLS-1$
		Object defaultValue = null;
		int controlType = 3;
		int dataType = 0;
		boolean isRequired = false;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, null, isRequired);
	}

	@SuppressWarnings("unchecked")
	private ReportParameter createColumnListOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "ColumnList"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.column.name", locale); //$NON-NLS-1$
		Object defaultValue = null;
		int controlType = 0;
		int dataType = 0;
		boolean isRequired = false;
		ArrayList conversionOptionsSelectList = new ArrayList();
		conversionOptionsSelectList.add(new NameValuePair());

		// the column list cascades from the table name option.
		String groupName = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "TableName"); //$NON-NLS-1$
		String promptText = null;
		boolean isAdHoc = true;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, conversionOptionsSelectList, isRequired, isAdHoc,
				promptText, groupName);
	}

	/**
	 * A checkbox boolean option defaulting to false.
	 */
	private ReportParameter createExportDataTypeOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "ExportColumnDataType"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(resource,
				"jrem.option.name.export.data.type", locale); //$NON-NLS-1$
		Object defaultValue = Boolean.FALSE;
		int controlType = 2;
		int dataType = 1;
		boolean isRequired = false;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, null, isRequired);
	}

	/**
	 * Same shape as the export data type option: a checkbox defaulting to false.
	 */
	private ReportParameter createLocaleNeutralFormatOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "LocaleNeutralFormat"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(resource,
				"jrem.option.name.locale.neutral.format", locale); //$NON-NLS-1$
		Object defaultValue = Boolean.FALSE;
		int controlType = 2;
		int dataType = 1;
		boolean isRequired = false;
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, null, isRequired);
	}

	@SuppressWarnings("unchecked")
	private ReportParameter createEncodingOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "Encoding"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.encoding", locale); //$NON-NLS-1$
		Object defaultValue = "UTF-8"; //$NON-NLS-1$
		int controlType = 3;
		int dataType = 0;
		boolean isRequired = false;
		ArrayList conversionOptionsSelectList = new ArrayList();
		NameValuePair nv = new NameValuePair();
		nv.setName("UTF-8"); //$NON-NLS-1$
		nv.setValue("UTF-8"); //$NON-NLS-1$

		NameValuePair nv1 = new NameValuePair();
		nv1.setName("UTF-16LE"); //$NON-NLS-1$
		nv1.setValue("UTF-16LE"); //$NON-NLS-1$

		conversionOptionsSelectList.add(nv);
		conversionOptionsSelectList.add(nv1);

		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, conversionOptionsSelectList, isRequired);
	}

	@SuppressWarnings("unchecked")
	private ReportParameter createMaxRowsOption(String outputFormat) {
		String name = JremUtil.getConversionOptionUniqueName(this.fileType,
				outputFormat, "MaximumRows"); //$NON-NLS-1$
		String displayName = LocalUtil.getLocalizedString(
				resource, "jrem.option.name.maximum.rows", locale); //$NON-NLS-1$
		Object defaultValue = Integer.valueOf(-1); // -1 means no limit
		int controlType = 4;
		int dataType = 5;
		boolean isRequired = false;
		ArrayList conversionOptionsSelectList = new ArrayList();
		NameValuePair nv = new NameValuePair();
		nv.setName(LocalUtil.getLocalizedString(resource,
				"jrem.option.no.limit", locale)); //$NON-NLS-1$
		nv.setValue("-1"); //$NON-NLS-1$
		conversionOptionsSelectList.add(nv);

		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, conversionOptionsSelectList, isRequired);
	}

	/**
	 * Convenience overload: not ad hoc, no help text and no cascade parent.
	 */
	@SuppressWarnings("unchecked")
	private ReportParameter createReportParameter(String name,
			String displayName, int controlType, int dataType,
			Object defaultValue, ArrayList selectNameValueList,
			boolean isRequired) {
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, selectNameValueList, isRequired, false, null);
	}

	/**
	 * Forwards to the ten-argument overload with a null group name and false as the ad hoc flag,
	 * so parameters built through this overload are never ad hoc, whatever isAdHoc holds.
	 */
	@SuppressWarnings("unchecked")
	private ReportParameter createReportParameter(String name,
			String displayName, int controlType, int dataType,
			Object defaultValue, ArrayList selectNameValueList,
			boolean isRequired, boolean isAdHoc, String promptText) {
		return createReportParameter(name, displayName, controlType, dataType,
				defaultValue, selectNameValueList, isRequired, false,
				promptText, null);
	}

	/**
	 * Fills a ReportParameter from the given values. An empty value is allowed exactly when
	 * isRequired is false, and every caller here passes false. The hidden, password and
	 * default-is-null flags are always false, and the group name is always cleared.
	 */
	@SuppressWarnings("unchecked")
	private ReportParameter createReportParameter(String name,
			String displayName, int controlType, int dataType,
			Object defaultValue, ArrayList selectNameValueList,
			boolean isRequired, boolean isAdHoc, String promptText,
			String groupName) {
		ReportParameter rp = new ReportParameter();
		rp.setName(name);
		rp.setDisplayName(displayName);
		rp.setControlType(controlType);
		rp.setDataType(dataType);
		rp.setAllowEmptyValue(!isRequired);

		// ad hoc text options are typed as string; the real type goes to the column type.
		if (controlType == 0 && isAdHoc) {
			rp.setIsAdHoc(true);
			rp.setDataType(0);
			rp.setColumnType(dataType);
			rp.setColumnName("");
		} else {
			rp.setIsAdHoc(false);
		}
		rp.setHelpText(promptText);
		// A cascade parent is set only when a group name is given, which among the callers here
		// happens only for the column list.
		if (groupName != null)
			rp.setCascadingParentName(groupName);
		// A null default leaves the default unset, as for page range and table name.
		if (defaultValue != null) {
			// Converts with the parameter's current data type, so an ad hoc option's default is
			// formatted as a string. For example, maximum rows converts Integer -1 with type 5 in
			// the locale built from language "_" country.
			rp.setDefaultValue(ParameterValueUtil
					.getIParameterValueFromObject(defaultValue, rp
							.getDataType())
					.getValue(LocaleManager.instance().getLocale(locale.getLanguage()
							+ "_" + locale.getCountry())));
		}
		// The select list is stored as passed and may be null.
		rp.setSelectNameValueList(selectNameValueList);
		rp.setGroupName(null);
		rp.setIsDefaultValueNull(false);
		rp.setIsHidden(false);
		rp.setIsPassword(false);
		return rp;
	}
}
