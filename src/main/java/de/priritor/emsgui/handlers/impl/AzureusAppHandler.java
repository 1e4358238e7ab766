package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Azureus (Vuze): the proxy entries of azureus.config, a bencoded dictionary in the user's
 * application data. The other entries are kept as they are.
 */
public class AzureusAppHandler
	extends AppHandler
{
	public AzureusAppHandler()
	{
		super("Azureus");
	}

	@Override
	protected File configFile()
	{
		return new File(appData(), "Azureus/azureus.config");
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		File f = configFile();
		byte[] b = f.length() > 0 ? Files.readAllBytes(f.toPath()) : "de".getBytes();
		// keys to encoded values, in byte order as bencoding wants (ISO-8859-1 keeps a char per byte)
		Map<String, String> dict = new TreeMap<String, String>();
		try
		{
			if (b[0] != 'd')
				throw new IOException(f + " is not a bencoded dictionary");
			for (int i = 1, v, end; b[i] != 'e'; i = end)
			{
				v = skip(b, i);
				end = skip(b, v);
				if (b[i] < '0' || b[i] > '9')
					throw new IOException(f + " has a key that is not a string");
				dict.put(iso(b, indexOf(b, ':', i) + 1, v), iso(b, v, end));
			}
		}
		catch (RuntimeException e)
		{
			throw new IOException(f + " is damaged: " + e);
		}
		dict.put("Enable.Proxy", "i1e");
		dict.put("Enable.SOCKS", "i0e");
		dict.put("Proxy.Host", host.length() + ":" + host);
		dict.put("Proxy.Port", ("" + port).length() + ":" + port);
		StringBuilder sb = new StringBuilder("d");
		for (Map.Entry<String, String> e : dict.entrySet())
			sb.append(e.getKey().length()).append(':').append(e.getKey()).append(e.getValue());
		backup(f);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sb.append('e').toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String iso(byte[] b, int from, int to)
	{
		return new String(b, from, to - from, StandardCharsets.ISO_8859_1);
	}

	private static int indexOf(byte[] b, char c, int from)
	{
		while (b[from] != c)
			from++;
		return from;
	}

	/** The index after the bencoded value that starts at i. */
	private static int skip(byte[] b, int i)
	{
		switch (b[i])
		{
		case 'i':
			return indexOf(b, 'e', i) + 1;
		case 'l':
		case 'd':
			i++;
			while (b[i] != 'e')
				i = skip(b, i);
			return i + 1;
		default:
			int colon = indexOf(b, ':', i);
			return colon + 1 + Integer.parseInt(iso(b, i, colon));
		}
	}
}
