package de.priritor.emsgui.handlers.impl;

/**
 * Google Chrome on Windows uses the system proxy, the one Internet Explorer sets.
 */
public class ChromeAppHandler
	extends MsieAppHandler
{
	public ChromeAppHandler()
	{
		super("Google Chrome", "HKCU\\Software\\Google\\Chrome");
	}
}
