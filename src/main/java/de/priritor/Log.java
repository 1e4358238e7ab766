package de.priritor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The program's log. A line is handed to every added facility when its level is at or below the
 * current level. With no facility added nothing is printed.
 */
public class Log
{
	public static final int ERROR = 0;
	public static final int WARN = 1;
	public static final int NOTICE = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;

	private static final String[] NAMES = { "ERROR", "WARN", "NOTICE", "INFO", "DEBUG" };
	private static final Log log = new Log();

	private final List<LogFacility> facilities = new CopyOnWriteArrayList<LogFacility>();
	private volatile int level = INFO;

	private Log()
	{
	}

	/**
	 * Returns the one log of the program.
	 */
	public static Log getLog()
	{
		return log;
	}

	/**
	 * Returns the name of a level, such as "WARN".
	 */
	public static String levelName(int level)
	{
		if (level >= 0 && level < NAMES.length)
		{
			return NAMES[level];
		}
		return "LEVEL" + level;
	}

	/**
	 * Adds a place for the lines to go.
	 */
	public void add(LogFacility facility)
	{
		facilities.add(facility);
	}

	/**
	 * Sets the highest level that is still passed on, ERROR (0) to DEBUG (4).
	 */
	public void setLevel(int level)
	{
		this.level = level;
	}

	/**
	 * Passes a line on to all facilities if its level is at or below the current level.
	 */
	public void log(int level, String line)
	{
		if (level > this.level)
		{
			return;
		}
		for (LogFacility f : facilities)
		{
			f.log(level, line);
		}
	}

	public void error(String line)
	{
		log(ERROR, line);
	}

	public void warn(String line)
	{
		log(WARN, line);
	}

	public void notice(String line)
	{
		log(NOTICE, line);
	}

	public void info(String line)
	{
		log(INFO, line);
	}

	public void debug(String line)
	{
		log(DEBUG, line);
	}
}
