package com.obvivio.reportapi.engine;

/**
 * Extracts the rows of a data set of a data mart (data design or data
 * document); the data set is named as for IDatasetPreviewTask.
 */
public interface IDatamartDataExtractionTask extends IDataExtractionTask
{
}
