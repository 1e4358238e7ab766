package de.priritor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads options of the forms "--name", "--name=value", "--name value", "-c" and "-c value".
 * Boolean options take no value and are true when given. Add the options, call parse(), then
 * read getArgs().
 */
public class CommandLine
{
	private final String[] args;
	private final List<CommandLineArg> known = new ArrayList<CommandLineArg>();
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private String problem;

	public CommandLine(String[] args)
	{
		this.args = args == null ? new String[0] : args;
	}

	public void add(CommandLineArg arg)
	{
		known.add(arg);
	}

	/**
	 * Reads the arguments. Returns true if there was a problem; getProblem() then says which.
	 */
	public boolean parse()
	{
		problem = null;
		values.clear();
		for (int i = 0; i < args.length; i++)
		{
			String a = args[i];
			CommandLineArg arg;
			String shown;
			String value = null;
			if (a.startsWith("--") && a.length() > 2)
			{
				String name = a.substring(2);
				int eq = name.indexOf('=');
				if (eq >= 0)
				{
					value = name.substring(eq + 1);
					name = name.substring(0, eq);
				}
				shown = "--" + name;
				arg = findLong(name);
			}
			else if (a.length() == 2 && a.charAt(0) == '-' && a.charAt(1) != '-')
			{
				shown = a;
				arg = findShort(a.charAt(1));
			}
			else
			{
				problem = "unexpected argument " + a;
				return true;
			}
			if (arg == null)
			{
				problem = "unknown option " + shown;
				return true;
			}
			if (arg.getType() == Boolean.class)
			{
				if (value != null)
				{
					problem = "option " + shown + " takes no value";
					return true;
				}
				values.put(arg.getName(), Boolean.TRUE);
				continue;
			}
			if (value == null)
			{
				if (i + 1 >= args.length)
				{
					problem = "option " + shown + " needs a value";
					return true;
				}
				value = args[++i];
			}
			if (arg.getType() == Integer.class)
			{
				try
				{
					values.put(arg.getName(), Integer.valueOf(value.trim()));
				}
				catch (NumberFormatException e)
				{
					problem = "option " + shown + " needs a whole number, not \"" + value + "\"";
					return true;
				}
			}
			else
			{
				values.put(arg.getName(), value);
			}
		}
		return false;
	}

	/**
	 * A short English text naming the last problem found by parse(), or null.
	 */
	public String getProblem()
	{
		return problem;
	}

	/**
	 * Maps every option name to the value given on the command line, else to its default
	 * (null if it has none).
	 */
	public Map<String, Object> getArgs()
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (CommandLineArg arg : known)
		{
			m.put(arg.getName(), values.containsKey(arg.getName()) ? values.get(arg.getName()) : arg.getDefaultValue());
		}
		return m;
	}

	private CommandLineArg findLong(String longname)
	{
		for (CommandLineArg arg : known)
		{
			if (longname.equals(arg.getLongname()))
			{
				return arg;
			}
		}
		return null;
	}

	private CommandLineArg findShort(char c)
	{
		for (CommandLineArg arg : known)
		{
			if (arg.getShortchar() != 0 && arg.getShortchar() == c)
			{
				return arg;
			}
		}
		return null;
	}
}
