/*
 * Reads a report document's table of contents and serializes a TOCItem tree into the inherited
 * output stream. doTask loads the document, opens a render task with application context, ACL,
 * locale and time zone, then selects a starting node by name or ID. createTblOfContNode copies
 * BIRT TOC nodes recursively under a depth limit and a total node cap tracked in tocNodeCount.
 * Every failure is rethrown as a JREMException, and the render task is closed in the finally
 * block.
 */
package com.obvivio.reportapi.engine.birt;

import com.obvivio.reportapi.engine.GetReportTOCTaskBase;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.JremUtil;
import com.obvivio.reportapi.engine.birt.document.DocumentReference;
import com.obvivio.reportapi.engine.birt.document.ReportDocumentManager;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.repository.file.IRepositoryFile;
import com.obvivio.schemas.actuate11.birt.ArrayOfTOCItem;
import com.obvivio.schemas.actuate11.birt.TOCItem;
import com.ibm.icu.util.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.ITOCTree;
import org.eclipse.birt.report.engine.api.TOCNode;
import org.eclipse.birt.report.engine.api.script.instance.IScriptStyle;

public class GetReportTOCTask extends GetReportTOCTaskBase
{
	private static Logger logger = Logger.getLogger(GetReportTOCTask.class.getName());

	private DocumentReference documentRef = null;
	// hard limit on number of toc items to return.
	// counts the total number of items, both top-level and children.
	private static final int TOC_NODE_LIMIT = 10000;
	/**
	 * Counts nodes visited by createTblOfContNode during the current doTask; it is reset before
	 * building and checked against TOC_NODE_LIMIT afterwards.
	 */
	private int tocNodeCount = 0;
	/**
	 * Shared with cancel; closeTask closes it and sets it to null.
	 */
	private IRenderTask task = null;

	public GetReportTOCTask(IReportEngine birtEngine)
	{
		super(birtEngine);
	}

	public void doTask() throws JREMException
    {
		logger.log(Level.INFO, "Start BIRT GetReportTOCTask execution.\nSoapRequestID: {0} TaskID: {1} ReportFile: {2} Volume: {3} Time: {4}", new Object[] {
			getSoapRequestID(), taskID, (reportFile == null ? "" : reportFile.getLogicalPath()), getVolumeName(), JremUtil.formatCurrentTime()});

		// Every exception inside this block, including the JREMExceptions thrown below, is
		// rethrown as a new JREMException with code 17022 and the original as its cause.
		try
		{
			documentRef = ReportDocumentManager.getInstance().
						getReportDocumentByTask(jremContext, reportFile, sessionInfo.getVolumeName());

    		String fileName = reportFile.getLogicalPath();
            if (documentRef == null)
            {
                String msg = "GetReportTOCTask: IReportDocument=null fileName=" + fileName;
                logger.log(Level.WARNING, msg);
                throw new JREMException(17021,
                                fileName, locale);
            }
            
            String nodeId = null, nodeName = null, bookmark = null;
            IScriptStyle tocStyle = null;
            byte[] tocStyleBytes = null;
            TOCItem topLevelTbOfContItem = null;

            // Both nodeName and nodeId stay null when no component map is supplied.
            if(component != null)
            {
            	nodeName = (String)component.get("nodeName");
            	nodeId = (String) component.get("nodeId");
            }

            task = BirtUtil.getBIRTEngine(this).createRenderTask(documentRef.getReportDocument(this));
            Map wrapAppContext = BirtUtil.prepareAppContext(this);
            task.setAppContext(wrapAppContext);
            // The ACL is passed to the render task only when one is available.
            List acl = getUserACL();
            if (acl != null)
            {
            	task.setUserACL((String[])acl.toArray(new String[0]));
            }
            task.setLocale(locale);
            if (timeZone != null)
                task.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));

			JremUtil.logTimeOfTask("Engine Task RenderTask getTOCTree start.");
			
            ITOCTree treeOfCont = task.getTOCTree();

			JremUtil.logTimeOfTask("Engine Task RenderTask getTOCTree end.");
            
            tocNodeCount = 0;
    		// Non-recursive mode starts at level 1, which builds the node, its children and its
    		// grandchildren.
    		if (recursiveFlag == false)
    		{
    			TOCNode tOfCont = null;

    			if (nodeName != null)
					{
    				// When several nodes share the value, only the first match is used.
    				List nodeList = treeOfCont.findTOCByValue(nodeName);
                	if (nodeList == null || nodeList.size() <= 0)
                	{
                        String msg =
                            "GetReportTOCTask: no TOC found fileName=" +
                            fileName + " nodeName=" + nodeName;
                        logger.log(Level.WARNING, msg);
                        throw new JREMException(17021,
                                                fileName, nodeName, locale);
					}
    				tOfCont = (TOCNode) nodeList.get(0);
                	topLevelTbOfContItem = createTblOfContNode(tOfCont, 1);
				}
                else
                {
	    			tOfCont = treeOfCont.findTOC(nodeId);
	                if (tOfCont == null)
	                {
	                    String msg =
	                        "GetReportTOCTask: no TOC found fileName=" +
	                        fileName + "nodeId=" + nodeId;
	                    logger.log(Level.WARNING, msg);
	                    throw new JREMException(17021,
	                                            fileName, nodeId, locale);
	                }
	                topLevelTbOfContItem = createTblOfContNode(tOfCont, 1);
				}
			}
			else // recursiveFlag is true
			{
				// Lookup by name is rejected in recursive mode; only a node ID can be used.
				if(nodeName != null)
				{
                    String msg =
                        "GetReportTOCTask: can not get TOC in recursive mode." +
                        "  NodeName=" + nodeName;
                    logger.log(Level.WARNING, msg);
                    throw new JREMException(17021,
                                            fileName, nodeName, locale);
				}
				TOCNode tOfCont = 	treeOfCont.findTOC(nodeId);
                if (tOfCont == null)
                {
                    String msg =
                        "GetReportTOCTask: no TOCNode found filePath=" +
                        fileName;
                    logger.log(Level.WARNING, msg);
                    throw new JREMException(17020,
                                            fileName, locale);
                }
                // Level 1000 makes the depth effectively unbounded, so the node limit becomes the
                // practical bound.
                topLevelTbOfContItem = createTblOfContNode(tOfCont, 1000);
    		}
    		
