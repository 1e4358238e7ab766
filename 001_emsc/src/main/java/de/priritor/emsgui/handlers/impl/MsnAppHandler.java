package de.priritor.emsgui.handlers.impl;

/**
 * MSN Messenger uses the system proxy, the one Internet Explorer sets.
 */
public class MsnAppHandler
	extends MsieAppHandler
{
	@Override
	public String getName()
	{
		return "MSN Messenger";
	}

	@Override
	public boolean isInstalled()
	{
		return regKeyExists("HKCU\\Software\\Microsoft\\MSNMessenger");
	}
}
