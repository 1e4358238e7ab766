package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import de.priritor.Log;

/**
 * Frames in the bodies of HTTP requests and responses, one request per connection, through the
 * upstream proxy when one is set. The client's frames go in the bodies of POST requests; the
 * server's come in the bodies of the answers to GET requests that the server holds until it has
 * frames or a while has passed. The query names the session (s), the kind of request (u for the
 * client's frames, p for a poll) and a counter (n).
 */
public class EMSC_SC_post extends EMSC_SC_tcp
{
	static final int READ_TIMEOUT = 60 * 1000;

	volatile String path;
	volatile String webHost;
	int counter;

	public EMSC_SC_post(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	protected void open(String host, int port)
		throws IOException
	{
		webHost = hostPart(host);
		path = path(host);
		deliver(exchange(pollMethod(), "p", null, 0));
	}

	/**
	 * The path of the requests.
	 */
	String path(String host)
	{
		return "/data";
	}

	String pollMethod()
	{
		return "GET";
	}

	@Override
	protected void readLoop(int gen)
		throws IOException
	{
		while (gen == generation)
		{
			byte[] body = exchange(pollMethod(), "p", null, 0);
			if (gen == generation)
				deliver(body);
		}
	}

	@Override
	protected void writeBytes(byte[] b, int len)
		throws IOException
	{
		deliver(exchange("POST", "u", b, len));
	}

	/**
	 * Hands on the frames of a response body.
	 */
	void deliver(byte[] body)
	{
		lastSeen = System.currentTimeMillis();
		receivedBytes(body.length);
		int used = decodeFrames(body, body.length, generation);
		if (used < body.length)
			Log.getLog().debug(getProtoName() + ": " + (body.length - used) + " bytes after the last frame of a response");
	}

	/**
	 * One request of the given kind and the response's body.
	 */
	byte[] exchange(String method, String kind, byte[] b, int len)
		throws IOException
	{
		return httpRequest(method, query(kind), b, len);
	}

	String query(String kind)
	{
		synchronized (this)
		{
			counter++;
			return path + "?s=" + session_id + "&k=" + kind + "&n=" + counter;
		}
	}

	/**
	 * One request for uri with len bytes of b as its body (none for null), on a new connection.
	 */
	byte[] httpRequest(String method, String uri, byte[] b, int len)
		throws IOException
	{
		String[] extra = b == null ? new String[] { "Connection: close" }
				: new String[] { "Content-Type: application/octet-stream", "Content-Length: " + len, "Connection: close" };
		Socket s = webRequest(webHost, serverPortNow(), method, uri, extra);
		socket = s;
		try
		{
			s.setSoTimeout(READ_TIMEOUT);
			if (b != null)
			{
				s.getOutputStream().write(b, 0, len);
				s.getOutputStream().flush();
			}
			InputStream is = new BufferedInputStream(s.getInputStream());
			List<String> head = readHead(is);
			expectStatus(head, 200);
			String cl = header(head, "Content-Length");
			if (cl == null)
				throw new IOException("an answer without Content-Length");
			return readFully(is, Integer.parseInt(cl.trim()));
		}
		catch (NumberFormatException e)
		{
			throw new IOException("bad Content-Length");
		}
		finally
		{
			s.close();
		}
	}

	int serverPortNow()
	{
		return ems.newConfig.get(Config.TUNNELPORT, 0);
	}

	@Override
	public String getProtoName()
	{
		return "post";
	}
}
