package de.priritor.emsc;

import de.priritor.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings, as typed keys. The file holds one "KEY=value" line per value; a list key has one
 * line per entry, a map key one "KEY=name=value" line per pair. A complete file ends with the
 * END_MARKER line, so a missing or cut-off file leaves the config incomplete.
 */
public class Config
{
	static final String END_MARKER = "#END";

	/**
	 * A key with the type of its value; list keys also with the type of their entries.
	 */
	public static class Key<T>
	{
		final String name;
		final Class<?> type;
		final Class<?> element;

		Key(String name, Class<?> type, Class<?> element)
		{
			this.name = name;
			this.type = type;
			this.element = element;
			KEYS.put(name, this);
		}

		public String getName()
		{
			return name;
		}
	}

	static final Map<String, Key<?>> KEYS = new LinkedHashMap<String, Key<?>>();

	private static Key<String> s(String name)
	{
		return new Key<String>(name, String.class, null);
	}

	private static Key<Integer> i(String name)
	{
		return new Key<Integer>(name, Integer.class, null);
	}

	private static Key<Boolean> b(String name)
	{
		return new Key<Boolean>(name, Boolean.class, null);
	}

	private static <E> Key<List<E>> l(String name, Class<E> element)
	{
		return new Key<List<E>>(name, List.class, element);
	}

	public static final Key<Boolean> AES = b("AES");
	public static final Key<Boolean> AVOID_DNS = b("AVOID_DNS");
	public static final Key<Boolean> CONNECT_ON_STARTUP = b("CONNECT_ON_STARTUP");
	public static final Key<Boolean> ENCRYPTION = b("ENCRYPTION");
	public static final Key<Boolean> FOOL_PIX = b("FOOL_PIX");
	public static final Key<List<String>> FOUND_SERVERS = l("FOUND_SERVERS", String.class);
	public static final Key<Map<String, String>> HEADER = new Key<Map<String, String>>("HEADER", Map.class, null);
	/** entries "user TAB password" */
	public static final Key<List<String>> LOCALAUTH = l("LOCALAUTH", String.class);
	public static final Key<Boolean> LOCALAUTH_LOCAL = b("LOCALAUTH_LOCAL");
	public static final Key<String> LOCALE = s("LOCALE");
	public static final Key<String> PASSWORD = s("PASSWORD");
	public static final Key<String> PROTOCOL = s("PROTOCOL");
	public static final Key<String> PROXYAUTH = s("PROXYAUTH");
	public static final Key<String> PROXYDOMAIN = s("PROXYDOMAIN");
	public static final Key<String> PROXYHOST = s("PROXYHOST");
	public static final Key<String> PROXYPASS = s("PROXYPASS");
	public static final Key<Integer> PROXYPORT = i("PROXYPORT");
	public static final Key<String> PROXYUSER = s("PROXYUSER");
	public static final Key<Boolean> REDIRECT_DNS = b("REDIRECT_DNS");
	public static final Key<Integer> SERVER_CONNECTION_PROTOCOL = i("SERVER_CONNECTION_PROTOCOL");
	/** ";"-separated candidates */
	public static final Key<String> TUNNELHOST = s("TUNNELHOST");
	public static final Key<Integer> TUNNELPORT = i("TUNNELPORT");
	public static final Key<String> TWEAKS = s("TWEAKS");
	public static final Key<Integer> UDP_NEWSRCPORTEVERY = i("UDP_NEWSRCPORTEVERY");
	public static final Key<Integer> UDP_NEWSRCPORTTIME = i("UDP_NEWSRCPORTTIME");
	public static final Key<Integer> UDP_SRCPORT = i("UDP_SRCPORT");
	public static final Key<String> USERAGENT = s("USERAGENT");
	public static final Key<String> USERNAME = s("USERNAME");
	/** the local port of the HTTP proxy (ProxyPort) */
	public static final Key<Integer> LOCALPORT = i("LOCALPORT");
	/** local ports forwarded through the tunnel: "localport host port" */
	public static final Key<List<PortForward>> PORTFORWARDS = l("PORTFORWARDS", PortForward.class);
	/** remote ports that the server accepts on: "remoteport [host] localport" */
	public static final Key<List<PortAccept>> PORTACCEPTS = l("PORTACCEPTS", PortAccept.class);
	/** the loopback port on which a running GUI answers RemoteControl commands */
	public static final Key<Integer> REMOTECONTROL_PORT = i("REMOTECONTROL_PORT");

