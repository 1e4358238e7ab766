package de.priritor.ems;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A file that records what goes on (frames sent and received, events); the short form keeps
 * one line per entry.
 */
public class Dump
{
	private final PrintStream out;
	private final boolean shortDump;

	public Dump(String file, boolean shortDump)
		throws FileNotFoundException
	{
		this.out = new PrintStream(new FileOutputStream(file), true);
		this.shortDump = shortDump;
	}

	private synchronized void write(String title, String text)
	{
		String t = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
		out.println(t + " " + title + ": " + text);
	}

	public void dump(String title, String text)
	{
		write(title, shortDump && text.indexOf('\n') >= 0 ? text.substring(0, text.indexOf('\n')) : text);
	}

	public void dumpSingleLine(String title, String line)
	{
		write(title, line);
	}

	public void dumpException(Exception e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		dump("exception", sw.toString());
	}
}
