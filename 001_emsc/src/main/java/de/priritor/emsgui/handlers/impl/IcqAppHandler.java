package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.IOException;

/**
 * ICQ: an HTTPS proxy in its registry key.
 */
public class IcqAppHandler
	extends AppHandler
{
	static final String KEY = "HKCU\\Software\\Mirabilis\\ICQ\\Proxy";

	@Override
	public String getName()
	{
		return "ICQ";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\Mirabilis\\ICQ");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		backupRegistry(KEY);
		regAdd(KEY, "UseProxy", "REG_DWORD", "1");
		regAdd(KEY, "ProxyType", "REG_SZ", "HTTPS");
		regAdd(KEY, "ProxyHost", "REG_SZ", host);
		regAdd(KEY, "ProxyPort", "REG_DWORD", Integer.toString(port));
	}
}
