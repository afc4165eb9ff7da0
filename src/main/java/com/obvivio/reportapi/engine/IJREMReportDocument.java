package com.obvivio.reportapi.engine;

/**
 * A reference-counted cached report document.
 */
public interface IJREMReportDocument
{

	/**
	 * Removes a reference; closes the per-task document of the task id if
	 * it is &gt; 0.
	 */
	void removeRef( int taskId );

	int getReferenceCount( );

	/**
	 * Cache key of the document.
	 */
	String getKey( );
}
