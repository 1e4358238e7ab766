package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;

/**
 * eMule: the [Proxy] section of config\preferences.ini, in the user's or the program's folder.
 */
public class EmuleAppHandler
	extends AppHandler
{
	/** the number the program uses for an HTTP proxy */
	private final String httpProxyType;

	public EmuleAppHandler()
	{
		this("eMule", "5");
	}

	protected EmuleAppHandler(String name, String httpProxyType)
	{
		super(name);
		this.httpProxyType = httpProxyType;
	}

	@Override
	protected File configFile()
	{
		return findFile("eMule/config/preferences.ini", "LOCALAPPDATA", "ProgramFiles", "ProgramFiles(x86)");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		setIniValues(existingConfigFile(), "Proxy", "ProxyEnableProxy", "1", "ProxyType", httpProxyType, "ProxyName", host, "ProxyPort", "" + port);
	}
}
