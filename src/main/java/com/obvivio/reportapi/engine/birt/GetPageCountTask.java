/*
 * Computes the total page count of a BIRT report or dashboard document for the current user's ACL,
 * storing it in the inherited pageCount and reportCompleted fields. doTask first resolves the
 * document through ReportDocumentManager. For types other than dashboard, a count already cached
 * on the ReportDocument for the same ACL is returned without building any engine task. Otherwise a
 * render task (report) or a dashboard render task is built, given the application context and ACL,
 * and asked for its total pages; the count is cached back only once the document is complete.
 * closeTask releases whichever task was created, and cancel forwards to both.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDashboardRenderTask;
import com.obvivio.birt.report.engine.api.IDashboardRunnable;
import com.obvivio.reportapi.engine.GetPageCountBase;
import com.obvivio.reportapi.engine.IGetPageCount;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocument;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.RepositoryFileException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;

public class GetPageCountTask extends GetPageCountBase implements
		IGetPageCount
{
	private static Logger logger = java.util.logging.Logger
			.getLogger(GetPageCountTask.class.getName());
	private DocumentReference documentRef = null;
	/**
	 * Set through setGadget before doTask; it is passed to the dashboard error check and to the
	 * dashboard render task, and is not used for plain reports.
	 */
	private String gadget = null;
	/**
	 * At most one of task and dashboardTask is created per doTask, chosen by the report type;
	 * closeTask closes and clears both.
	 */
	private IRenderTask task = null;
	private IDashboardRenderTask dashboardTask = null;

	public GetPageCountTask(IReportEngine engine)
	{
		super(engine);
	}

	public void doTask() throws JREMException
	{
		logger
				.log(
						Level.INFO,
						"Start BIRT GetPageCountTask execution.\n"
								+ "SoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}",
						new Object[] { getSoapRequestID(),
								new Integer(this.taskID),
								this.reportFile == null ? "" : this.reportFile
										.getLogicalPath(), getVolumeName(),
								JremUtil.formatCurrentTime() });

		try
		{
			// This call must come first: it sets documentRef, which every later step dereferences,
			// and it may fill in the archive file and object IDs on the session.
			getReportDocument();
			List userACL = null;
			BIRTReportType reportType = this.documentRef.getReportDocument().getBIRTReportType();
			/*
			 * For Dashboard the cached page count is not used, so we will get
			 * the total pageCount each time from BIRT engine
			 */
			if (reportType != BIRTReportType.DASHBOARD)
			{
				Long pageCountObj = getCachedPageCount();

				if (pageCountObj != null)
				{
					this.pageCount = pageCountObj.longValue();
					this.reportCompleted = true;
					// The finally block still runs closeTask here; no engine task exists yet, so
					// it only clears documentRef.
					return;
				}
			}

			IActuateReportEngine birtEngine = BirtUtil.getBIRTEngine(this);
			IReportDocument iReportDocument = null;

			// A type that is neither REPORT nor DASHBOARD creates no task, so all the
			// type-specific steps below are skipped and pageCount keeps its previous value.
			if (reportType == BIRTReportType.REPORT)
			{
				iReportDocument = this.documentRef.getReportDocument(this);
				BirtUtil.checkDocumentError(iReportDocument);
	
				this.task = birtEngine.createRenderTask(iReportDocument);
			}

			if (reportType == BIRTReportType.DASHBOARD)
			{
				this.dashboardTask = birtEngine
						.createDashboardRenderTask();
				IDashboardDocument dashboardDoc = this.documentRef.getDashboardDocument(this);
				BirtUtil.checkDocumentError(dashboardDoc, this.gadget);
	
				this.dashboardTask.setDashboardDocument(dashboardDoc);
				// The runnable is the transient design cached in ReportDesignCacheManager under
				// the same key as the report document.
				this.dashboardTask
						.setDashboardRunnable((IDashboardRunnable) ReportDesignCacheManager
								.getInstance().findTransientReportDesign(
										this.documentRef.getReportDocument().getKey()));
				this.dashboardTask.setGadget(this.gadget);
			}

			Map appContext = BirtUtil.prepareAppContext(this);
			if (reportType == BIRTReportType.REPORT)
			{
				this.task.setAppContext(appContext);
			}
			if (reportType == BIRTReportType.DASHBOARD)
			{
				this.dashboardTask.setAppContext(appContext);
			}

			// A null ACL leaves both tasks without an ACL; the same value, null or not, is passed
			// along when the count is stored below.
			userACL = getUserACL();
			if (userACL != null)
			{
				if (reportType == BIRTReportType.REPORT)
				{
					this.task.setUserACL((String[]) userACL
							.toArray(new String[0]));
				}
				if (reportType == BIRTReportType.DASHBOARD)
				{
					this.dashboardTask.setUserACL((String[]) userACL
							.toArray(new String[0]));
				}
			}

			if (reportType == BIRTReportType.REPORT)
			{
				JremUtil.logTimeOfTask("Engine Task RenderTask getTotalPage start.");
				if (reportType == BIRTReportType.REPORT)
				{
					this.pageCount = this.task.getTotalPage();
				}
				JremUtil.logTimeOfTask("Engine Task RenderTask getTotalPage end.");
				// The count of an incomplete document is returned but not cached, so the next call
				// recomputes it.
				this.reportCompleted = iReportDocument.isComplete();
			}
			if (reportType == BIRTReportType.DASHBOARD)
			{
				JremUtil.logTimeOfTask("Engine Task DashboardRenderTask getTotalPage start.");
				this.pageCount = this.dashboardTask.getTotalPage();
				JremUtil.logTimeOfTask("Engine Task DashboardRenderTask getTotalPage end.");
				this.reportCompleted = true;
			}
			/*
			 * Store the page count on the report document for this user ACL
			 */
			if (this.reportCompleted == true)
			{
				// Dashboard counts are stored as well, even though the cached lookup above is
				// skipped for dashboards.
				this.documentRef.getReportDocument().setPageCount(this.pageCount, userACL);
			}
		}
		catch (Exception e)
		{
			// Any failure, including those raised by the document error checks or the document
			// lookup, surfaces as 17015 with the cause attached.
			logger.log(Level.WARNING, "GetPageCountTask: " + e.getClass().toString(), e);
			throw new JREMException(17015,
					e.getLocalizedMessage(), e, locale);
		}
		finally
		{
			closeTask();
			JremUtil.logTimeOfTask("End BIRT GetPageCountTask.");
		}
	}

	private void getReportDocument() throws RepositoryFileException,
			JREMException, RepositoryException, EngineException, IOException,
			IllegalAccessException
	{
		this.documentRef = ReportDocumentManager.getInstance()
				.getReportDocumentByTask(jremContext, reportFile, sessionInfo.getVolumeName());
		ReportDocument document = this.documentRef.getReportDocument();
		// Session IDs are filled in only when unset, so values already placed on the session are
		// kept.
		if (this.sessionInfo.getArchiveFileId() == null)
			this.sessionInfo.setArchiveFileId(document.getKey());
		if (this.sessionInfo.getObjectId() == null)
			this.sessionInfo.setObjectId(this.reportFile.getObjectID());
	}

	private Long getCachedPageCount()
	{
		// A null result, meaning nothing is stored for this ACL, makes doTask fall through to
		// building an engine task.
		return this.documentRef.getReportDocument().getPageCount(getUserACL());
	}

	private void closeTask()
	{
		if (this.task != null)
		{
			this.task.close();
			this.task = null;
		}

		if (this.dashboardTask != null)
		{
			this.dashboardTask.close();
			this.dashboardTask = null;
		}

		if (this.documentRef != null)
		{
			this.documentRef = null;
		}
	}

	public void setGadget(String gadget)
	{
		this.gadget = gadget;
	}

	public void cancel()
	{
		// Both tasks are cancelled because either one may be running, depending on the report
		// type.
		BirtUtil.cancel(this.task);
		BirtUtil.cancel(this.dashboardTask);
		super.cancel();
	}
}
