package de.priritor;

/**
 * One option the command line knows: its name in the result map, its long name ("--name"),
 * its short letter ("-n", 0 for none), its type (Boolean, String or Integer) and its default.
 */
public class CommandLineArg
{
	private final String name;
	private final String longname;
	private final int shortchar;
	private final Class<?> type;
	private final Object defaultValue;

	public CommandLineArg(String name, String longname, int shortchar, Class<?> type)
	{
		this(name, longname, shortchar, type, null);
	}

	public CommandLineArg(String name, String longname, int shortchar, Class<?> type, Object defaultValue)
	{
		this.name = name;
		this.longname = longname;
		this.shortchar = shortchar;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getName()
	{
		return name;
	}

	public String getLongname()
	{
		return longname;
	}

	public int getShortchar()
	{
		return shortchar;
	}

	public Class<?> getType()
	{
		return type;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}
}
