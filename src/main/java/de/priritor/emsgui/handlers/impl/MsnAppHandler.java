package de.priritor.emsgui.handlers.impl;

/**
 * MSN Messenger uses the system proxy, the one Internet Explorer sets.
 */
public class MsnAppHandler
	extends MsieAppHandler
{
	public MsnAppHandler()
	{
		super("MSN Messenger", "HKCU\\Software\\Microsoft\\MSNMessenger");
	}
}
