package com.obvivio.reportapi.engine;

/**
 * Releases a report document from the document cache.
 */
public interface IReleaseReportDocumentTask extends IReportDocumentOperationTask
{
}
