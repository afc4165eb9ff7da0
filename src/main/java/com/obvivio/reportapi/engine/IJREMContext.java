package com.obvivio.reportapi.engine;

import java.util.Locale;

/**
 * Per-task registry of the document references the task holds.
 */
public interface IJREMContext
{

	int getTaskType( );

	Locale getLocale( );

	String getUserName( );

	/**
	 * Records a reference (already added to the document) held by the task;
	 * null is ignored.
	 */
	void addJREMDocument( IJREMReportDocument document );
}
