/*
 * Points ICQ at an HTTPS proxy through registry values under its Proxy subkey, each given as a
 * name, type and data triple.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

/**
 * ICQ: an HTTPS proxy in its registry key.
 */
public class IcqAppHandler
	extends AppHandler
{
	public IcqAppHandler()
	{
		super("ICQ", "HKCU\\Software\\Mirabilis\\ICQ", "HKCU\\Software\\Mirabilis\\ICQ\\Proxy",
			"UseProxy", "REG_DWORD", "1", "ProxyType", "REG_SZ", "HTTPS", "ProxyHost", "REG_SZ", "{host}", "ProxyPort", "REG_DWORD", "{port}");
	}
}
