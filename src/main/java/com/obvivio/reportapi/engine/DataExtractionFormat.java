package com.obvivio.reportapi.engine;

/**
 * A data extraction output format and its MIME type.
 */
public class DataExtractionFormat
{

	private String outputFormat;
	private String mimeType;

	public String getOutputFormat( )
	{
		return outputFormat;
	}

	public void setOutputFormat( String outputFormat )
	{
		this.outputFormat = outputFormat;
	}

	public String getMimeType( )
	{
		return mimeType;
	}

	public void setMimeType( String mimeType )
	{
		this.mimeType = mimeType;
	}
}
