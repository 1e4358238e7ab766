package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;

/**
 * DC++: the outgoing connection settings in DCPlusPlus.xml in the user's application data.
 * DC++ goes out only through a SOCKS5 proxy (OutgoingConnections 1).
 */
public class DcppAppHandler
	extends AppHandler
{
	public DcppAppHandler()
	{
		super("DC++");
	}

	@Override
	protected File configFile()
	{
		return new File(appData(), "DC++/DCPlusPlus.xml");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		setXmlValues(existingConfigFile(), "Settings", "OutgoingConnections", "1", "SocksServer", host, "SocksPort", "" + port);
	}
}
