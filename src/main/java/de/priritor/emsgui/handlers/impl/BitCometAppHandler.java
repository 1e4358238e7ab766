/*
 * Sets BitComet to an HTTP proxy by writing three values under Settings in BitComet.xml, which is
 * looked up through the ProgramFiles and ProgramFiles(x86) names.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;

/**
 * BitComet: the proxy settings in BitComet.xml in its program folder.
 */
public class BitCometAppHandler
	extends AppHandler
{
	public BitCometAppHandler()
	{
		super("BitComet");
	}

	@Override
	protected File configFile()
	{
		return findFile("BitComet/BitComet.xml", "ProgramFiles", "ProgramFiles(x86)");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		// The arguments after the section are name and value pairs, and the port goes in as text.
		setXmlValues(existingConfigFile(), "Settings", "ProxyType", "HTTP", "ProxyServer", host, "ProxyPort", "" + port);
	}
}
