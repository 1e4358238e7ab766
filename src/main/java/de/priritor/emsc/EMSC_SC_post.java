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
 * server's come in the answers to GET requests (polls) that the server holds until it has frames
 * or a while has passed. The query names the session (s), the kind of request (k: u for the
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
		deliver(poll());
	}

	/** The path of the requests. */
	String path(String host)
	{
		return "/data";
	}

	byte[] poll()
		throws IOException
	{
		return httpRequest("GET", query("p"), null, 0);
	}

	@Override
	protected void readLoop(int gen)
		throws IOException
	{
		while (gen == generation)
		{
			byte[] body = poll();
			if (gen == generation)
				deliver(body);
		}
	}

	@Override
	protected void writeBytes(byte[] b, int len)
		throws IOException
	{
		deliver(httpRequest("POST", query("u"), b, len));
	}

	/** Hands on the frames of a response body. */
	void deliver(byte[] body)
	{
		lastSeen = System.currentTimeMillis();
		receivedBytes(body.length);
		int used = decodeFrames(body, body.length, generation);
		if (used < body.length)
			Log.getLog().debug(getProtoName() + ": " + (body.length - used) + " bytes after the last frame of a response");
	}

	synchronized String query(String kind)
	{
		return path + "?s=" + session_id + "&k=" + kind + "&n=" + ++counter;
	}

	/**
	 * One request for uri with len bytes of b as its body (none for null), on a new connection;
	 * returns the answer's body.
	 */
	byte[] httpRequest(String method, String uri, byte[] b, int len)
		throws IOException
	{
		String[] extra = b == null ? new String[] { "Connection: close" }
				: new String[] { "Content-Type: application/octet-stream", "Content-Length: " + len, "Connection: close" };
		Socket s = webRequest(webHost, ems.newConfig.get(Config.TUNNELPORT, 0), method, uri, extra);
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
			int n = Integer.parseInt(cl);
			byte[] body = is.readNBytes(n);
			if (body.length < n)
				throw new IOException("the link ended early");
			return body;
		}
		catch (NumberFormatException e)
		{
			throw new IOException("bad Content-Length");
		}
		finally
		{
			close(s);
		}
	}

	@Override
	public String getProtoName()
	{
		return "post";
	}
}
