package de.priritor;

/**
 * Something a TimeOuter calls when its time is up.
 */
public interface TimeOutable
{
	/**
	 * Called when to fires; to tells which of several timers it was.
	 */
	void timeout(TimeOuter to);
}
