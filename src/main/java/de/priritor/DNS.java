package de.priritor;

/**
 * DNS look-ups through one shared instance; the work is done by DNS2.
 */
public class DNS
{
	private static final DNS instance = new DNS();

	private DNS()
	{
	}

	public static DNS instance()
	{
		return instance;
	}

	/**
	 * Returns the records of the given type for name, several joined with ';', or null if there
	 * are none.
	 */
	public String lookupRecord(String name, String type)
	{
		return DNS2.lookupRecord(name, type);
	}
}
