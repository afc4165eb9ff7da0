package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IOutputRepositoryFile;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Renders a page, a page range or a reportlet of a document, extracts it as
 * CSV/PSV/TSV or prints it.
 */
public interface IViewReportTask extends IReportDocumentOperationTask
{
	/**
	 * @param outputFormat output format; null or "" for the viewer
	 */
	void setOutputFormat(String outputFormat);

	void setOutputStream(OutputStream output);

	/**
	 * @param outputFile optional output file; receives the page count,
	 *            required for PostScript printing
	 */
	void setOutputFile(IOutputRepositoryFile outputFile);

	/**
	 * @param parameters conversion options
	 */
	void setParameters(List<ReportParameterValue> parameters);

	void setViewProperties(Map viewProperties);

	void setPageRange(String pageRange);

	void setPageId(String pageId);

	void setGadget(String gadget);

	/**
	 * Sets the design instance (IRunnable) kept for a transient document.
	 */
	void setReportDesign(Object reportDesign);

	void setPrinterName(String printerName);

	void setPrinterOptions(Map printerOptions);

	/**
	 * @param metaDataFilter an IMetadataFilter
	 */
	void setMetaDataFilter(Object metaDataFilter);

	void setConnectionHandle(String connectionHandle);

	void setIsAsynchronousJob(boolean isAsynchronousJob);

	/**
	 * @return output properties, e.g. "ActiveIDs", "ClientInitialize"
	 */
	Map<String, Object> getOutputProperties();

	boolean isPLSEnabled();
}
