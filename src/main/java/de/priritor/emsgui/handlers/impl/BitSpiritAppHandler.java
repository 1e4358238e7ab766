package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

/**
 * BitSpirit: an HTTP proxy in its registry key.
 */
public class BitSpiritAppHandler
	extends AppHandler
{
	public BitSpiritAppHandler()
	{
		super("BitSpirit", "HKCU\\Software\\BitSpirit", "HKCU\\Software\\BitSpirit\\Proxy",
			"Enable", "REG_DWORD", "1", "Type", "REG_SZ", "HTTP", "Host", "REG_SZ", "{host}", "Port", "REG_DWORD", "{port}");
	}
}
