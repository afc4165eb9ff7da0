package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * Gets the bookmarks of a report document.
 */
public interface IGetBookmarkTask extends ITask
{
	/**
	 * @return the bookmarks of the document, after doTask
	 */
	List<String> getBookmarks( );
}
