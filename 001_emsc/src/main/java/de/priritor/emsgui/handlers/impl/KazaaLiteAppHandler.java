package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.IOException;

/**
 * Kazaa Lite: the proxy values of its network key in the registry.
 */
public class KazaaLiteAppHandler
	extends AppHandler
{
	static final String KEY = "HKCU\\Software\\Kazaa\\Network";

	@Override
	public String getName()
	{
		return "Kazaa Lite";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\Kazaa");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		backupRegistry(KEY);
		regAdd(KEY, "UseProxy", "REG_DWORD", "1");
		regAdd(KEY, "ProxyHost", "REG_SZ", host);
		regAdd(KEY, "ProxyPort", "REG_DWORD", Integer.toString(port));
	}
}
