package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Lists the data extraction formats of the engine.
 */
public interface IGetDataExtractionFormatsTask extends ITask
{
	List<DataExtractionFormat> getFormatList();
}
