package de.priritor.emsgui.handlers;

import de.priritor.emsgui.wizard.YFApplication;

import java.io.ByteArrayOutputStream;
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
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One application whose proxy setting the app wizard can change. A subclass names the
 * application, tells whether it is installed and writes the setting; this base keeps a copy of
 * each settings file before it is first changed, and holds the helpers the handlers share.
 */
public abstract class AppHandler
{
	/**
	 * The name shown in the wizard.
	 */
	public abstract String getName();

	/**
	 * True when the application's settings are found on this machine.
	 */
	public abstract boolean isInstalled();

	/**
	 * Makes the application use the HTTP proxy at host:port.
	 */
	public abstract void setProxy(String host, int port)
		throws IOException;

	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * The user's home folder.
	 */
	protected static File home()
	{
		return new File(System.getProperty("user.home"));
	}

	/**
	 * The Windows folder of roaming application data, or the home folder elsewhere.
	 */
	protected static File appData()
	{
		String s = System.getenv("APPDATA");
		return s != null ? new File(s) : home();
	}

	/**
	 * Copies f under YFApplication.shortBackupPath unless a copy is there already, so the
	 * copy always holds the settings from before the first change. A missing f is not copied.
	 */
	protected void backup(File f)
		throws IOException
	{
		if (!f.isFile())
			return;
		File dir = new File(YFApplication.shortBackupPath, getClass().getSimpleName());
		String name = f.getAbsolutePath().replaceAll("[:/\\\\]+", "_");
		File copy = new File(dir, name);
		if (copy.exists())
			return;
		dir.mkdirs();
		Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * The lines of f, none when it does not exist.
	 */
	protected static List<String> readLines(File f)
		throws IOException
	{
		if (!f.isFile())
			return new ArrayList<String>();
		return new ArrayList<String>(Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1));
	}

	/**
	 * Writes the lines to f after keeping a copy of it, creating its folder if needed.
	 */
	protected void writeLines(File f, List<String> lines)
		throws IOException
	{
		backup(f);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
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
		int start = -1;
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).trim().equalsIgnoreCase("[" + section + "]"))
				start = i;
		if (start < 0)
		{
			lines.add("[" + section + "]");
			start = lines.size() - 1;
		}
		int end = start + 1;
		while (end < lines.size() && !lines.get(end).trim().startsWith("["))
			end++;
		for (int n = 0; n + 1 < nameValues.length; n += 2)
		{
			String line = nameValues[n] + "=" + nameValues[n + 1];
			boolean found = false;
			for (int i = start + 1; i < end; i++)
			{
				String l = lines.get(i);
				int eq = l.indexOf('=');
				if (eq > 0 && l.substring(0, eq).trim().equalsIgnoreCase(nameValues[n]))
				{
					lines.set(i, line);
					found = true;
				}
			}
			if (!found)
				lines.add(end++, line);
		}
		writeLines(f, lines);
	}

	/**
	 * Sets a value in the Windows registry with reg.exe, e.g. type "REG_SZ" or "REG_DWORD".
	 */
	protected static void regAdd(String key, String name, String type, String data)
		throws IOException
	{
		run("reg", "add", key, "/v", name, "/t", type, "/d", data, "/f");
	}

	/**
	 * Exports a registry key under YFApplication.shortBackupPath before it is first changed.
	 */
	protected void backupRegistry(String key)
		throws IOException
	{
		File dir = new File(YFApplication.shortBackupPath, getClass().getSimpleName());
		File copy = new File(dir, key.replaceAll("[:/\\\\ ]+", "_") + ".reg");
		if (copy.exists() || !regKeyExists(key))
			return;
		dir.mkdirs();
		run("reg", "export", key, copy.getPath(), "/y");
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
			Element p;
			if (nl.getLength() > 0)
				p = (Element) nl.item(0);
			else
				p = (Element) doc.getDocumentElement().appendChild(doc.createElement(parent));
			for (int n = 0; n + 1 < nameValues.length; n += 2)
			{
				NodeList cl = p.getElementsByTagName(nameValues[n]);
				Element c = cl.getLength() > 0 ? (Element) cl.item(0) : (Element) p.appendChild(doc.createElement(nameValues[n]));
				c.setTextContent(nameValues[n + 1]);
			}
			backup(f);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
		}
		catch (ParserConfigurationException | SAXException | TransformerException e)
		{
			throw new IOException(f + ": " + e.getMessage(), e);
		}
	}

	/**
	 * True when the registry key exists.
	 */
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

	/**
	 * Runs a program and waits for it; IOException when it fails.
	 */
	protected static void run(String... command)
		throws IOException
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream is = p.getInputStream())
		{
			is.transferTo(out);
			if (p.waitFor() != 0)
				throw new IOException(Arrays.toString(command) + ": " + out.toString().trim());
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
	}
}
