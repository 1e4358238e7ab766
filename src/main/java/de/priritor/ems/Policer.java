package de.priritor.ems;

/**
 * The uplink limit: how long to pause after sending so many bytes. 0 means no limit.
 */
public class Policer
{
	private volatile int uplinkKbit;

	public void setUplink(int kbitPerSecond)
	{
		uplinkKbit = Math.max(0, kbitPerSecond);
	}

	/**
	 * The pause in milliseconds that sending bytes takes at the limit.
	 */
	public int sleepFor(int bytes)
	{
		int kbit = uplinkKbit;
		if (kbit <= 0)
			return 0;
		return (int) ((long) bytes * 8 / kbit);
	}
}
