package de.priritor.emsc;

/**
 * Finds servers in Bing's result pages; the pages are read as in {@link IxquickSearchParallel}.
 */
public class BingSearchParallel extends WebSearchParallel
{
	static final String[] BING = {"www.bing.com"};

	public BingSearchParallel(EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
	{
		super(ems, config, seed, status, type, pattern);
	}

	@Override
	String[] hosts()
	{
		return BING;
	}

	@Override
	String page(String host)
	{
		return "/search?q=" + someWords() + "&count=50";
	}
}
