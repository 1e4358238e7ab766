package de.priritor;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports unexpected exceptions to the log.
 */
public class Barfers
{
	private Barfers()
	{
	}

	/**
	 * Logs an error "where: exception" followed by the stack trace.
	 */
	public static void barf(String where, Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (e != null)
		{
			e.printStackTrace(pw);
		}
		pw.flush();
		// The stack trace starts with the exception's own text.
		Log.getLog().error(where + ": " + sw.toString().trim());
	}
}
