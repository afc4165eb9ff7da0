package com.obvivio.reportapi.engine;

/**
 * Extracts the rows of a data set of a design or of a document's design; the
 * data set is named by the component's "resultSetName" (or the property
 * "DataObject").
 */
public interface IDatasetPreviewTask extends IDataExtractionTask
{
}
