package de.priritor;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DNS look-ups. Records are read through Java's JNDI DNS provider. If the system property
 * "dns.server" is set (for example "127.0.0.1:5353"), all look-ups ask that server; otherwise
 * the system's resolver is used.
 */
public class DNS2
{
	private DNS2()
	{
	}

	/**
	 * Returns the addresses of a host as text, or null if there are none. family 4 gives IPv4
	 * addresses only, 6 IPv6 only, anything else both.
	 */
	public static String[] lookupIPs(String name, int family)
	{
		List<String> out = new ArrayList<String>();
		String server = System.getProperty("dns.server");
		if (server != null && !server.isEmpty() && !Misc.looksLikeIP(name) && !Misc.smellsLikeIPv6(name))
		{
			if (family != 6)
			{
				addAll(out, records(name, "A"));
			}
			if (family != 4)
			{
				addAll(out, records(name, "AAAA"));
			}
		}
		else
		{
			try
			{
				for (InetAddress a : InetAddress.getAllByName(name))
				{
					if ((family == 4 && !(a instanceof Inet4Address)) || (family == 6 && !(a instanceof Inet6Address)))
					{
						continue;
					}
					out.add(a.getHostAddress());
				}
			}
			catch (UnknownHostException e)
			{
				return null;
			}
		}
		return out.isEmpty() ? null : out.toArray(new String[0]);
	}

	/**
	 * Returns the records of the given type ("TXT", "MX", ...) for name, several joined with
	 * ';', or null if there are none.
	 */
	public static String lookupRecord(String name, String type)
	{
		String[] r = records(name, type);
		return r == null ? null : String.join(";", r);
	}

	/**
	 * Returns the records of the given type, or null if there are none or the look-up failed.
	 * The strings of a TXT record are joined into one.
	 */
	static String[] records(String name, String type)
	{
		if (name == null || name.isEmpty())
		{
			return null;
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		String server = System.getProperty("dns.server");
		env.put(Context.PROVIDER_URL, server == null || server.isEmpty() ? "dns:" : "dns://" + server);
		env.put("com.sun.jndi.dns.timeout.initial", "2000");
		env.put("com.sun.jndi.dns.timeout.retries", "2");
		DirContext ctx = null;
		try
		{
			ctx = new InitialDirContext(env);
			Attributes attrs = ctx.getAttributes(name, new String[] { type });
			Attribute a = attrs.get(type);
			if (a == null)
			{
				return null;
			}
			List<String> out = new ArrayList<String>();
			NamingEnumeration<?> e = a.getAll();
			while (e.hasMore())
			{
				String v = String.valueOf(e.next());
				out.add("TXT".equalsIgnoreCase(type) ? joinTxt(v) : v);
			}
			return out.isEmpty() ? null : out.toArray(new String[0]);
		}
		catch (NamingException e)
		{
			return null;
		}
		finally
		{
			if (ctx != null)
			{
				try
				{
					ctx.close();
				}
				catch (NamingException e)
				{
				}
			}
		}
	}

	/**
	 * JNDI shows a TXT record as its strings separated by spaces, quoting those that contain
	 * spaces; this joins the strings into one, without quotes.
	 */
	static String joinTxt(String v)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < v.length())
		{
			char c = v.charAt(i);
			if (c == ' ')
			{
				i++;
			}
			else if (c == '"')
			{
				for (i++; i < v.length() && v.charAt(i) != '"'; i++)
				{
					if (v.charAt(i) == '\\' && i + 1 < v.length())
					{
						i++;
					}
					sb.append(v.charAt(i));
				}
				i++;
			}
			else
			{
				for (; i < v.length() && v.charAt(i) != ' '; i++)
				{
					sb.append(v.charAt(i));
				}
			}
		}
		return sb.toString();
	}

	private static void addAll(List<String> out, String[] values)
	{
		if (values != null)
		{
			for (String v : values)
			{
				out.add(v);
			}
		}
	}
}
