/* Stand-in for the vendor's BIRT engine extension (com.obvivio.birt.report.engine.api): a result set of a dashboard. */
package com.obvivio.birt.report.engine.api;

/**
 * A result set of a dashboard extraction.
 */
public interface IResultSetItem extends org.eclipse.birt.report.engine.api.IResultSetItem
{
}
