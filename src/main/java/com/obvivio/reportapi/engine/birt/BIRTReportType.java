package com.obvivio.reportapi.engine.birt;

import com.obvivio.common.util.FileType;

/**
 * The BIRT Report Type
 * 
 */

public class BIRTReportType
{
	/**
	 * The only instances are the three constants below, so callers compare types with ==.
	 */
	private BIRTReportType( )
	{

	}

	// The REPORT_TYPE
	public static final BIRTReportType REPORT 		= new BIRTReportType( );
	
	// The DASHBOARD_TYPE
	public static final BIRTReportType DASHBOARD 	= new BIRTReportType( );
	
	// The DATAMART_TYPE
	public static final BIRTReportType DATAMART 		= new BIRTReportType( );

	/**
	 * Returns a BIRT report type object based on the file type.
	 * 
	 * @return BIRT report type object
	 */
	public static BIRTReportType getType( FileType fType )
	{
		// The six design and document types map to REPORT. So do null and any type not listed,
		// through the final else.
		if(fType == FileType.RPTDESIGN
   		|| fType == FileType.BIZDESIGN
   		|| fType == FileType.CUBEVIEW
   		|| fType == FileType.RPTDOCUMENT
   		|| fType == FileType.BIZDOCUMENT
   		|| fType == FileType.RPTTEMPLATE)
		{
			return REPORT;
		}
		else if(fType == FileType.DASHBOARD
		     || fType == FileType.GADGET
		     || fType == FileType.DASHBOARDDOCUMENT)
			return DASHBOARD;
		else if (fType == FileType.DATADESIGN
		      || fType == FileType.DATA) //datamart is either a DATADESIGN or a DATA file type
			return DATAMART;

		// Any other type defaults to REPORT
		else
			return REPORT;
	}

}
