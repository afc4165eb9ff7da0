/*
 * Background thread that takes DocumentReference objects the garbage collector has cleared from a
 * reference queue and calls cleanUp on each one's ReportDocument. It keeps polling until shutDown
 * sets the volatile flag; the remove timeout limits how long it waits before checking the flag
 * again.
 */
package com.obvivio.reportapi.engine.birt.document;

import java.lang.ref.ReferenceQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentRefQueueThread extends Thread {
	protected ReferenceQueue<Object> queue = null;
	private volatile boolean shutDown = false;
	private static Logger logger = Logger.getLogger(DocumentRefQueueThread.class.getName());

	public DocumentRefQueueThread (ReferenceQueue<Object> queue) {
		this.queue = queue;
	}
	
	public void shutDown()
	{
		shutDown = true;
	}
	
	public void run() {
		// Interrupts are swallowed, so only shutDown ends this loop.
		while(!shutDown) {
			Object removed = null;
			int count = 0;
			try {
				DocumentReference docRef = null;
				// Drain references cleared by the GC, polling with a timeout so shutdown is noticed
				while ((docRef = (DocumentReference) queue.remove(300L)) != null) {
					// Takes the same monitor that DocumentReference's synchronized methods use, so
					// cleanup cannot overlap addRef, removeRef or document access on that
					// reference.
					synchronized(docRef) {
						if (docRef.getReportDocument() != null) {
							ReportDocument reportDocument = docRef.getReportDocument();
							if (logger.isLoggable(Level.FINEST))
								logger.finest("ReportDocument got garbage collected having key " + reportDocument.getKey());
							reportDocument.cleanUp();
							removed = null;
						}
						else
							if (logger.isLoggable(Level.FINEST))
								logger.finest("Report document object from the queue is null");
						// count is reset on each outer pass, so it counts the references drained
						// in one run of the inner loop.
						count++;
						if (logger.isLoggable(Level.FINEST))
							logger.finest("number of reference object from queue: " + count);
					}
				}
			}
			catch (InterruptedException e) { }
			catch (IllegalArgumentException e) {
				// Only logged; the outer loop keeps polling.
				logger.warning(e.getLocalizedMessage());
			}
		}
	}
}
