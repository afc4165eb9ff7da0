package com.obvivio.reportapi.enginemanager;

import java.util.Properties;

/**
 * Engine settings changed while the engine runs.
 */
public class ConfigurationChange
{

	private final Properties changedProperties;

	public ConfigurationChange( Properties changedProperties )
	{
		this.changedProperties = changedProperties;
	}

	/**
	 * The new values of the changed settings.
	 */
	public Properties getChangedProperties( )
	{
		return changedProperties;
	}
}
