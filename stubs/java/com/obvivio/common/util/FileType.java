/* Stand-in for the maker's common library (com.obvivio.common.util): repository file types known to the BIRT engine. */
package com.obvivio.common.util;

/**
 * Repository file types handled by the BIRT engine; {@link #toString()} gives the file extension.
 */
public enum FileType
{
	RPTDESIGN("rptdesign", false, true),
	RPTTEMPLATE("rpttemplate", false, true),
	RPTLIBRARY("rptlibrary", false, false),
	RPTDOCUMENT("rptdocument", true, false),
	BIZDESIGN("bizdesign", false, true),
	BIZDOCUMENT("bizdocument", true, false),
	CUBEVIEW("cubeview", true, false),
	DASHBOARD("dashboard", false, true),
	GADGET("gadget", false, true),
	DASHBOARDDOCUMENT("dashboarddocument", true, false),
	DATADESIGN("datadesign", false, true),
	DATA("data", true, false);

	private final String extension;
	private final boolean document;
	private final boolean design;

	private FileType(String extension, boolean document, boolean design)
	{
		this.extension = extension;
		this.document = document;
		this.design = design;
	}

	/**
	 * @param ext a file extension without the dot, in any case
	 * @return the matching type, or null if the extension is unknown
	 */
	public static FileType getFileType(String ext)
	{
		for (FileType type : values())
		{
			if (type.extension.equalsIgnoreCase(ext))
			{
				return type;
			}
		}
		return null;
	}

	/**
	 * @return true for generated documents (report, dashboard, cube view, data).
	 */
	public boolean isReportDocument()
	{
		return document;
	}

	/**
	 * @return true for executable designs (report, template, dashboard, gadget, data design).
	 */
	public boolean isReportDesign()
	{
		return design;
	}

	/**
	 * @return the engine that handles the type: 1, the BIRT engine, for every type here.
	 */
	public int getReportEngineType()
	{
		return 1;
	}

	/**
	 * @return the lowercase file extension.
	 */
	public String toString()
	{
		return extension;
	}
}
