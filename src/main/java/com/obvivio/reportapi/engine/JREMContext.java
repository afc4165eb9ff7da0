package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The document references of one task: each recorded reference is released
 * once, by removeJREMDocumentRef or by destroyDocRefs when the task ends.
 */
public class JREMContext implements IJREMContext
{

	private final ITask task;

	/** one entry per reference held; a document may appear more than once */
	private final List<IJREMReportDocument> documents = new ArrayList<IJREMReportDocument>( );

	public JREMContext( ITask task )
	{
		this.task = task;
	}

	public int getTaskType( )
	{
		return task.getTaskType( );
	}

	public Locale getLocale( )
	{
		return task.getLocale( );
	}

	public String getUserName( )
	{
		return task.getUserName( );
	}

	public synchronized void addJREMDocument( IJREMReportDocument document )
	{
		if ( document != null )
		{
			documents.add( document );
		}
	}

	/**
	 * Releases one reference the task holds on the document; the task's own
	 * copy of the document is closed with its last reference.
	 */
	public synchronized void removeJREMDocumentRef( IJREMReportDocument document )
	{
		if ( document != null && documents.remove( document ) )
		{
			document.removeRef( documents.contains( document ) ? -1 : task
					.getTaskID( ) );
		}
	}

	/**
	 * Releases a reference taken without recording it in the context (a
	 * cache lookup); null is ignored.
	 */
	public void decreaseJREMDocumentRef( IJREMReportDocument document )
	{
		if ( document != null )
		{
			document.removeRef( -1 );
		}
	}

	/**
	 * Releases every reference the task still holds.
	 */
	public synchronized void destroyDocRefs( )
	{
		while ( !documents.isEmpty( ) )
		{
			removeJREMDocumentRef( documents.get( documents.size( ) - 1 ) );
		}
	}
}
