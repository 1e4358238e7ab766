package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Frames after an HTTP request and response head: the client asks for a file with GET, the server
 * answers 200 with a body of unknown length, and from then on both sides send frames. Through the
 * upstream proxy when one is set, which then relays both ways.
 */
public class EMSC_SC_http extends EMSC_SC_tcp
{
	public EMSC_SC_http(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	protected void open(String host, int port)
		throws IOException
	{
		answered(webRequest(host, port, "GET", path()));
	}

	/** Reads the 200 head of the answer on s, which then carries the frames. */
	void answered(Socket s)
		throws IOException
	{
		socket = s;
		s.setSoTimeout(0);
		InputStream is = new BufferedInputStream(s.getInputStream());
		expectStatus(readHead(is), 200);
		in = is;
		out = s.getOutputStream();
	}

	String path()
	{
		return "/download/" + session_id + ".bin";
	}

	@Override
	public String getProtoName()
	{
		return "http";
	}
}
