package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;

/**
 * mIRC: the [socks] section of mirc.ini in the user's application data, set to an HTTP
 * ("proxy") connection through host:port.
 */
public class MircAppHandler
	extends AppHandler
{
	public MircAppHandler()
	{
		super("mIRC");
	}

	@Override
	protected File configFile()
	{
		return new File(appData(), "mIRC/mirc.ini");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		setIniValues(configFile(), "socks", "enabled", "1", "protocol", "proxy", "hostname", host, "port", "" + port);
	}
}
