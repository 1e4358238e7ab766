package de.priritor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints each log line to System.out with a time stamp and the level name.
 */
public class LogFacilityStdOut implements LogFacility
{
	@Override
	public void log(int level, String line)
	{
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(stamp + " " + Log.levelName(level) + " " + line);
	}
}
