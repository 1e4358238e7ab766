package de.priritor.emsc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Settings for the server search and the connection that are not in the dialogues (the config
 * key TWEAKS). The string is a comma-separated list of entries; blanks around an entry are
 * dropped and names are not case-sensitive:
 * <ul>
 * <li>{@code -NAME} disables a feature or protocol, for example {@code -hints}, {@code -bingsearch},
 * {@code -UDP}, {@code -HTTPS/non-standard}; {@code -HTTPS} also disables every "HTTPS/..." variant</li>
 * <li>{@code +NAME} enables a protocol that is off unless asked for, for example {@code +DNS} or
 * {@code +CGI RELAYS}</li>
 * <li>{@code skip=PREFIX} leaves out every server address that starts with PREFIX</li>
 * <li>{@code U2} lets hidden (U2) addresses be tried without waiting for the other searches</li>
 * <li>{@code NAME=NUMBER} any other integer value, for example {@code udp_srcport=5000},
 * {@code udp_newsrcportevery}, {@code udp_newsrcporttime}, {@code udp_dstport}</li>
 * </ul>
 * Example: {@code -hints, +DNS, skip=192.0.2., U2, udp_srcport=5000}. Entries that fit none of
 * these are ignored.
 */
public class Tweaks
{
	private final Set<String> disabled = new HashSet<String>();
	private final Set<String> enabled = new HashSet<String>();
	private final List<String> skipped = new ArrayList<String>();
	private final Map<String, Integer> others = new HashMap<String, Integer>();
	private boolean u2;

	private Tweaks()
	{
	}

	/**
	 * The tweaks in s; null or an empty string gives no tweaks at all.
	 */
	public static Tweaks get(String s)
	{
		Tweaks t = new Tweaks();
		if (s == null)
			return t;
		for (String entry : s.split(","))
		{
			entry = entry.trim();
			if (entry.isEmpty())
				continue;
			int eq = entry.indexOf('=');
			if (entry.startsWith("-"))
				t.disabled.add(key(entry.substring(1)));
			else if (entry.startsWith("+"))
				t.enabled.add(key(entry.substring(1)));
			else if (key(entry).equals("U2"))
				t.u2 = true;
			else if (eq > 0 && key(entry.substring(0, eq)).equals("SKIP"))
				t.skipped.add(entry.substring(eq + 1).trim());
			else if (eq > 0)
			{
				try
				{
					t.others.put(key(entry.substring(0, eq)), Integer.valueOf(entry.substring(eq + 1).trim()));
				}
				catch (NumberFormatException e)
				{
					// not a number: ignored
				}
			}
		}
		return t;
	}

	private static String key(String name)
	{
		return name.trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * True when the protocol, or the protocol that the part before a slash names, is disabled.
	 */
	public boolean protocolDisabled(String protocol)
	{
		String k = key(protocol);
		if (disabled.contains(k))
			return true;
		int slash = k.indexOf('/');
		return slash > 0 && disabled.contains(k.substring(0, slash));
	}

	/**
	 * True when the protocol is enabled explicitly (and not disabled as well).
	 */
	public boolean protocolEnabled(String protocol)
	{
		return enabled.contains(key(protocol)) && !protocolDisabled(protocol);
	}

	/**
	 * True when the feature, such as "hints" or "bingsearch", is disabled.
	 */
	public boolean isDisabled(String feature)
	{
		return disabled.contains(key(feature));
	}

	/**
	 * True when the address starts with one of the skipped prefixes.
	 */
	public boolean skipThis(String address)
	{
		if (address == null)
			return false;
		for (String prefix : skipped)
		{
			if (!prefix.isEmpty() && address.startsWith(prefix))
				return true;
		}
		return false;
	}

	/**
	 * True when hidden (U2) addresses may be tried at once.
	 */
	public boolean enableU2()
	{
		return u2;
	}

	/**
	 * The integer value of name, or 0 when it is not set.
	 */
	public int getOtherInt(String name)
	{
		Integer v = others.get(key(name));
		return v == null ? 0 : v;
	}
}
