package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;

/**
 * BitComet: the proxy settings in BitComet.xml in its program folder.
 */
public class BitCometAppHandler
	extends AppHandler
{
	File configFile()
	{
		for (String env : new String[] { "ProgramFiles", "ProgramFiles(x86)" })
		{
			String base = System.getenv(env);
			File f = new File(base + File.separator + "BitComet", "BitComet.xml");
			if (base != null && f.isFile())
				return f;
		}
		return null;
	}

	@Override
	public String getName()
	{
		return "BitComet";
	}

	@Override
	public boolean isInstalled()
	{
		return configFile() != null;
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		File f = configFile();
		if (f == null)
			throw new IOException("no settings file of " + getName());
		setXmlValues(f, "Settings", "ProxyType", "HTTP", "ProxyServer", host, "ProxyPort", Integer.toString(port));
	}
}
