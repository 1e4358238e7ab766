package de.priritor;

/**
 * Somewhere log lines go, for example the console or a file.
 */
public interface LogFacility
{
	/**
	 * Takes one line. The level is one of the level numbers in Log.
	 */
	void log(int level, String line);
}
