package de.priritor.emsc;

import de.priritor.Log;

/**
 * Hidden server addresses: strings that start with "U2". This client has no decoder for them, so
 * such an address is dropped with a note in the log, and any other string is left as it is.
 */
public class U2
{
	private U2()
	{
	}

	/**
	 * The address that s stands for: s itself when it does not start with "U2", else an empty
	 * string, since hidden addresses are not supported.
	 */
	public static String decode(String s)
	{
		if (s == null || !s.startsWith("U2"))
			return s;
		Log.getLog().notice("hidden (U2) server addresses are not supported; skipping one");
		return "";
	}
}
