package de.priritor.emsgui.handlers.impl;

import java.io.File;

/**
 * Firefox on Linux, whose profiles are under ~/.mozilla/firefox.
 */
public class LinuxFirefoxAppHandler
	extends FirefoxAppHandler
{
	@Override
	protected File firefoxDir()
	{
		return new File(home(), ".mozilla/firefox");
	}
}
