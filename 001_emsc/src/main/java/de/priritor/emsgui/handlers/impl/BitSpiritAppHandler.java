package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.IOException;

/**
 * BitSpirit: an HTTP proxy in its registry key.
 */
public class BitSpiritAppHandler
	extends AppHandler
{
	static final String KEY = "HKCU\\Software\\BitSpirit\\Proxy";

	@Override
	public String getName()
	{
		return "BitSpirit";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\BitSpirit");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		backupRegistry(KEY);
		regAdd(KEY, "Enable", "REG_DWORD", "1");
		regAdd(KEY, "Type", "REG_SZ", "HTTP");
		regAdd(KEY, "Host", "REG_SZ", host);
		regAdd(KEY, "Port", "REG_DWORD", Integer.toString(port));
	}
}
