package de.priritor.emsc;

import java.io.IOException;
import java.net.Socket;

/**
 * Bare frames over a TCP connection to the server.
 */
public class EMSC_SC_echo extends EMSC_SC_tcp
{
	public EMSC_SC_echo(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	protected void open(String host, int port)
		throws IOException
	{
		Socket s = connect(host, port);
		in = s.getInputStream();
		out = s.getOutputStream();
	}

	@Override
	public String getProtoName()
	{
		return "echo";
	}
}
