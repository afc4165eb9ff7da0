/* Stand-in for the maker's web-service schema beans (com.obvivio.schemas.actuate11.birt): array of table of contents nodes. */
package com.obvivio.schemas.actuate11.birt;

import java.io.Serializable;

/**
 * The child nodes of a {@link TOCItem}.
 */
public class ArrayOfTOCItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TOCItem[] items;

	public ArrayOfTOCItem(TOCItem[] items)
	{
		this.items = items;
	}

	public TOCItem[] getTOCItem()
	{
		return items;
	}
}
