package de.priritor.emsgui.handlers.impl;

/**
 * Google Chrome on Windows uses the system proxy, the one Internet Explorer sets.
 */
public class ChromeAppHandler
	extends MsieAppHandler
{
	@Override
	public String getName()
	{
		return "Google Chrome";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\Google\\Chrome");
	}
}
