package de.priritor.emsgui.handlers.impl;

import java.io.File;

/**
 * Azureus (Vuze) on Linux, whose settings are in ~/.azureus.
 */
public class LinuxAzureusAppHandler
	extends AzureusAppHandler
{
	@Override
	protected File configFile()
	{
		return new File(home(), ".azureus/azureus.config");
	}
}
