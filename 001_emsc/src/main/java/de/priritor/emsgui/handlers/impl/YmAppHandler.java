package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.IOException;

/**
 * Yahoo! Messenger: the HTTP proxy values of its pager key in the registry.
 */
public class YmAppHandler
	extends AppHandler
{
	static final String KEY = "HKCU\\Software\\Yahoo\\pager";

	@Override
	public String getName()
	{
		return "Yahoo! Messenger";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\Yahoo\\pager");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		backupRegistry(KEY);
		regAdd(KEY, "Use Http Proxy", "REG_DWORD", "1");
		regAdd(KEY, "Http Proxy Host", "REG_SZ", host);
		regAdd(KEY, "Http Proxy Port", "REG_SZ", Integer.toString(port));
	}
}