	/** local UDP ports forwarded through the tunnel: "localport host port" */
	public static final Key<List<PortForward>> UDPFORWARDS = l("UDPFORWARDS", PortForward.class);
	/** the local UDP port of the OpenVPN port; none when unset */
	public static final Key<Integer> OPENVPNPORT = i("OPENVPNPORT");

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private boolean incomplete = true;

	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Key<T> key)
	{
		Object v = values.get(key.name);
		if (v == null && key.type == List.class)
			values.put(key.name, v = new ArrayList<Object>());
		else if (v == null && key.type == Map.class)
			values.put(key.name, v = new LinkedHashMap<String, String>());
		return (T) v;
	}

	public synchronized <T> T get(Key<T> key, T def)
	{
		T v = get(key);
		return v == null ? def : v;
	}

	public synchronized <T> void set(Key<T> key, T value)
	{
		if (value == null)
			values.remove(key.name);
		else
			values.put(key.name, value);
	}

	/**
	 * True until a file read into this config ended with the marker.
	 */
	public boolean isIncomplete()
	{
		return incomplete;
	}

	/**
	 * Reads the keys that the config does not hold yet and closes is. Lines of unknown keys, and
	 * lines whose value does not parse, are skipped; so is what follows the last line end unless
	 * it is the end marker, since a file cut off there may have lost part of that line.
	 */
	@SuppressWarnings("unchecked")
	public static void readConfig(InputStream is, Config c)
		throws IOException
	{
		Map<String, Object> read = new LinkedHashMap<String, Object>();
		boolean complete = false;
		String[] lines;
		try
		{
			lines = new String(is.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n", -1);
		}
		finally
		{
			is.close();
		}
		for (int n = 0; n < lines.length; n++)
		{
			String line = lines[n];
			if (n == lines.length - 1 && !line.equals(END_MARKER))
				break;
			complete = line.equals(END_MARKER);
			int eq = line.indexOf('=');
			Key<?> key = eq > 0 ? KEYS.get(line.substring(0, eq)) : null;
			if (key == null)
				continue;
			String v = line.substring(eq + 1);
			Object o = read.get(key.name);
			try
			{
				if (key.type == List.class)
				{
					if (o == null)
						read.put(key.name, o = new ArrayList<Object>());
					((List<Object>) o).add(key.element == PortForward.class ? PortForward.valueOf(v) : key.element == PortAccept.class ? PortAccept.valueOf(v) : v);
				}
				else if (key.type == Map.class)
				{
					if (o == null)
						read.put(key.name, o = new LinkedHashMap<String, String>());
					String[] nv = v.split("=", 2);
					((Map<String, String>) o).put(nv[0], nv.length > 1 ? nv[1] : "");
				}
				else if (key.type == Integer.class)
					read.put(key.name, Integer.valueOf(v.trim()));
				else if (key.type == Boolean.class)
					read.put(key.name, Boolean.valueOf(v.trim()));
				else
					read.put(key.name, v);
			}
			catch (NumberFormatException e)
			{
				Log.getLog().warn("config line skipped, its value does not parse: " + line);
			}
		}
		synchronized (c)
		{
			for (Map.Entry<String, Object> e : read.entrySet())
				c.values.putIfAbsent(e.getKey(), e.getValue());
			c.incomplete = !complete;
		}
	}

	public static void writeConfig(OutputStream os, Config c)
	{
		PrintWriter pw = new PrintWriter(new java.io.OutputStreamWriter(os, StandardCharsets.UTF_8));
		pw.print(c.toString());
		pw.println(END_MARKER);
		pw.close();
	}

	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			Object v = e.getValue();
			if (v instanceof List)
				for (Object o : (List<?>) v)
					sb.append(e.getKey()).append('=').append(o).append('\n');
			else if (v instanceof Map)
				for (Map.Entry<?, ?> m : ((Map<?, ?>) v).entrySet())
					sb.append(e.getKey()).append('=').append(m.getKey()).append('=').append(m.getValue()).append('\n');
			else
				sb.append(e.getKey()).append('=').append(v).append('\n');
		}
		return sb.toString();
	}
}
