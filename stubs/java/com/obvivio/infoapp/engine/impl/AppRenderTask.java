/* Stand-in for the InfoApp engine (com.obvivio.infoapp.engine.impl): the app render task. */
package com.obvivio.infoapp.engine.impl;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppRenderTask;
import com.obvivio.infoapp.model.api.ApplicationHandle;

import java.util.Arrays;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.w3c.dom.Element;

/**
 * Renders an application screen of the document as HTML: its texts as
 * paragraphs, its data views as tables. With data view names set it writes
 * their metadata instead, one "data view,column,type" line a column.
 */
public class AppRenderTask extends AppTask implements IAppRenderTask
{
	private static Logger logger = Logger.getLogger(AppRenderTask.class.getName());

	private String[] dataViewNames;

	public AppRenderTask(ReportEngine engine)
	{
		super(engine, TASK_RENDER);
	}

	public void setDataViewNames(String[] names)
	{
		this.dataViewNames = names;
	}

	public void render() throws AppException
	{
		logger.fine("render screen " + screenDesignName + "/" + screenName + " on " + deviceName + " data views "
				+ Arrays.toString(dataViewNames));
		changeStatusToRunning();
		try
		{
			Element screen = document.getScreen(screenDesignName, screenName);
			StringBuilder sb = new StringBuilder();
			if (dataViewNames != null)
			{
				for (String name : dataViewNames)
				{
					for (Element column : ApplicationHandle.children(getDataView(screen, name), "column"))
						sb.append(name + "," + column.getAttribute("name") + "," + column.getAttribute("type") + "\n");
				}
			}
			else
			{
				sb.append("<div class=\"screen\" id=\"" + screenName + "\">\n");
				for (Element content : ApplicationHandle.children(screen, null))
				{
					if (content.getTagName().equals("text"))
						sb.append("<p>" + content.getTextContent().trim() + "</p>\n");
					else if (content.getTagName().equals("dataView"))
						renderDataView(content, sb);
				}
				sb.append("</div>\n");
			}
			write(sb);
		}
		finally
		{
			changeStatusToStopped();
		}
	}

	private void renderDataView(Element dataView, StringBuilder sb)
	{
		sb.append("<table id=\"" + dataView.getAttribute("name") + "\">\n<tr>");
		for (Element column : ApplicationHandle.children(dataView, "column"))
			sb.append("<th>" + column.getAttribute("name") + "</th>");
		sb.append("</tr>\n");
		for (Element row : ApplicationHandle.children(dataView, "row"))
		{
			sb.append("<tr>");
			for (String value : row.getTextContent().trim().split(","))
				sb.append("<td>" + value + "</td>");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
	}
}
