/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): a dashboard document. */
package com.obvivio.birt.report.engine.api;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IDocument;

/**
 * A generated dashboard: its gadgets and the design it was generated from.
 */
public interface IDashboardDocument extends IDocument
{

	/**
	 * The design the dashboard was generated from, null before a run.
	 */
	IDashboardRunnable getDashboardRunnable();

	/**
	 * Generation error messages, keyed by gadget name.
	 */
	Map<String, List<String>> getDocumentErrors();
}