    		// By the time this warning is logged, the tree has already been truncated.
    		if (tocNodeCount > TOC_NODE_LIMIT)
    		{
    			logger.log(Level.WARNING, "The total number of responded TOC items exceeds " + TOC_NODE_LIMIT + ", and the TOC has been truncated!");
    		}
    		
            convertToByteArrayOS(topLevelTbOfContItem);
        }
		catch (Exception e)
        {
			logger.log(Level.WARNING, "GetReportTOCTask: " + e.getClass().toString(), e);
			throw new JREMException(17022, e.getLocalizedMessage(), e, locale);
        }
		finally
        {
			closeTask();

			JremUtil.logTimeOfTask("End BIRT GetReportTOCTask.");
        }
    }

    private void closeTask()
    {
    	if(task != null)
    	{
    	    task.close();
    	    task = null;
    	}
    	if (documentRef != null)
        {
    		documentRef = null;
        }
    }

	/**
	 * The count is incremented before the limit check, so the 10001st visited node returns null.
	 * Its parent then stops adding further siblings, and every ancestor keeps the children built
	 * so far.
	 */
	TOCItem createTblOfContNode(TOCNode birtTblOfContNode, int level) throws IOException
    {
		tocNodeCount++;
		if (tocNodeCount > TOC_NODE_LIMIT)
		{
			return null;
		}
    	TOCItem jreTblOfContItem = new TOCItem();
    	jreTblOfContItem.setId(birtTblOfContNode.getNodeID());
        jreTblOfContItem.setDisplay(birtTblOfContNode.getDisplayString());
        jreTblOfContItem.setBookmark(birtTblOfContNode.getBookmark());

        // Every node serializes its own style; an IOException propagates up to doTask.
        jreTblOfContItem.setStyle(getTocStyleBytes(birtTblOfContNode));

        LinkedList children = null;
        TOCItem[] jreTblOfContItemArray = null;
        List brtTblOfContItemList = birtTblOfContNode.getChildren();
        int len;
        // A null child list or a negative level makes the node a leaf with no children set. A node
        // with an empty child list also returns without a children array.
        if (brtTblOfContItemList != null &&
        	level >= 0)
        {
            if((len = brtTblOfContItemList.size()) == 0)
            {
            	return jreTblOfContItem;
            }
            else
            {
            	// The level is decremented once per parent and shared by all its children. Levels
            	// 1, 0 and -1 are built, and children of a level -1 node are not.
            	level--;
            }
            children = new LinkedList();
            TOCItem child;
            for(int i = 0; i < len; i++)
            {
            	child = createTblOfContNode((TOCNode)brtTblOfContItemList.get(i),  level);
            	if(child == null)
            	{
            		break; // resulted too many toc items
            	}
            	children.add(child);
            }

            // When the limit cut the loop short, the array holds only the children built before
            // it.
            jreTblOfContItemArray = new TOCItem[children.size()];
            children.toArray(jreTblOfContItemArray);
            ArrayOfTOCItem arrayOfTOCItem = new ArrayOfTOCItem(jreTblOfContItemArray);
            jreTblOfContItem.setChildren(arrayOfTOCItem);
        }
    	
        return jreTblOfContItem;
    }

    // Convert the table of contents tree to byte array output stream
    void convertToByteArrayOS(TOCItem tOfCont)
    {
        try
        {
    		// output holds the binary data produced by the
    		// ObjectOutputStream 'oos'

    		ObjectOutputStream oos = new ObjectOutputStream(output);
    		// Any Throwable is logged and output is set to null, so callers see no data instead of
    		// an exception.
    		oos.writeObject(tOfCont);
    		oos.close();
        }
		catch (Throwable t)
		{
			logger.log(Level.WARNING, "GetReportTOCTask: convertToByteArrayOS error", t);
			output = null;
		}
    }

    /**
     * Java-serializes the node's TOC style into a fresh byte array. A null style is written as a
     * null reference, while a non-serializable style throws an IOException.
     */
    private byte[] getTocStyleBytes(TOCNode toc) throws IOException
    {
        IScriptStyle tocStyle = toc.getTOCStyle();
        byte[] tocStyleBytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream pout = new ObjectOutputStream(baos);
        pout.writeObject(tocStyle);
        pout.close();
        tocStyleBytes = baos.toByteArray();
        return tocStyleBytes;
    }

    protected void setWorkingFolder(IRepositoryFile documentFile)
    {
        // The working folder depends on the document file, the task type and the context.
        workingFolder = BirtUtil.getWorkingFolder(documentFile, taskType, jremContext);
    }

    @Override
    public void cancel()
    {
    	// The BIRT render task is cancelled before the base task; task may be null here.
    	BirtUtil.cancel(task);
    	super.cancel();
    }

}
