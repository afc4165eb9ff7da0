/*
 * Unlike the other task results, the schema vector is created empty at the start, so an unfilled
 * result is an empty vector rather than null.
 */
package com.obvivio.reportapi.engine;

import java.util.Map;
import java.util.Vector;

/**
 * Base of result set metadata tasks (task type 10).
 */
public abstract class GetResultSetMetaDataTaskBase extends ReportDocumentOperationTask implements IGetResultSetMetaDataTask
{
	protected Map component = null;
	protected Vector<ResultSetMetaData> vectorResultSetSchema = new Vector<ResultSetMetaData>();

	public GetResultSetMetaDataTaskBase(IReportEngine engine)
	{
		super(engine, 10);
	}

	public void setComponent(Map component)
	{
		this.component = component;
	}

	public Vector<ResultSetMetaData> getResultSetSchema()
	{
		return vectorResultSetSchema;
	}
}
