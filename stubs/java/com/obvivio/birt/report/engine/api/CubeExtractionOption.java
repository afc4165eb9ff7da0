/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): the cube extraction options. */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.DataExtractionOption;

/**
 * Options of a cube extraction.
 */
public class CubeExtractionOption extends DataExtractionOption
{
}
