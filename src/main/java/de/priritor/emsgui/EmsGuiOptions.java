/*
 * Holds the three start-up flags the window reads in its constructor: connect at once, skip the
 * tray icon, and skip the app wizard. Each starts false and is set after create().
 */
package de.priritor.emsgui;

/**
 * How the window starts, from the command line and the config.
 */
public class EmsGuiOptions
{
	private boolean connectOnStartup;
	private boolean noTray;
	private boolean noAppWizard;

	private EmsGuiOptions()
	{
	}

	public static EmsGuiOptions create()
	{
		return new EmsGuiOptions();
	}

	public void setConnectOnStartup(boolean b)
	{
		connectOnStartup = b;
	}

	public boolean isConnectOnStartup()
	{
		return connectOnStartup;
	}

	public void setNoTray(boolean b)
	{
		noTray = b;
	}

	public boolean isNoTray()
	{
		return noTray;
	}

	public void setNoAppWizard(boolean b)
	{
		noAppWizard = b;
	}

	public boolean isNoAppWizard()
	{
		return noAppWizard;
	}
}
