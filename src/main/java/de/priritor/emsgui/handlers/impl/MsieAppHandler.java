package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

/**
 * Internet Explorer, and the programs that use its settings: the proxy in the user's Internet
 * Settings in the registry.
 */
public class MsieAppHandler
	extends AppHandler
{
	public MsieAppHandler()
	{
		this("Internet Explorer", "HKCU\\Software\\Microsoft\\Internet Explorer");
	}

	protected MsieAppHandler(String name, String installedKey)
	{
		super(name, installedKey, "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
			"ProxyEnable", "REG_DWORD", "1", "ProxyServer", "REG_SZ", "{host}:{port}");
	}
}
