package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * An output format a file type can be converted to, with the options of
 * the conversion.
 */
public class DocumentConversionOption
{

	private final String fileType;
	private final String outputFormat;
	private final String mimeType;
	private final String fileExtension;
	private String displayName;
	private List<ReportParameter> conversionOptions;

	/**
	 * The file extension is the output format in lower case.
	 */
	public DocumentConversionOption( String fileType, String outputFormat,
			String mimeType )
	{
		this( fileType, outputFormat, mimeType, outputFormat == null ? null
				: outputFormat.toLowerCase( ) );
	}

	public DocumentConversionOption( String fileType, String outputFormat,
			String mimeType, String fileExtension )
	{
		this.fileType = fileType;
		this.outputFormat = outputFormat;
		this.mimeType = mimeType;
		this.fileExtension = fileExtension;
	}

	public String getFileType( )
	{
		return fileType;
	}

	public String getOutputFormat( )
	{
		return outputFormat;
	}

	public String getMimeType( )
	{
		return mimeType;
	}

	public String getFileExtension( )
	{
		return fileExtension;
	}

	public String getDisplayName( )
	{
		return displayName;
	}

	public void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}

	/**
	 * The options, described as parameters.
	 */
	public List<ReportParameter> getConversionOptions( )
	{
		return conversionOptions;
	}

	public void setConversionOptions( List<ReportParameter> conversionOptions )
	{
		this.conversionOptions = conversionOptions;
	}
}
