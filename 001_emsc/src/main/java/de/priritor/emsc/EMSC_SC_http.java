package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Frames after an HTTP request and response head: the client asks for a file with GET, the server
 * answers 200 with a body of unknown length, and from then on both sides send frames. Through the
 * upstream proxy when one is set.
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
		Socket s = connectDirectOrProxy(host, port);
		start(s.getInputStream(), s.getOutputStream(), "http", host, port);
	}

	/**
	 * Sends the request head on os and reads the answer's head from is.
	 */
	void start(InputStream is, OutputStream os, String scheme, String host, int port)
		throws IOException
	{
		StringBuilder sb = requestHead("GET", scheme, host, port, "/download/" + session_id + ".bin");
		sb.append("\r\n");
		os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
		expectStatus(readHead(is), 200);
		in = new BufferedInputStream(is);
		out = os;
	}

	@Override
	public String getProtoName()
	{
		return "http";
	}
}
