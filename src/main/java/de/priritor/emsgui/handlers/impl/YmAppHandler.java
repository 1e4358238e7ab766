package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

/**
 * Yahoo! Messenger: the HTTP proxy values of its pager key in the registry.
 */
public class YmAppHandler
	extends AppHandler
{
	public YmAppHandler()
	{
		super("Yahoo! Messenger", "HKCU\\Software\\Yahoo\\pager", "HKCU\\Software\\Yahoo\\pager",
			"Use Http Proxy", "REG_DWORD", "1", "Http Proxy Host", "REG_SZ", "{host}", "Http Proxy Port", "REG_SZ", "{port}");
	}
}
