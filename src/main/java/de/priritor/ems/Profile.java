package de.priritor.ems;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the server tells of the account, as "name=value" lines.
 */
public class Profile
{
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public Profile(String text)
	{
		for (String line : text.split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	public String get(String name)
	{
		return values.get(name);
	}

	@Override
	public String toString()
	{
		return values.toString();
	}
}
