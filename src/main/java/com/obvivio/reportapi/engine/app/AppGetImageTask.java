package com.obvivio.reportapi.engine.app;

import com.obvivio.infoapp.model.api.ImageResourceHandle;
import com.obvivio.reportapi.engine.IAppGetImageTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.RepositoryException;

import java.io.FileInputStream;
import java.util.logging.Level;

/**
 * Task for retrieving image in app document
 */
public class AppGetImageTask extends AppViewTask implements IAppGetImageTask
{

	protected String imageName;

	/**
	 * The constructor.
	 * 
	 * @param re
	 *            report engine.
	 */
	public AppGetImageTask(IReportEngine re)
	{
		super(re, 26);
	}

	/*
	 * (non-JDoc)
	 * 
	 * @see com.obvivio.reportapi.engine.IAppGetImageTask#setImageName(java.lang.String)
	 */
	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	/**
	 * execute the task.
	 */
	public void doTask() throws JREMException
	{
		logger.log(Level.INFO, "Start BIRT AppGetImageTask execution.\n"
				+ "TaskID: {0} Volume: {1}, AppName: {2}, ScreenDesign:{3}, ScreenSet:{4}, Screen{5}, Image:{6}",
				new Object[]
				{
						new Integer(taskID), 
						getVolumeName(),
						this.appName, 
						this.designName, 
						this.deviceName, 
						this.screenName,
						imageName
				});
		
		try
		{
			// No document is loaded, because the image comes from the application's resources
			// through the runnable. So only the runnable and engine are released below.
			this.loadEngine();
			this.loadRunnable();

			// The image is looked up by design, device, screen, locale string and image name. A
			// null result writes nothing to the output.
			ImageResourceHandle image = runnable.getApplication().getImageResource(

			designName, deviceName, screenName, locale.toString(), imageName);
			if (image != null)
			{
				// A file path takes precedence over inline data; inline bytes are used only when
				// no path is set.
				String path = image.getFile();
				if (path != null)
				{
					// path is logical path relative to app file, resolve it
					path = getImagePhysicalPath(path);
					
					FileInputStream is = new FileInputStream(path);
					try
					{
						// read from stream, write to response stream.
						byte[] bytes = new byte[1024*4];
						// Each pass writes only count bytes, since the last read usually fills
						// less than the 4 KB buffer.
						for (int count = is.read(bytes);
								count != -1;
								count = is.read(bytes))
							this.output.write(bytes, 0, count);
					}
					finally
					{
						is.close();
					}
				}
				else
				{
					byte[] bytes = image.getData();
					if (bytes != null)
						output.write(bytes);
				}
			}
		}
		catch (JREMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JREMException(17030, e
					.getLocalizedMessage(), e, locale);
		}
		finally
		{
			this.releaseRunnable();
			this.releaseEngine();
			logger.log(Level.INFO, "End BIRT AppGetImageTask.");
		}

	}

	/**
	 * Resolve image path
	 * 
	 * @param imagePath
	 * @return
	 */
	protected String resolveImagePath(String imagePath)
	{
		// Dot-relative paths resolve against the folder of the screen design inside the app; all
		// other paths resolve against the app root.
		if (JremUtil.isDotRelativePath(imagePath))
		{
			// relative to the folder of the screen design
			String base = JremUtil.getBaseFolder(appName + "/"
					+ designName);
			return JremUtil.resolvePath(base, imagePath);
		}
		return JremUtil.resolvePath(appName, imagePath);
	}

	/**
	 * Get image physical path
	 * 
	 * @param imagePath
	 * @return
	 * @throws RepositoryException
	 */
	protected String getImagePhysicalPath(String imagePath)
			throws RepositoryException
	{
		imagePath = resolveImagePath(imagePath);

		return getReportEngine().getVolumeManager().getPhysicalPath(
				this.sessionInfo, imagePath, this.getAuthID(), this
						.getVolumeName()).getAbsolutePath();
	}

	/**
	 * String representation of the current task
	 * 
	 * @return
	 */
	public String dumpTask()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("AppGetImageTask");
		return sb.toString();
	}
}
