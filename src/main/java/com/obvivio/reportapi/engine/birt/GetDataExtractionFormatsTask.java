/*
 * Reads the data extraction formats the BIRT engine supports and stores each one's format name and
 * MIME type as a DataExtractionFormat in formatList. doTask needs no document, only the underlying
 * engine, and fails with error 17024 when that engine is null.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.reportapi.engine.DataExtractionFormat;
import com.obvivio.reportapi.engine.GetDataExtractionFormatsTaskBase;
import com.obvivio.reportapi.engine.IGetDataExtractionFormatsTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.enginemanager.JREMException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.birt.report.engine.api.DataExtractionFormatInfo;

public class GetDataExtractionFormatsTask extends GetDataExtractionFormatsTaskBase
	implements IGetDataExtractionFormatsTask
{
	public GetDataExtractionFormatsTask(IReportEngine engine)
	{
		super(engine);
	}

	public void doTask() throws JREMException
	{
		logger.log (Level.INFO, "Start BIRT GetDataExtractionFormatsTask execution.\n" +
				"SoapRequestID: {0} TaskID: {1}  Volume: {2} Time: {3}", 
				new Object[] {getSoapRequestID(), taskID, getVolumeName(), JremUtil.formatCurrentTime()});

		IActuateReportEngine rptEngine = ((BIRTEngine)reportEngine).getReportEngine();
		if (rptEngine == null)
		{
			logger.log (Level.WARNING, "GetDocumentConversionOptionsTask: engine is null");
			throw new JREMException(17024,
					GetDocumentConversionOptionsTask.class.getName(), locale);
		}
		
		// Formats come straight from the engine, so the result does not depend on the report file
		// or volume.
		DataExtractionFormatInfo[] formatList = rptEngine.getDataExtractionFormatInfo();
		
		this.formatList = convertBirtDataExtFormatListToJREMDataExtFormatList (formatList);

		JremUtil.logTimeOfTask("End BIRT GetDataExtractionFormatsTask.");
	}


	/**
	 * A null or empty array yields an empty list rather than null, so formatList is never null
	 * after doTask completes.
	 */
	private List<DataExtractionFormat> convertBirtDataExtFormatListToJREMDataExtFormatList (
			DataExtractionFormatInfo[] birtDataExtFormatList)
	{
		List<DataExtractionFormat> data = new ArrayList<DataExtractionFormat> ();
		if (birtDataExtFormatList != null && birtDataExtFormatList.length != 0)
		{
			for(int i = 0; i < birtDataExtFormatList.length; i++)
			{
				DataExtractionFormat format = new DataExtractionFormat();
				format.setOutputFormat(birtDataExtFormatList[i].getFormat());
				format.setMimeType(birtDataExtFormatList[i].getMimeType());
				data.add(format);
			}
		}
		return data;
	}

	/**
	 * Returns null, so this task contributes no dump text.
	 */
	public String dumpTask()
	{
		return null;
	}
}
