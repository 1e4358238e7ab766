package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.ems.Dump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request to a web server, plain or in TLS, straight or through an upstream HTTP proxy
 * (CONNECT for TLS, Basic authentication). {@link #request(int, boolean)} sends the request head;
 * the caller then writes any body to, and reads the answer from, {@link #getSocket()}.
 */
public class WebConnection
{
	private final Dump dump;
	private boolean foolPix;
	private boolean http10;
	private String proxyHost;
	private int proxyPort;
	private String proxyAuthorization;
	private String userAgent;
	private String protocol = "http";
	private String host;
	private int port;
	private String uri = "/";
	private String method = "GET";
	private Map<String, Object> headers;
	private String[] additionalHeaders;
	private boolean ssl;
	private Socket socket;

	/**
	 * @param dump Where the request is dumped; null for no dump.
	 */
	public WebConnection(Dump dump)
	{
		this.dump = dump;
	}

	/**
	 * When on, the request head goes out in two TCP segments, so that a firewall that inspects
	 * single segments (such as a PIX) does not see the whole request line at once.
	 */
	public void fool_pix(boolean on)
	{
		foolPix = on;
	}

	/**
	 * Use HTTP/1.0 instead of HTTP/1.1.
	 */
	public void setHTTP10()
	{
		http10 = true;
	}

	/**
	 * Go through this upstream HTTP proxy.
	 */
	public void setProxy(String host, int port)
	{
		proxyHost = host;
		proxyPort = port;
	}

	/**
	 * Log in to the proxy with Basic authentication. A domain is put in front of the user as
	 * "domain\\user"; only the Basic scheme is supported, whatever auth names.
	 */
	public void setProxyAuth(String user, String pass, String domain, String auth)
	{
		String u = domain == null || domain.isEmpty() ? user : domain + "\\" + user;
		String up = u + ":" + pass;
		proxyAuthorization = "Basic " + Base64.byteArrayToBase64(up.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Takes FOOL_PIX, the upstream proxy, the user agent (ua when USERAGENT is unset) and, after
	 * headers, the HEADER lines from c.
	 */
	public void configure(Config c, String ua, Map<String, Object> headers)
	{
		fool_pix(c.get(Config.FOOL_PIX, false));
		String ph = c.get(Config.PROXYHOST);
		if (ph != null && !ph.trim().isEmpty() && c.get(Config.PROXYPORT, 0) > 0)
		{
			setProxy(ph.trim(), c.get(Config.PROXYPORT, 0));
			String user = c.get(Config.PROXYUSER);
			if (user != null && !user.isEmpty())
				setProxyAuth(user, c.get(Config.PROXYPASS, ""), c.get(Config.PROXYDOMAIN), c.get(Config.PROXYAUTH));
		}
		String u = c.get(Config.USERAGENT);
		setUserAgent(u != null && !u.trim().isEmpty() ? u.trim() : ua);
		headers.putAll(c.get(Config.HEADER));
		setHeaders(headers);
	}

	public void setUserAgent(String ua)
	{
		userAgent = ua;
	}

	/**
	 * The scheme named in the request line when a plain request goes through the proxy.
	 */
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public void setTarget(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setURI(String uri)
	{
		this.uri = uri;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Header lines as name and value; they replace the ones this class would add (Host, User-Agent).
	 */
	public void setHeaders(Map<String, Object> headers)
	{
		this.headers = headers;
	}

	/**
	 * Further header lines, each "Name: value".
	 */
	public void setAdditionalHeaders(String[] lines)
	{
		additionalHeaders = lines;
	}

	/**
	 * Wrap the connection to the target into TLS.
	 */
	public void setWrapIntoSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	/**
	 * The connection, once {@link #request(int, boolean)} has returned.
	 */
	public Socket getSocket()
	{
		return socket;
	}

	/**
	 * Connect and send the request head.
	 *
	 * @param timeout Milliseconds for connecting and for each read.
	 * @param raw True: the answer is left unread on the socket, status line and headers included.
	 *            False: the status line and headers are read here, an answer other than 2xx throws,
	 *            and the socket's input gives the body.
	 * @throws IOException When the connection, the proxy or the server fails.
	 */
	public void request(int timeout, boolean raw)
		throws IOException
	{
		boolean viaProxy = proxyHost != null && proxyPort != 0;
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(viaProxy ? proxyHost : host, viaProxy ? proxyPort : port), timeout);
			s.setSoTimeout(timeout);
			if (viaProxy && ssl)
			{
				StringBuilder c = new StringBuilder();
				c.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
				c.append("Host: ").append(host).append(':').append(port).append("\r\n");
				if (proxyAuthorization != null)
					c.append("Proxy-Authorization: ").append(proxyAuthorization).append("\r\n");
				c.append("\r\n");
				send(s.getOutputStream(), c.toString());
				readHead(s.getInputStream(), "proxy");
			}
			if (ssl)
			{
				SSLSocket t = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
				t.setSoTimeout(timeout);
				t.startHandshake();
				s = t;
			}
			send(s.getOutputStream(), head(viaProxy && !ssl));
			if (!raw)
				readHead(s.getInputStream(), host);
		}
		catch (IOException e)
		{
			try
			{
				s.close();
			}
			catch (IOException e2)
			{
				// closing anyway
			}
			throw e;
		}
		socket = s;
	}

	private String head(boolean absolute)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ');
		if (absolute)
			sb.append(protocol).append("://").append(host).append(':').append(port);
		sb.append(uri).append(http10 ? " HTTP/1.0\r\n" : " HTTP/1.1\r\n");
		if (!hasHeader("Host"))
			sb.append("Host: ").append(host).append("\r\n");
		if (userAgent != null && !hasHeader("User-Agent"))
			sb.append("User-Agent: ").append(userAgent).append("\r\n");
		if (absolute && proxyAuthorization != null)
			sb.append("Proxy-Authorization: ").append(proxyAuthorization).append("\r\n");
		if (headers != null)
		{
			for (Map.Entry<String, Object> e : headers.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		if (additionalHeaders != null)
		{
			for (String line : additionalHeaders)
			{
				if (line != null && !line.isEmpty())
					sb.append(line).append("\r\n");
			}
		}
		sb.append("\r\n");
		String head = sb.toString();
		if (dump != null)
			dump.dump("WebConnection request", proxyAuthorization == null ? head : head.replace(proxyAuthorization, "Basic ..."));
		return head;
	}

	private boolean hasHeader(String name)
	{
		if (headers == null)
			return false;
		for (String k : headers.keySet())
		{
			if (k.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	private void send(OutputStream os, String text)
		throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		if (foolPix && b.length > 1)
		{
			os.write(b, 0, 1);
			os.flush();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			os.write(b, 1, b.length - 1);
		}
		else
			os.write(b);
		os.flush();
	}

	/**
	 * Reads a status line and headers up to the empty line, byte by byte so that nothing after
	 * them is taken from the stream; throws unless the status is 2xx.
	 */
	private void readHead(InputStream in, String who)
		throws IOException
	{
		String status = readLine(in);
		if (dump != null)
			dump.dumpSingleLine("WebConnection " + who, status);
		String[] parts = status.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2"))
			throw new IOException(who + " answered: " + status);
		while (!readLine(in).isEmpty())
		{
			// header lines are not needed
		}
	}

	private static String readLine(InputStream in)
		throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
				throw new IOException("connection closed in the answer's head");
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
