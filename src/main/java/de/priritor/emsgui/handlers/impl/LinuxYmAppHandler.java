/*
 * Sets Yahoo! Messenger for Linux to an HTTP proxy in the lowercase proxy section of the
 * preferences file in the home folder.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;

/**
 * Yahoo! Messenger for Linux: the [proxy] section of ~/.ymessenger/preferences.
 */
public class LinuxYmAppHandler
	extends AppHandler
{
	public LinuxYmAppHandler()
	{
		super("Yahoo! Messenger");
	}

	@Override
	protected File configFile()
	{
		return new File(home(), ".ymessenger/preferences");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		// Passes configFile() itself rather than existingConfigFile().
		setIniValues(configFile(), "proxy", "use_http_proxy", "1", "http_proxy_host", host, "http_proxy_port", "" + port);
	}
}
