/*
 * Finds the page on which a bookmark, taken from the "bookMark" property, appears in the task's
 * report document, and stores it as a string in the inherited pageNumber field. doTask builds a
 * BIRT render task over the document obtained from ReportDocumentManager, applies the application
 * context and the user's ACL, and asks the task for the bookmark's page number. closeTask then
 * closes the task and drops the document reference, and cancel forwards to the render task.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.GetPageNumberTaskBase;
import com.obvivio.reportapi.engine.IGetPageNumber;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.IRenderTask;

public class GetPageNumberTask extends GetPageNumberTaskBase implements
		IGetPageNumber
{
	private static Logger logger = java.util.logging.Logger
			.getLogger(GetPageNumberTask.class.getName());
	private DocumentReference documentRef = null;
	private IRenderTask task = null;

	public GetPageNumberTask(IReportEngine engine)
	{
		super(engine);
	}

	private void closeTask()
	{
		if (this.task != null)
		{
			this.task.close();
			this.task = null;
		}
		if (this.documentRef != null)
			this.documentRef = null;
	}

	protected void setWorkingFolder(IRepositoryFile file) {
		this.workingFolder = BirtUtil.getWorkingFolder(file, taskType, jremContext);
	}

	public void doTask() throws JREMException
	{
		logger
				.log(
						Level.INFO,
						"Start BIRT GetPageNumberTask execution.\n"
								+ "SoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time {4}",
						new Object[] { getSoapRequestID(),
								new Integer(this.taskID),
								this.reportFile == null ? "" : this.reportFile
										.getLogicalPath(), getVolumeName(),
								JremUtil.formatCurrentTime() });

		String bookMark = null;
		if (this.properties != null) {
			bookMark = (String) properties.get("bookMark");
		}
		// Missing properties or a missing bookmark fail with 17016 before any document or task is
		// created; engine failures below reuse the same code.
		if (bookMark == null) {
			throw new JREMException(17016,
					"bookmark is null.", locale);
		}

		try
		{
			this.documentRef = ReportDocumentManager.getInstance()
					.getReportDocumentByTask(jremContext, reportFile, sessionInfo.getVolumeName());
			this.task = BirtUtil.getBIRTEngine(this).createRenderTask(
						this.documentRef.getReportDocument(this));
			Map appContext = BirtUtil.prepareAppContext(this);
			this.task.setAppContext(appContext);
			List userACL = getUserACL();
			if (userACL != null) {
				// The ACL is set before getPageNumber, so the lookup runs under this user's ACL.
				this.task.setUserACL((String[]) userACL.toArray(new String[0]));
				}
			JremUtil.logTimeOfTask("Engine Task RenderTask getPageNumber start.");
			// The engine's numeric result is stored as text, so a page number of 3 becomes "3".
			this.pageNumber = String.valueOf(this.task.getPageNumber(bookMark));
			JremUtil.logTimeOfTask("Engine Task RenderTask getPageNumber end.");
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "GetPageNumberTask: " + e.getClass().toString(), e);
			throw new JREMException(17016,
					e.getLocalizedMessage(), e, locale);
		}
		finally
		{
			// Runs on both success and failure, so the render task is closed even when
			// getPageNumber throws.
			closeTask();
			JremUtil.logTimeOfTask("End BIRT GetPageNumberTask.");
		}
	}
	
	public void cancel() {
		// task is null before doTask creates it and after closeTask clears it.
		BirtUtil.cancel(task);
		super.cancel();
	}
}
