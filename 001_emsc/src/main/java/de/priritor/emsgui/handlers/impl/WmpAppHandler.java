package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.IOException;

/**
 * Windows Media Player: its own HTTP proxy setting in the registry (ProxyStyle 2 = the proxy named here).
 */
public class WmpAppHandler
	extends AppHandler
{
	static final String KEY = "HKCU\\Software\\Microsoft\\MediaPlayer\\Preferences\\ProxySettings\\HTTP";

	@Override
	public String getName()
	{
		return "Windows Media Player";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\Microsoft\\MediaPlayer");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		backupRegistry(KEY);
		regAdd(KEY, "ProxyStyle", "REG_DWORD", "2");
		regAdd(KEY, "ProxyName", "REG_SZ", host);
		regAdd(KEY, "ProxyPort", "REG_DWORD", Integer.toString(port));
	}
}
