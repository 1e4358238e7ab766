package de.priritor.emsc.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts shown to the user, from the resource "xlate_LOCALE.properties" beside this class,
 * falling back to the English one. A key that no resource holds is shown as the key itself.
 */
public class Xlate
{
	/** the locales that have a resource of their own */
	public static final String[] LANGUAGES = { "en_US" };

	private static Xlate current;

	private final Properties texts = new Properties();

	private Xlate(String locale)
	{
		try (InputStream is = Xlate.class.getResourceAsStream("xlate_" + locale + ".properties"))
		{
			texts.load(new InputStreamReader(is, StandardCharsets.UTF_8));
		}
		catch (IOException | NullPointerException e)
		{
			// an empty set of texts shows the keys
		}
	}

	/**
	 * The texts of locale, or the English ones when locale has none.
	 */
	public static Xlate getInstance(String locale)
	{
		for (String l : LANGUAGES)
			if (l.equals(locale))
				return new Xlate(l);
		return new Xlate("en_US");
	}

	public static synchronized void setCurrent(Xlate x)
	{
		current = x;
	}

	/**
	 * The text of key with {0}, {1}... replaced by args.
	 */
	public static String get(String key, Object... args)
	{
		Xlate x;
		synchronized (Xlate.class)
		{
			if (current == null)
				current = getInstance(null);
			x = current;
		}
		String t = x.texts.getProperty(key);
		if (t == null)
			return key;
		return args.length == 0 ? t : MessageFormat.format(t, args);
	}
}
