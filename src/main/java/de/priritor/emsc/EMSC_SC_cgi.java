package de.priritor.emsc;

import java.io.IOException;

/**
 * Like post, but every request is a POST to the relay path of a "host/path" TUNNELHOST, as a CGI
 * script on a web server would take them; a poll has an empty body.
 */
public class EMSC_SC_cgi extends EMSC_SC_post
{
	static final String DEFAULT_PATH = "/cgi-bin/relay.cgi";

	public EMSC_SC_cgi(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	String path(String host)
	{
		int slash = host.indexOf('/');
		return slash < 0 || slash == host.length() - 1 ? DEFAULT_PATH : host.substring(slash);
	}

	@Override
	byte[] httpRequest(String method, String uri, byte[] b, int len)
		throws IOException
	{
		return super.httpRequest("POST", uri, b == null ? new byte[0] : b, len);
	}

	@Override
	public String getProtoName()
	{
		return "cgi";
	}
}
