/* Stand-in for the maker's web-service schema beans (com.obvivio.schemas.actuate11.birt): table of contents node. */
package com.obvivio.schemas.actuate11.birt;

import java.io.Serializable;

/**
 * A node of a report's table of contents.
 */
public class TOCItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String display;
	private String bookmark;
	private byte[] style;
	private ArrayOfTOCItem children;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDisplay()
	{
		return display;
	}

	public void setDisplay(String display)
	{
		this.display = display;
	}

	public String getBookmark()
	{
		return bookmark;
	}

	public void setBookmark(String bookmark)
	{
		this.bookmark = bookmark;
	}

	public byte[] getStyle()
	{
		return style;
	}

	public void setStyle(byte[] style)
	{
		this.style = style;
	}

	public ArrayOfTOCItem getChildren()
	{
		return children;
	}

	public void setChildren(ArrayOfTOCItem children)
	{
		this.children = children;
	}
}
