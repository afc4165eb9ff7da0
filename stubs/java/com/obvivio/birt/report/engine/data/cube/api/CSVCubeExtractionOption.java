/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.data.cube.api): CSV cube options. */
package com.obvivio.birt.report.engine.data.cube.api;

import org.eclipse.birt.report.engine.dataextraction.CSVDataExtractionOption;

/**
 * Options of a cube extraction to CSV.
 */
public class CSVCubeExtractionOption extends CSVDataExtractionOption
{
}
