/*
 * Reference-counted handle on a ReportDocument, registered with a reference queue so
 * DocumentRefQueueThread can clean up the document once the collector clears the referent. The
 * soft referent is a placeholder object held strongly in obj while the document is in use. When
 * removeRef brings the count to zero, obj is dropped and the placeholder is only softly reachable.
 * addRef succeeds only while the referent has not been cleared.
 */
package com.obvivio.reportapi.engine.birt.document;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.api.IDashboardDocument;
import com.obvivio.birt.report.engine.api.IDatamartStorage;
import com.obvivio.reportapi.engine.IJREMReportDocument;
import com.obvivio.reportapi.engine.IReportDocumentOperationTask;
import com.obvivio.reportapi.engine.birt.GetPageCountTask;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IReportDocument;

public class DocumentReference extends SoftReference<Object> implements
		IJREMReportDocument {

	protected ReportDocument reportDocument = null;
	/**
	 * Starts at 0; removeRef throws if a call would take it below 0.
	 */
	protected Integer referenceCount = new Integer(0);

	protected Object obj = null;
	protected String workingFolder;

	private static Logger logger = Logger.getLogger(GetPageCountTask.class
			.getName());

	public DocumentReference(ReportDocument reportDocument,
			ReferenceQueue<Object> q) {

		// Softly references a placeholder object; it is held strongly in obj while in use
		super(new Object(), q);

		this.reportDocument = reportDocument;
		// Holds the placeholder strongly from the start, so only removeRef reaching zero releases
		// it.
		obj = get();
	}

	/**
	 * Re-reads the referent; if it has not been cleared, it is pinned again in obj and the count
	 * goes up. For example, after the count drops from 1 to 0, addRef can still return true and
	 * restore 1 if no collection has happened. A false return means the document is being
	 * reclaimed.
	 */
	public synchronized boolean addRef() {
		obj = get();
		if (obj != null) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Incrementing ref count ");
			referenceCount++;
			return true;
		}
		return false;
	}

	/**
	 * A positive recoverSlot first closes that per-task document slot; zero or a negative value
	 * skips this.
	 */
	public synchronized void removeRef(int recoverSlot) {
		if (recoverSlot > 0)
			reportDocument.closePerTaskReportDoc(recoverSlot);
		if (logger.isLoggable(Level.FINEST))
			logger.finest("decrementing ref count ");
		referenceCount--;

		// Catches an unbalanced call: removeRef at count 0 leaves -1 and throws.
		if (referenceCount < 0) {
			throw new IllegalStateException("Negative reference count: "
					+ referenceCount);
		}
		// With the strong reference gone, the collector may clear the referent and queue this
		// reference for cleanup.
		if (referenceCount == 0) {
			// For GC to clean this doc
			obj = null;
		}

	}

	public int getReferenceCount() {
		return referenceCount;
	}

	public ReportDocument getReportDocument() {
		return reportDocument;
	}

	/**
	 * These delegates run under this reference's monitor, which keeps them in order with addRef,
	 * removeRef and the queue thread's cleanup.
	 */
	public synchronized IReportDocument getReportDocument(
			IReportDocumentOperationTask task) throws IOException,
			BirtException {
		return reportDocument.getReportDocument(task);
	}

	public synchronized IDashboardDocument getDashboardDocument(
			IReportDocumentOperationTask task) throws IOException,
			BirtException {
		return reportDocument.getDashboardDocument(task);
	}

	public synchronized IDatamartStorage getDatamartDocument(
			IReportDocumentOperationTask task) throws IOException,
			BirtException {
		return reportDocument.getDatamartDocument(task);
	}

	public synchronized IDashboardDocument createDashboardDocument(
			IActuateReportEngine engine) throws BirtException {
		return reportDocument.createDashboardDocument(engine);
	}

	public synchronized IDatamartStorage createDatamartDocument(
			IActuateReportEngine engine) throws BirtException {
		return reportDocument.createDatamartDocument(engine);
	}

	public void setWorkingFolder(String workingFolder) {
		this.workingFolder = workingFolder;
	}

	public String getWorkingFolder() {
		return this.workingFolder;
	}

	/**
	 * Null when no ReportDocument was given.
	 */
	public String getKey() {
		return (reportDocument != null) ? reportDocument.getKey() : null;
	}
}
