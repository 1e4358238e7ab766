package de.priritor.emsc;

/**
 * Finds servers in Ask's result pages; the pages are read as in {@link IxquickSearchParallel}.
 */
public class AskSearchParallel extends WebSearchParallel
{
	static final String[] ASK = {"www.ask.com"};

	public AskSearchParallel(EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
	{
		super(ems, config, seed, status, type, pattern);
	}

	@Override
	String[] hosts()
	{
		return ASK;
	}

	@Override
	String page(String host)
	{
		return "/web?q=" + someWords();
	}
}
