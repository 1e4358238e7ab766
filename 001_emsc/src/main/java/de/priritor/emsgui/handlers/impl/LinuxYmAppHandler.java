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
	File configFile()
	{
		return new File(home(), ".ymessenger" + File.separator + "preferences");
	}

	@Override
	public String getName()
	{
		return "Yahoo! Messenger";
	}

	@Override
	public boolean isInstalled()
	{
		return configFile().isFile();
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		setIniValues(configFile(), "proxy", "use_http_proxy", "1", "http_proxy_host", host, "http_proxy_port",
			Integer.toString(port));
	}
}
