package de.priritor.emsgui.handlers;

import de.priritor.emsgui.wizard.YFApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One application whose proxy setting the app wizard can change. The settings it changes are
 * first copied under YFApplication.shortBackupPath.
 */
public abstract class AppHandler
{
	private final String name;
	/** the registry key that exists when the application is installed; null: look for configFile */
	private final String installedKey;
	/** the registry key that setProxy changes */
	private final String proxyKey;
	/** the values setProxy puts in proxyKey: name, type, data, with {host} and {port} in the data */
	private final String[] proxyValues;

	/** a handler that overrides setProxy and is installed when its configFile exists */
	protected AppHandler(String name)
	{
		this(name, null, null);
	}

	protected AppHandler(String name, String installedKey, String proxyKey, String... proxyValues)
	{
		this.name = name;
		this.installedKey = installedKey;
		this.proxyKey = proxyKey;
		this.proxyValues = proxyValues;
	}

	/** the name shown in the wizard */
	public String getName()
	{
		return name;
	}

	public boolean isInstalled()
	{
		if (installedKey != null)
			return regKeyExists(installedKey);
		File f = configFile();
		return f != null && f.isFile();
	}

	/** the settings file, or null when none is found */
	protected File configFile()
	{
		return null;
	}

	/** the settings file; IOException when there is none */
	protected File existingConfigFile()
		throws IOException
	{
		File f = configFile();
		if (f == null || !f.isFile())
			throw new IOException("no settings file of " + getName());
		return f;
	}

	/**
	 * Makes the application use the HTTP proxy at host:port: here, sets the proxyValues with
	 * reg.exe (types such as "REG_SZ" or "REG_DWORD"), after exporting proxyKey to its backup
	 * file before its first change.
	 */
	public void setProxy(String host, int port)
		throws IOException
	{
		File copy = backupFile(proxyKey + ".reg");
		if (!copy.exists() && regKeyExists(proxyKey))
		{
			copy.getParentFile().mkdirs();
			run("reg", "export", proxyKey, copy.getPath(), "/y");
		}
		for (int i = 0; i + 2 < proxyValues.length; i += 3)
			run("reg", "add", proxyKey, "/v", proxyValues[i], "/t", proxyValues[i + 1], "/d",
				proxyValues[i + 2].replace("{host}", host).replace("{port}", "" + port), "/f");
	}

	protected static File home()
	{
		return new File(System.getProperty("user.home"));
	}

	/** The Windows folder of roaming application data, or the home folder elsewhere. */
	protected static File appData()
	{
		String s = System.getenv("APPDATA");
		return s != null ? new File(s) : home();
	}

	/**
	 * The first existing file at path under the folders that the environment variables name, or null.
	 */
	protected static File findFile(String path, String... envs)
	{
		for (String env : envs)
		{
			String base = System.getenv(env);
			File f = new File(base, path);
			if (base != null && f.isFile())
				return f;
		}
		return null;
	}

	/** where the copy of what path names is kept */
	private File backupFile(String path)
	{
		return new File(YFApplication.shortBackupPath, getClass().getSimpleName() + File.separator + path.replaceAll("[:/\\\\ ]+", "_"));
	}

	/**
	 * Copies f, when it exists, to its backup file unless that is there already, so the copy
	 * always holds the settings from before the first change.
	 */
	protected void backup(File f)
		throws IOException
	{
		File copy = backupFile(f.getAbsolutePath());
		if (f.isFile() && !copy.exists())
		{
			copy.getParentFile().mkdirs();
			Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	/** the lines of f, none when it does not exist */
	protected static List<String> readLines(File f)
		throws IOException
	{
		return f.isFile() ? new ArrayList<String>(Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) : new ArrayList<String>();
	}

	/** Writes the lines to f after keeping a copy of it, creating its folder if needed. */
	protected void writeLines(File f, List<String> lines)
		throws IOException
	{
		backup(f);
		f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), lines, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Sets "name=value" lines in one [section] of an ini file, adding the section and the names
	 * that are missing. Names are compared without regard to case.
	 */
	protected void setIniValues(File f, String section, String... nameValues)
		throws IOException
	{
		List<String> lines = readLines(f);
		int start = lines.size();
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).trim().equalsIgnoreCase("[" + section + "]"))
				start = i;
		if (start == lines.size())
			lines.add("[" + section + "]");
		int end = start + 1;
		while (end < lines.size() && !lines.get(end).trim().startsWith("["))
			end++;
		for (int n = 0; n + 1 < nameValues.length; n += 2)
		{
			String line = nameValues[n] + "=" + nameValues[n + 1];
			int found = -1;
			for (int i = start + 1; i < end; i++)
				if (lines.get(i).contains("=") && lines.get(i).split("=", 2)[0].trim().equalsIgnoreCase(nameValues[n]))
					lines.set(found = i, line);
			if (found < 0)
				lines.add(end++, line);
		}
		writeLines(f, lines);
	}

	/**
	 * Sets the text of child elements of the first element named parent in an XML settings file,
	 * adding the elements that are missing.
	 */
	protected void setXmlValues(File f, String parent, String... nameValues)
		throws IOException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
			NodeList nl = doc.getElementsByTagName(parent);
			Element p = (Element) (nl.getLength() > 0 ? nl.item(0) : doc.getDocumentElement().appendChild(doc.createElement(parent)));
			for (int n = 0; n + 1 < nameValues.length; n += 2)
			{
				NodeList cl = p.getElementsByTagName(nameValues[n]);
				Element c = (Element) (cl.getLength() > 0 ? cl.item(0) : p.appendChild(doc.createElement(nameValues[n])));
				c.setTextContent(nameValues[n + 1]);
			}
			backup(f);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(f + ": " + e.getMessage(), e);
		}
	}

	protected static boolean regKeyExists(String key)
	{
		try
		{
			run("reg", "query", key);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Runs a program and waits for it; IOException when it fails. */
	protected static void run(String... command)
		throws IOException
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (InputStream is = p.getInputStream())
		{
			String out = new String(is.readAllBytes()).trim();
			if (p.waitFor() != 0)
				throw new IOException(Arrays.toString(command) + ": " + out);
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
	}
}
