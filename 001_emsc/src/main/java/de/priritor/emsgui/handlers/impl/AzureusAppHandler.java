package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.handlers.AppHandler;

import java.io.ByteArrayOutputStream;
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
	protected File configFile()
	{
		return new File(appData(), "Azureus" + File.separator + "azureus.config");
	}

	@Override
	public String getName()
	{
		return "Azureus";
	}

	@Override
	public boolean isInstalled()
	{
		return configFile().isFile();
	}

	@Override
	public void setProxy(String host, int port)
		throws IOException
	{
		File f = configFile();
		byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		// plain keys to encoded values, keys in byte order as bencoding wants (ISO-8859-1 keeps
		// one char per byte)
		Map<String, String> dict = new TreeMap<String, String>();
		try
		{
			if (b.length > 0)
			{
				if (b[0] != 'd')
					throw new IOException(f + " is not a bencoded dictionary");
				int i = 1;
				while (b[i] != 'e')
				{
					int v = skip(b, i);
					int end = skip(b, v);
					if (b[i] < '0' || b[i] > '9')
						throw new IOException(f + " has a key that is not a string");
					dict.put(iso(b, indexOf(b, ':', i) + 1, v), iso(b, v, end));
					i = end;
				}
			}
		}
		catch (RuntimeException e)
		{
			throw new IOException(f + " is damaged: " + e);
		}
		dict.put("Enable.Proxy", "i1e");
		dict.put("Enable.SOCKS", "i0e");
		dict.put("Proxy.Host", string(host));
		dict.put("Proxy.Port", string(Integer.toString(port)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('d');
		for (Map.Entry<String, String> e : dict.entrySet())
		{
			out.write(string(e.getKey()).getBytes(StandardCharsets.ISO_8859_1));
			out.write(e.getValue().getBytes(StandardCharsets.ISO_8859_1));
		}
		out.write('e');
		backup(f);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), out.toByteArray());
	}

	private static String iso(byte[] b, int from, int to)
	{
		return new String(b, from, to - from, StandardCharsets.ISO_8859_1);
	}

	private static String string(String s)
	{
		return s.length() + ":" + s;
	}

	private static int indexOf(byte[] b, char c, int from)
	{
		while (b[from] != c)
			from++;
		return from;
	}

	/**
	 * The index after the bencoded value that starts at i.
	 */
	private static int skip(byte[] b, int i)
	{
		switch (b[i])
		{
		case 'i':
			while (b[i] != 'e')
				i++;
			return i + 1;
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
