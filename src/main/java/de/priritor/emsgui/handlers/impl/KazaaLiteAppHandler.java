package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

/**
 * Kazaa Lite: the proxy values of its network key in the registry.
 */
public class KazaaLiteAppHandler
	extends AppHandler
{
	public KazaaLiteAppHandler()
	{
		super("Kazaa Lite", "HKCU\\Software\\Kazaa", "HKCU\\Software\\Kazaa\\Network",
			"UseProxy", "REG_DWORD", "1", "ProxyHost", "REG_SZ", "{host}", "ProxyPort", "REG_DWORD", "{port}");
	}
}
