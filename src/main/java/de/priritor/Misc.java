package de.priritor;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for IPv4 addresses, splitting strings and reading numbers.
 */
public class Misc
{
	private Misc()
	{
	}

	/**
	 * Turns a dotted IPv4 address into an int, the first byte highest. Throws
	 * IllegalArgumentException if the text is not a dotted IPv4 address.
	 */
	public static int IPToInt(String ip)
	{
		byte[] b = IPDottedToBytes(ip);
		if (b == null)
		{
			throw new IllegalArgumentException("not a dotted IPv4 address: " + ip);
		}
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/**
	 * Turns an int into a dotted IPv4 address, the highest byte first.
	 */
	public static String intToIP(int ip)
	{
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}

	/**
	 * True if the text is a dotted IPv4 address such as "10.0.0.1".
	 */
	public static boolean looksLikeIP(String s)
	{
		return IPDottedToBytes(s) != null;
	}

	/**
	 * True if the text contains a colon, as IPv6 addresses do.
	 */
	public static boolean smellsLikeIPv6(String s)
	{
		return s != null && s.indexOf(':') >= 0;
	}

	/**
	 * Returns the four bytes of a dotted IPv4 address, or null if the text is not one.
	 */
	public static byte[] IPDottedToBytes(String s)
	{
		if (s == null)
		{
			return null;
		}
		String[] parts = StringSplit(s, '.');
		if (parts.length != 4)
		{
			return null;
		}
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			String p = parts[i];
			if (p.length() < 1 || p.length() > 3)
			{
				return null;
			}
			int v = 0;
			for (int j = 0; j < p.length(); j++)
			{
				char c = p.charAt(j);
				if (c < '0' || c > '9')
				{
					return null;
				}
				v = v * 10 + (c - '0');
			}
			if (v > 255)
			{
				return null;
			}
			b[i] = (byte)v;
		}
		return b;
	}

	/**
	 * Returns the four bytes at off as a dotted IPv4 address.
	 */
	public static String IPBytesToDotted(byte[] b, int off)
	{
		return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
	}

	/**
	 * Splits at every c, keeping empty parts. Never returns null; null gives an empty array.
	 */
	public static String[] StringSplit(String s, char c)
	{
		return StringSplit(s, c, 0);
	}

	/**
	 * Splits at c into at most n parts (no limit if n is 0 or less); the last part keeps the
	 * rest, so "user:a:b" split at ':' into 2 gives "user" and "a:b".
	 */
	public static String[] StringSplit(String s, char c, int n)
	{
		if (s == null)
		{
			return new String[0];
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int i;
		while ((n <= 0 || parts.size() < n - 1) && (i = s.indexOf(c, start)) >= 0)
		{
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * Splits at runs of whitespace into at most n parts (no limit if n is 0 or less), ignoring
	 * whitespace at both ends; the last part keeps the rest. Null or blank text gives an empty
	 * array.
	 */
	public static String[] StringSplitWhitespace(String s, int n)
	{
		if (s == null || s.trim().isEmpty())
		{
			return new String[0];
		}
		return s.trim().split("\\s+", n <= 0 ? 0 : n);
	}

	/**
	 * Reads one or two hex digits as a number from 0 to 255. Throws IllegalArgumentException on
	 * anything else.
	 */
	public static int hex2byte(String s)
	{
		if (s == null || s.length() < 1 || s.length() > 2)
		{
			throw new IllegalArgumentException("not a hex byte: " + s);
		}
		int v = 0;
		for (int i = 0; i < s.length(); i++)
		{
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0)
			{
				throw new IllegalArgumentException("not a hex byte: " + s);
			}
			v = v * 16 + d;
		}
		return v;
	}

	/**
	 * Reads the decimal digits from off up to end, stopping at the first non-digit. Gives 0 if
	 * there is no digit.
	 */
	public static int extractInt(byte[] b, int off, int end)
	{
		int v = 0;
		for (int i = off; i < end && i < b.length && b[i] >= '0' && b[i] <= '9'; i++)
		{
			v = v * 10 + (b[i] - '0');
		}
		return v;
	}

	/**
	 * Reads the decimal digits from pos on, stopping at the first non-digit. Gives 0 if there is
	 * no digit.
	 */
	public static int extractInt(String s, int pos)
	{
		int v = 0;
		for (int i = pos; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
		{
			v = v * 10 + (s.charAt(i) - '0');
		}
		return v;
	}
}
