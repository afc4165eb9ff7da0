/*
 * Streams an image into the task's output stream, looked up in the BirtImageCache singleton by the
 * "compId" property. When the cache entry's image type is 0 and its path parses as a URL with a
 * protocol, the image is read from that URL. In every other case, including a URL that fails to
 * parse, the path is read as a local file. A missing file ends in JREMException 17013, while a
 * read or write failure or an absent cache entry ends in 17014, and the end time is logged on
 * every exit path.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.reportapi.engine.GetEmbeddedComponentTaskBase;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetEmbeddedComponentTask extends GetEmbeddedComponentTaskBase
{
	private static Logger logger = java.util.logging.Logger
			.getLogger(GetEmbeddedComponentTask.class.getName());

	protected void setWorkingFolder(IRepositoryFile file)
	{
		this.workingFolder = BirtUtil.getWorkingFolder(file, taskType, jremContext);
	}

	public GetEmbeddedComponentTask(IReportEngine engine)
	{
		super(engine);
	}

	public void doTask() throws JREMException
	{
		logger
				.log(
						Level.INFO,
						"Start BIRT GetEmbeddedComponentTask execution.\n"
								+ "SoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time {4}",
						new Object[] { getSoapRequestID(),
								new Integer(this.taskID),
								this.reportFile == null ? "" : this.reportFile
										.getLogicalPath(), getVolumeName(),
								JremUtil.formatCurrentTime() });

		String componentFolder = null;
		String componentId;
		int verNum = 0;
		// componentId is null when the property is absent; it is still passed as-is to the cache
		// lookup and into the error messages.
		componentId = this.properties.getProperty("compId");
		// Without a report file, componentFolder stays null and verNum stays 0; both are only
		// logged or passed into exceptions, so the image can still be served.
		if (this.reportFile != null)
		{
			componentFolder = this.reportFile.getLogicalPath();
			verNum = (int)this.reportFile.getVersion();
			logger.fine("componentFolder=" + componentFolder);
		}
		logger.fine("verNum=" + verNum + " volName=" + getVolumeName()
				+ " docName=" + componentFolder + " componentId=" + componentId);
		String errMsg = "GetEmbeddedComponentTask: component="+componentId+" does not exist";
		
		ImageCacheEntry entry = BirtImageCache.getInstance().find(componentId);
		if (entry != null)
		{
			InputStream istr = null;
			boolean isImagePathUrl = false;

			try
			{
				if (entry.getImageType() == 0)
				{// try to find the image by URL
					try
					{
						// A plain path such as /images/a.png has no protocol and throws
						// MalformedURLException here, which sends it to the file branch below.
						URL iurl = new URL(entry.getImagePath());
						if ((iurl != null) && (iurl.getProtocol() != null) && (iurl.getProtocol().length() > 0))
						{
							istr = iurl.openStream();
							isImagePathUrl = true;
						}
					}
					catch (MalformedURLException e)
					{
						isImagePathUrl = false;
					}
				}
				// Reached for non-zero image types and for type 0 paths that did not open as URLs;
				// the existence check lets a missing file report 17013 without trying to open it.
				if (isImagePathUrl == false)
				{
					File tmpFile = new File(entry.getImagePath());
					if (!tmpFile.exists())
					{// image does not exist
						logger.warning(errMsg);
						throw new JREMException(17013, componentFolder, componentId, locale);
					}
					istr = new FileInputStream(tmpFile);
				}
				// read the image through inputstream and write it to outputstream
				if (istr != null)
				{
					int BUFFER_LEN = 4096;
					byte tmpbuf[] = new byte[BUFFER_LEN];

					int bytesRead = 0;
					// read returns -1 only at end of stream, so the loop copies chunks of up to
					// 4096 bytes until then and skips zero-length reads; this.output is written to
					// but not closed here.
					while ((bytesRead = istr.read(tmpbuf, 0, BUFFER_LEN)) >= 0)
					{
						if (bytesRead > 0)
						{
							this.output.write(tmpbuf, 0, bytesRead);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Covers a URL or file that cannot be opened after the checks above; it is
				// reported the same way as a missing component (17013).
				String strErrms = ExceptionUtil.getStackTrace(e);
				logger.warning(errMsg);
				logger.warning(strErrms);
				throw new JREMException(17013, componentFolder, componentId, locale);
			}
			catch (IOException e)
			{
				// Any other read or write failure is reported as 17014 with the exception's
				// message attached.
				String strErrms = ExceptionUtil.getStackTrace(e);
				logger.warning(strErrms);
				throw new JREMException(17014, componentFolder, componentId, e
							.getLocalizedMessage(), locale);
			}
			finally
			{
				// Only the input stream is closed, and a failing close is ignored so it cannot
				// replace an exception already being thrown.
				if (istr != null)
				{
					try
					{
						istr.close();
					}
					catch (IOException e)
					{
					}
				}
				JremUtil.logTimeOfTask("End BIRT GetEmbeddedComponentTask.");
			}
		}
		else
		{
			// This branch has no finally, so the end time is logged here, before 17014 is thrown
			// for a component absent from the cache.
			JremUtil.logTimeOfTask("End BIRT GetEmbeddedComponentTask.");
			logger.warning(errMsg + " workspace is null");
			throw new JREMException(17014, componentFolder, componentId, locale);
		}
	}

}
