/*
 * Resolves a bookmark to the BIRT instance ID of the element it marks in the task's report
 * document, reading the bookmark from the "bookMark" entry of the properties map. The map must be
 * supplied through setProperties before doTask runs. The result is read afterwards through
 * getInstanceId and stays null when BIRT finds no instance for the bookmark. The document
 * reference comes from ReportDocumentManager for the task's report file and volume, and closeTask
 * drops it once the lookup ends.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.IGetInstanceIdTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.ReportDocumentOperationTask;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;

import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.InstanceID;

public class GetInstanceIdTask extends ReportDocumentOperationTask implements
		IGetInstanceIdTask
{
	protected Map properties = null;
	private String instanceId = null;
	private DocumentReference documentRef = null;

	public GetInstanceIdTask(IReportEngine engine)
	{
		super(engine, 20);
	}

	protected void setWorkingFolder(IRepositoryFile file) {
		workingFolder = BirtUtil.getWorkingFolder(file, taskType, jremContext);
	}

	public void doTask() throws JREMException
	{
		logger
				.log(
						Level.INFO,
						"Start BIRT GetInstanceIdTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
						new Object[] { getSoapRequestID(),
								new Integer(this.taskID),
								reportFile == null ? "" : reportFile.getLogicalPath(),
								getVolumeName(), JremUtil.formatCurrentTime() });

		String bookMark = null;
		if (this.properties != null) {
			bookMark = (String) this.properties.get("bookMark");
		}
		// A missing map or bookmark fails with 17016 before any document is fetched, and so before
		// the try whose finally logs the end time.
		if (bookMark == null) {
			throw new JREMException(17016,
					"bookmark is null.", locale);
		}

		try
		{
			this.documentRef = ReportDocumentManager.getInstance()
					.getReportDocumentByTask(jremContext, reportFile, sessionInfo.getVolumeName());
			// The engine-level document is reached through two wrappers: first the reference, then
			// the ReportDocument it holds.
			IReportDocument iReportDocument = this.documentRef.getReportDocument().getReportDocument(this);

			JremUtil.logTimeOfTask("Engine Task IReportDocument getBookmarkInstance start.");
			InstanceID instanceID = iReportDocument.getBookmarkInstance(bookMark);
			JremUtil.logTimeOfTask("Engine Task IReportDocument getBookmarkInstance end.");
			if (instanceID != null)
				{
				this.instanceId = instanceID.toString();
				}

		}
		catch (Exception e)
		{
			// Every failure in the lookup, including one from fetching the document, is logged
			// with its stack trace and rethrown as 17069 with the cause attached.
			logger.log(Level.WARNING, "GetInstanceIdTask: " + e.getClass().toString(), e);
			throw new JREMException(17069,
					e.getLocalizedMessage(), e, locale);
		}
		finally
		{
			closeTask();
			JremUtil.logTimeOfTask("End BIRT GetInstanceIdTask.");
		}
	}

	private void closeTask()
	{
		// Only this task's reference is dropped; the document itself is not closed here.
		if (this.documentRef != null)
			this.documentRef = null;
	}
	
	public String dumpTask() {
		String ln = System.getProperty("line.separator");
		String bookMark = "";
		if (this.properties != null) {
			bookMark = (String) this.properties.get("bookMark");
		}
		// If the map exists but lacks the key, string concatenation prints bookmark=null; with no
		// map the value prints as empty.
		return (this.reportFile == null ? "" : this.reportFile.getFileInfo())
				+ ln + "bookmark=" + bookMark
				+ ln + dumpTaskGeneralInfo();
	}

	public String getInstanceId()
	{
		return instanceId;
	}

	public void setProperties(Map properties) 
	{
		this.properties = properties;
	}
}
