package de.priritor.emsc;

import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A search that fetches result pages with a GET over HTTPS and reads them line by line with the
 * pattern rule of {@link IxquickSearchParallel#do_line(String)}. Subclasses say which hosts to
 * ask and which page to fetch.
 */
abstract class WebSearchParallel extends IxquickSearchParallel
{
	WebSearchParallel(EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
	{
		super(ems, config, seed, status, type, pattern);
	}

	/**
	 * The hosts to ask, in order; asking stops once enough results came in.
	 */
	abstract String[] hosts();

	/**
	 * The path and query to fetch from host.
	 */
	abstract String page(String host);

	/**
	 * The search terms, joined with '+'.
	 */
	String someWords()
	{
		return String.join("+", wg.getSomeWords());
	}

	@Override
	public void start()
	{
		int cnt = 0;
		for (String host : hosts())
		{
			cnt += ask(host, page(host));
			if (cnt >= 20)
				break;
		}
	}

	/**
	 * Fetch one page and collect what it holds; returns the number of results.
	 */
	int ask(String host, String page)
	{
		int success = 0;
		if (status != null)
			status.SearchStatus_text_detail(Xlate.get("SS_Asking", host));
		Config c = config != null ? config : ems.newConfig;
		WebConnection wc = new WebConnection(ems.dump);
		wc.setHTTP10();
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Connection", "close");
		wc.configure(c, "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:22.0) Gecko/20100101 Firefox/22.0", headers);
		wc.setProtocol("https");
		wc.setTarget(host, 443);
		wc.setURI(page);
		wc.setMethod("GET");
		wc.setWrapIntoSSL(true);
		StringBuilder db = ems.dump != null ? new StringBuilder() : null;
		try
		{
			wc.request(TIMEOUT, false);
			try (Socket s = wc.getSocket())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
				{
					if (db != null)
						db.append(line).append('\n');
					success += do_line(line);
				}
			}
		}
		catch (Exception e)
		{
			problem = e.getMessage() != null ? e.getMessage() : e.toString();
			if (ems.dump != null)
				ems.dump.dumpException(e);
		}
		if (db != null)
			ems.dump.dump(getClass().getSimpleName() + " " + host + " " + type, db.toString());
		if (status != null)
			status.SearchStatus_text_detail(Xlate.get("Done"));
		return success;
	}
}
