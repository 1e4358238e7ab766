package de.priritor.emsc;

/**
 * The http protocol inside TLS, through a CONNECT of the upstream proxy when one is set.
 */
public class EMSC_SC_https extends EMSC_SC_http
{
	public EMSC_SC_https(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	boolean tls()
	{
		return true;
	}

	@Override
	public String getProtoName()
	{
		return "https";
	}
}
