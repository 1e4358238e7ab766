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
	/**
	 * The settings file, or null when none is found.
	 */
	protected File configFile()
	{
		for (String env : new String[] { "LOCALAPPDATA", "ProgramFiles", "ProgramFiles(x86)" })
		{
			String base = System.getenv(env);
			File f = new File(base + File.separator + "eMule" + File.separator + "config", "preferences.ini");
			if (base != null && f.isFile())
				return f;
		}
		return null;
	}

	/**
	 * The number the program uses for an HTTP proxy.
	 */
	protected String httpProxyType()
	{
		return "5";
	}

	@Override
	public String getName()
	{
		return "eMule";
	}

	@Override
	public boolean isInstalled()
	{
		return configFile() != null;
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		File f = configFile();
		if (f == null)
			throw new IOException("no settings file of " + getName());
		setIniValues(f, "Proxy", "ProxyEnableProxy", "1", "ProxyType", httpProxyType(), "ProxyName", host,
			"ProxyPort", Integer.toString(port));
	}
}
