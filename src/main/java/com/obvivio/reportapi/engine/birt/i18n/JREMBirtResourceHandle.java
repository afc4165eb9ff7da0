package com.obvivio.reportapi.engine.birt.i18n;

import org.eclipse.birt.core.i18n.ResourceHandle;

import com.ibm.icu.util.ULocale;

/**
 * Resource handle of the JREM messages: loads the Messages bundle of this
 * package for a locale.
 */
public class JREMBirtResourceHandle extends ResourceHandle
{

	public JREMBirtResourceHandle( ULocale locale )
	{
		super( locale );
	}
}
