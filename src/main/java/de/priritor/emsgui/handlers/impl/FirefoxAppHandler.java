package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Firefox: in each profile listed in profiles.ini, the proxy prefs are written to prefs.js (what
 * the options dialog shows) and to user.js (read at each start, so the setting holds even when a
 * running Firefox rewrites prefs.js on exit).
 */
public class FirefoxAppHandler
	extends AppHandler
{
	public FirefoxAppHandler()
	{
		super("Mozilla Firefox");
	}

	/** The folder that holds profiles.ini. */
	protected File firefoxDir()
	{
		return new File(appData(), "Mozilla/Firefox");
	}

	@Override
	public boolean isInstalled()
	{
		return !profiles().isEmpty();
	}

	/** The profile folders named by profiles.ini that exist. */
	List<File> profiles()
	{
		List<File> dirs = new ArrayList<File>();
		File dir = firefoxDir();
		try
		{
			String path = null;
			boolean relative = true;
			List<String> lines = readLines(new File(dir, "profiles.ini"));
			lines.add("[");
			for (String l : lines)
			{
				l = l.trim();
				if (l.startsWith("["))
				{
					File p = path == null ? null : relative ? new File(dir, path) : new File(path);
					if (p != null && p.isDirectory() && !dirs.contains(p))
						dirs.add(p);
					path = null;
					relative = true;
				}
				else if (l.startsWith("Path="))
					path = l.substring(5);
				else if (l.startsWith("IsRelative="))
					relative = !l.endsWith("0");
			}
		}
		catch (IOException e)
		{
		}
		return dirs;
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		List<File> dirs = profiles();
		if (dirs.isEmpty())
			throw new IOException("no Firefox profile in " + firefoxDir());
		String[] prefs = { "network.proxy.type", "1", "network.proxy.http", "\"" + host + "\"", "network.proxy.http_port", "" + port,
			"network.proxy.ssl", "\"" + host + "\"", "network.proxy.ssl_port", "" + port, "network.proxy.share_proxy_settings", "true" };
		for (File d : dirs)
		{
			setPrefs(new File(d, "prefs.js"), prefs);
			setPrefs(new File(d, "user.js"), prefs);
		}
	}

	/** Replaces the user_pref lines of the named prefs in f, adding those that are missing. */
	void setPrefs(File f, String[] prefs)
		throws IOException
	{
		List<String> lines = readLines(f);
		for (int n = 0; n + 1 < prefs.length; n += 2)
		{
			String start = "user_pref(\"" + prefs[n] + "\",";
			for (Iterator<String> i = lines.iterator(); i.hasNext();)
				if (i.next().replace(" ", "").startsWith(start))
					i.remove();
			lines.add("user_pref(\"" + prefs[n] + "\", " + prefs[n + 1] + ");");
		}
		writeLines(f, lines);
	}
}
