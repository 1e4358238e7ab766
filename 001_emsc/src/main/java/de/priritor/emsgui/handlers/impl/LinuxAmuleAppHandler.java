package de.priritor.emsgui.handlers.impl;

import java.io.File;

/**
 * aMule: the [Proxy] section of ~/.aMule/amule.conf, named as in eMule.
 */
public class LinuxAmuleAppHandler
	extends EmuleAppHandler
{
	@Override
	protected File configFile()
	{
		File f = new File(home(), ".aMule" + File.separator + "amule.conf");
		return f.isFile() ? f : null;
	}

	@Override
	protected String httpProxyType()
	{
		return "2";
	}

	@Override
	public String getName()
	{
		return "aMule";
	}
}
