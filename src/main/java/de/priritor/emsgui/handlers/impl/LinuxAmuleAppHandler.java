package de.priritor.emsgui.handlers.impl;

import java.io.File;

/**
 * aMule: the [Proxy] section of ~/.aMule/amule.conf, named as in eMule.
 */
public class LinuxAmuleAppHandler
	extends EmuleAppHandler
{
	public LinuxAmuleAppHandler()
	{
		super("aMule", "2");
	}

	@Override
	protected File configFile()
	{
		return new File(home(), ".aMule/amule.conf");
	}
}
