package de.priritor;

/**
 * Makes TimeOuters.
 */
public class TimeOuterFactory
{
	private TimeOuterFactory()
	{
	}

	/**
	 * Makes an unscheduled timer that calls target.
	 */
	public static TimeOuter create(TimeOutable target, String name)
	{
		return new TimeOuter(target, name);
	}

	/**
	 * Makes an unscheduled timer with no target yet; give it one with init().
	 */
	public static TimeOuter create(String name)
	{
		return new TimeOuter(null, name);
	}
}
