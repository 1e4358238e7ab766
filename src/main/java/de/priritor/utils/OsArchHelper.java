/*
 * Classifies the running system once, at class load, into constant flags; the Windows version
 * flags must match the whole name, while windows and linux only match its start.
 */
package de.priritor.utils;

import java.util.Locale;

/**
 * What system the program runs on, read once from the "os.name" and "os.arch" properties.
 */
public class OsArchHelper
{
	/**
	 * Locale.ROOT keeps the lowercasing independent of the default locale; a missing property
	 * becomes empty, which leaves every flag false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

	public static final boolean windows = OS.startsWith("windows");
	public static final boolean window95 = OS.equals("windows 95");
	public static final boolean window98 = OS.equals("windows 98");
	public static final boolean windowMe = OS.equals("windows me");
	public static final boolean windowNT = OS.equals("windows nt");
	public static final boolean window2000 = OS.equals("windows 2000");
	public static final boolean windows_xp = OS.equals("windows xp");
	public static final boolean linux = OS.startsWith("linux");
	/**
	 * Either spelling of 64-bit x86 counts.
	 */
	public static final boolean amd64 = ARCH.equals("amd64") || ARCH.equals("x86_64");

	private OsArchHelper()
	{
	}
}
