package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

/**
 * Windows Media Player: its own HTTP proxy setting in the registry (ProxyStyle 2 = the proxy named here).
 */
public class WmpAppHandler
	extends AppHandler
{
	public WmpAppHandler()
	{
		super("Windows Media Player", "HKCU\\Software\\Microsoft\\MediaPlayer", "HKCU\\Software\\Microsoft\\MediaPlayer\\Preferences\\ProxySettings\\HTTP",
			"ProxyStyle", "REG_DWORD", "2", "ProxyName", "REG_SZ", "{host}", "ProxyPort", "REG_DWORD", "{port}");
	}
}
