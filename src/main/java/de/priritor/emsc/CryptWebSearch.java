package de.priritor.emsc;

/**
 * Fetches a list of servers that the project publishes on its own web server. Each server is a
 * line in the encrypted form that {@link IxquickSearchParallel} reads ("PATTERN KEY BASE64&lt;");
 * the list of IPv6 servers uses the pattern "Burp!", the others "Eat My Shorts!".
 */
public class CryptWebSearch extends WebSearchParallel
{
	static final String[] HOSTS = {"www.service-a.example"};
	static final String DEFAULT_URI = "/freedom-servers.cgi";

	private final String uri;
	private boolean asked;

	public CryptWebSearch(EMS ems, Config config, SearchStatus status)
	{
		this(ems, config, status, DEFAULT_URI, "SS_DirectServers");
	}

	/**
	 * @param uri The page that holds the list.
	 * @param typeKey What kind of servers the list holds, such as "SS_DirectServersIPv6".
	 */
	public CryptWebSearch(EMS ems, Config config, SearchStatus status, String uri, String typeKey)
	{
		super(ems, config, 0, status, typeKey, typeKey != null && typeKey.contains("IPv6") ? "Burp!" : "Eat My Shorts!");
		this.uri = uri;
	}

	@Override
	String[] hosts()
	{
		return HOSTS;
	}

	@Override
	String page(String host)
	{
		return uri;
	}

	/**
	 * The servers found; the list is fetched on the first call.
	 */
	@Override
	public synchronized String[] getResults()
	{
		if (!asked)
		{
			asked = true;
			start();
		}
		return super.getResults();
	}
}
