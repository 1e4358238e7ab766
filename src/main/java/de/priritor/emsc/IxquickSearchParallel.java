package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.RC4;
import de.priritor.ems.WordGenerator;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IxquickSearchParallel
{
	static final String[] IXQUICK = {"ixquick.com"};
	static final int TIMEOUT = 10000;
	static final boolean DEBUG = false;
	static final boolean DEBUG_MATCHER = false;
	static final boolean DEBUG_CRYPT = false;
	EMS ems;
	Config config;
	ArrayList<String> servers;
	WordGenerator wg;
	String problem = null;
	SearchStatus status = null;
	String type = "direct servers";
	boolean ay_caramba = false;
	String pattern;
	boolean dontrun;
	final Pattern	patt;
	final Pattern	patt_cgi;

	public IxquickSearchParallel(EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
	{
		this.ems = ems;
		this.config = config;
		this.status = status;
		this.pattern = pattern;
		this.patt = Pattern.compile(".*"+pattern+" (\\S+) (\\S*?)\\<.*");
		this.patt_cgi = Pattern.compile(".*\\>Oi! (.*?)\\<.*");
		if (type != null)
			this.type = type;
		wg = new WordGenerator(seed);
		servers = new ArrayList<String>();
	}

	public void start()
	{
		askIxquickAboutServers();
	}

	public String[] getResults()
	{
		if (dontrun)
			return new String[0];
		if (servers.isEmpty())
			return null;
		String[] s = new String[servers.size()];
		servers.toArray(s);
		return s;
	}

	public String getProblem()
	{
		return problem;
	}

	String makeSearchCmd(boolean useproxy, String host)
	{
		String cmd = "cat=web&cmd=process_search&language=english&query=";
		String[] words = wg.getSomeWords();
		int i = 0;
		for (i = 0; i < words.length; i++)
		{
			if (i != 0)
				cmd += "+";
			cmd += words[i];
		}
		cmd +="&ff=";

		return cmd;
	}

	void askIxquickAboutServers()
	{
		int cnt = 0;
		for (int i = 0; i < IXQUICK.length; i++)
		{
			cnt += askIxquickAboutServers(IXQUICK[i]);
			if (cnt >= 20)
				break;
		}
	}

	int askIxquickAboutServers(String ixquick)
	{
		int success = 0;
		if (status != null)
			status.SearchStatus_text_detail(Xlate.get("SS_Asking", ixquick));

		WebConnection wc = new WebConnection(ems.dump);
		wc.fool_pix(config.get(Config.FOOL_PIX, false));
		wc.setHTTP10();
		boolean useproxy = false;
		String host = config.get(Config.PROXYHOST);
		int port = config.get(Config.PROXYPORT, 0);
		if (host != null && port != 0)
		{
			wc.setProxy(config.get(Config.PROXYHOST), config.get(Config.PROXYPORT, 0));
			if (config.get(Config.PROXYUSER) != null && config.get(Config.PROXYPASS) != null)
			{
				wc.setProxyAuth(
					config.get(Config.PROXYUSER),
					config.get(Config.PROXYPASS),
					config.get(Config.PROXYDOMAIN),
					config.get(Config.PROXYAUTH));
			}
		}
		if (config.get(Config.USERAGENT) != null)
			wc.setUserAgent(config.get(Config.USERAGENT));
		host = ixquick;
		port = 443;
		wc.setProtocol("http");
		wc.setTarget(host, port);
		wc.setURI("/do/search?");
		wc.setMethod("POST");
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Connection", "close");
		headers.put("Referer", "https://"+ixquick+"/do/search?");

		wc.setUserAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:22.0) Gecko/20100101 Firefox/22.0");

		// set Content-Length!
		String search = makeSearchCmd(useproxy, ixquick);
		headers.put("Content-Length", search.length());

		wc.setHeaders(headers);
		Map<String, String> ahs = ems.newConfig.get(Config.HEADER);
		String[] ah = new String[ahs.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : ahs.entrySet())
		{
			ah[i++] = entry.getKey() + ": " + entry.getValue();
		}
		wc.setAdditionalHeaders(ah);
		wc.setWrapIntoSSL(true);

		try
		{
			wc.request(TIMEOUT, true);
		}
		catch (Exception e)
		{
			problem = e.toString();
			return 0;
		}

		try (Socket s = wc.getSocket())
		{
			OutputStream os = s.getOutputStream();
			os.write(search.getBytes());

			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));

			String line;
			StringBuilder	db = null;
			if (ems.dump != null)
				db = new StringBuilder();

			while ((line = in.readLine()) != null)
			{
				if (db != null)
				{
					db.append(line);
					db.append('\n');	
				}
				success += do_line(line);
			}
			s.close();
			if (db != null)
			{
				ems.dump.dump("IxquickSearchServers "+ixquick+" "+type, db.toString());
			}
		}
		catch (IOException e)
		{
			problem = "I/O error";
			if (ems.dump != null)
				ems.dump.dumpException(e);
		}
		catch (Exception e)
		{
			problem = "see stack trace";
			if (ems.dump != null)
				ems.dump.dumpException(e);
			e.printStackTrace();
		}

		if (status != null)
			status.SearchStatus_text_detail(Xlate.get("Done"));
		return success;
	}

	int do_line(String line)
		throws Exception
	{
		int success = 0;
		Matcher matcher = patt_cgi.matcher(line);
		while(matcher.find())
		{
			String cgir = matcher.group(1);
			servers.add(cgir);
			success++;
		}

		matcher = patt.matcher(line);
		while (matcher.find())
		{
			String key = matcher.group(1);
			String b64 = matcher.group(2);
			b64 = b64.replace('.', '+');
			byte[] data;
			try
			{
				data = MyBase64.base64ToByteArray(b64);
			}
			catch (IllegalArgumentException e)
			{
				if (ems.dump != null)
					ems.dump.dumpSingleLine("IXQUICK", "Bad base64: "+b64);
				return success;
			}
			key += "Ay caramba!!";

			// now XOR (RC4)
			RC4 rc4 = new RC4(key);
			rc4.doCrypto(data);

			String ip = new String(data);
			if (Misc.looksLikeIP(ip) || Misc.smellsLikeIPv6(ip))
			{
				servers.add(ip);
				success++;
			}
		}
		return success;
	}
}
