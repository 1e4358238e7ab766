package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.IOException;

/**
 * Internet Explorer, and the programs that use its settings: the proxy in the user's Internet
 * Settings in the registry.
 */
public class MsieAppHandler
	extends AppHandler
{
	static final String KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

	@Override
	public String getName()
	{
		return "Internet Explorer";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\Microsoft\\Internet Explorer");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		backupRegistry(KEY);
		regAdd(KEY, "ProxyEnable", "REG_DWORD", "1");
		regAdd(KEY, "ProxyServer", "REG_SZ", host + ":" + port);
	}
}
