package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The protocols that carry the frames over TCP. The frames go as Frame.encode bytes, one after the
 * other, in whatever disguise the protocol puts them; a writer thread drains the send queue and a
 * reader thread decodes what arrives. A protocol makes the link (open), and may wrap what is
 * written (writeBytes) and unwrap what is read (readBytes).
 *
 * The session and the credentials: the first frame of a link is a KEEPALIVE whose payload is the
 * session id. The server answers with CONTROL "HELLO"; then the client sends, before any other
 * frame, CONTROL "AUTH\n" + user + "\n" + check, where check is the Base64 of
 * SHA-256(session_id + user + "\n" + password) in UTF-8, and then "LOGIN". The server answers
 * CONTROL "STOP" and ends the link when the check is wrong. The frames need no further coding.
 * post, get and cgi, which make one request per exchange, also name the session in each query.
 *
 * The upstream proxy (PROXYHOST, PROXYPORT, PROXYUSER, PROXYPASS) is used by the HTTP family:
 * WebConnection asks it for the full URL; for TLS, a CONNECT of our own goes first (WebConnection
 * would check the server's certificate, which the stand-in server makes itself).
 */
abstract class EMSC_SC_tcp extends EMSC_SC
{
	static final int KEEPALIVE_INTERVAL = 20 * 1000;
	/** no frame for this long and the link counts as broken */
	static final int DEAD_TIMEOUT = 90 * 1000;
	static final int CHECK_EVERY = 10 * 1000;
	static final int CONNECT_TIMEOUT = 15 * 1000;
	static final int MAX_SLEEP = 10 * 1000;
	static final String DEFAULT_USERAGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:115.0) Gecko/20100101 Firefox/115.0";

	volatile boolean running;
	/** raised by each start and stop, so the threads of an old link end quietly */
	volatile int generation;
	volatile Socket socket;
	volatile InputStream in;
	volatile OutputStream out;
	volatile String serverHost;
	volatile int serverPort;
	volatile long lastSeen;
	volatile Frame authFrame;
	boolean greetingSent;
	TimeOuter to_check;
	final Object txLock = new Object();
	boolean txWanted;

	EMSC_SC_tcp(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	/**
	 * Makes the link to host:port, ready to carry frames.
	 */
	protected abstract void open(String host, int port)
		throws IOException;

	/**
	 * Writes len bytes of encoded frames to the link.
	 */
	protected void writeBytes(byte[] b, int len)
		throws IOException
	{
		out.write(b, 0, len);
		out.flush();
	}

	/**
	 * Reads frame bytes from the link into b; -1 at the end.
	 */
	protected int readBytes(byte[] b)
		throws IOException
	{
		return in.read(b);
	}

	/**
	 * Reads frames until the link ends.
	 */
	protected void readLoop(int gen)
		throws IOException
	{
		byte[] chunk = new byte[64 * 1024];
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		while (gen == generation)
		{
			int n = readBytes(chunk);
			if (n < 0)
				throw new IOException("the server closed the link");
			receivedBytes(n);
			pending.write(chunk, 0, n);
			byte[] b = pending.toByteArray();
			int used = decodeFrames(b, b.length, gen);
			pending.reset();
			pending.write(b, used, b.length - used);
		}
	}

	/**
	 * Hands on the whole frames in b[0..len) and returns the number of bytes they took.
	 */
	int decodeFrames(byte[] b, int len, int gen)
	{
		int off = 0;
		Frame f;
		while (gen == generation && (f = Frame.decode(b, off, len - off)) != null)
		{
			off += f.encodedLength();
			receiveFrame(f);
		}
		return off;
	}

	@Override
	protected void startConnection()
	{
		if (refuseToRun())
			return;
		final int gen = ++generation;
		running = true;
		Thread t = new Thread(() -> linkThread(gen), "EMSC_SC_" + getProtoName() + " link");
		t.setDaemon(true);
		t.start();
	}

	void linkThread(int gen)
	{
		int port = ems.newConfig.get(Config.TUNNELPORT, 0);
		String hosts = test_server != null ? test_server : ems.newConfig.get(Config.TUNNELHOST);
		boolean connected = false;
		for (String h : Misc.StringSplit(hosts, ';'))
		{
			h = h.trim();
			if (h.isEmpty() || gen != generation)
				continue;
			try
			{
				open(h, port);
				serverHost = h;
				serverPort = port;
				addConnectedVia(hostPart(h));
				connected = true;
				break;
			}
			catch (IOException e)
			{
				Log.getLog().warn(getProtoName() + ": could not connect to " + h + ":" + port + ": " + e.getMessage());
				closeSocket();
			}
		}
		if (gen != generation)
			return;
		if (!connected)
		{
			Log.getLog().error("Could not connect to server, try again please.");
			linkFailed(gen);
			return;
		}
		Log.getLog().info(getProtoName() + ": connected to " + serverHost + ":" + serverPort);
		lastSeen = System.currentTimeMillis();
		to_check = TimeOuterFactory.create(this, "EMSC_SC_" + getProtoName() + " check");
		to_check.periodic(CHECK_EVERY);
		Thread w = new Thread(() -> writer(gen), "EMSC_SC_" + getProtoName() + " writer");
		w.setDaemon(true);
		w.start();
		signalConnectionStateChanged();
		try
		{
			readLoop(gen);
		}
		catch (IOException e)
		{
			if (gen == generation)
				Log.getLog().notice(getProtoName() + ": link lost: " + e.getMessage());
		}
		linkFailed(gen);
	}

	/**
	 * The host of a TUNNELHOST candidate, without a "/path".
	 */
	static String hostPart(String h)
	{
		int slash = h.indexOf('/');
		return slash < 0 ? h : h.substring(0, slash);
	}

	/**
	 * The link of generation gen broke: end it and have EMS connect again.
	 */
	void linkFailed(int gen)
	{
		if (gen != generation || !running)
			return;
		stopLink();
		signalConnectionStateChanged();
		ems.connectionFailed();
	}

	// ------------------------------ sending

	@Override
	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)
	{
		if (!running)
			return false;
		return super.sendFrame(f, hogIndex, dontblock);
	}

	@Override
	public void triggerTX()
	{
		synchronized (txLock)
		{
			txWanted = true;
			txLock.notifyAll();
		}
	}

	/**
	 * Sends the session frame, after the HELLO the AUTH frame, and then the queue, batching the
	 * frames that are waiting into writes of up to buffersize bytes.
	 */
	void writer(int gen)
	{
		byte[] buf = new byte[2 * (Frame.HEADER_SIZE + 65535)];
		Frame next = Frame.getInstance(Frame.KEEPALIVE, session_id.getBytes(StandardCharsets.US_ASCII));
		boolean authed = false;
		while (gen == generation)
		{
			int len = 0;
			while (len < buffersize)
			{
				if (next == null)
				{
					if (authFrame != null)
					{
						next = authFrame;
						authFrame = null;
						authed = true;
					}
					else if (authed)
						next = sendq.dequeue();
				}
				if (next == null || len + next.encodedLength() > buf.length)
					break;
				sendFrame_dump(next);
				len += next.encode(buf, len);
				next = null;
			}
			if (len == 0)
			{
				waitForTX(gen);
				continue;
			}
			try
			{
				writeBytes(buf, len);
			}
			catch (IOException | RuntimeException e)
			{
				if (gen == generation)
					Log.getLog().notice(getProtoName() + ": could not send: " + e);
				linkFailed(gen);
				return;
			}
			sentBytes(len);
			int sleep = Math.max(0, Math.min(MAX_SLEEP, calculateSleep(null, len)));
			if (sleep > 0)
			{
				try
				{
					Thread.sleep(sleep);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	/**
	 * Waits for triggerTX; after a quiet keepalive interval queues a KEEPALIVE.
	 */
	void waitForTX(int gen)
	{
		synchronized (txLock)
		{
			if (!txWanted && gen == generation)
			{
				try
				{
					txLock.wait(KEEPALIVE_INTERVAL);
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (!txWanted && gen == generation && authFrame == null)
					sendq.enqueue(Frame.getInstance(Frame.KEEPALIVE), null, 0, true);
			}
			txWanted = false;
		}
	}

	// ------------------------------ receiving and the session

	@Override
	protected void receiveFrame(Frame f)
	{
		if (f == null)
			return;
		if (ems.dump != null)
			ems.dump.dumpSingleLine("rf", f.dump());
		lastSeen = System.currentTimeMillis();
		super.receiveFrame(f);
		if (!greetingSent)
		{
			greetingSent = true;
			sendLanguage();
			sendVersion();
			reportConnectionMethod();
			signalConnectionStateChanged();
		}
	}

	/**
	 * Sends the AUTH frame, ahead of all queued frames.
	 */
	@Override
	protected void startUsingCredentials()
	{
		if (getEncryptionSecret() != null)
			return;
		String user = ems.newConfig.get(Config.USERNAME, "");
		String pass = ems.newConfig.get(Config.PASSWORD, "");
		String text = "AUTH\n" + user + "\n" + credentialCheck(session_id, user, pass);
		authFrame = Frame.getInstance(Frame.CONTROL, text.getBytes(StandardCharsets.UTF_8));
		triggerTX();
	}

	/**
	 * Base64 of SHA-256(session_id + user + "\n" + password).
	 */
	static String credentialCheck(String session_id, String user, String pass)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest((session_id + user + "\n" + pass).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(h);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void timeout(TimeOuter to)
	{
		if (to != to_check)
		{
			super.timeout(to);
			return;
		}
		long quiet = System.currentTimeMillis() - lastSeen;
		if (quiet > DEAD_TIMEOUT)
		{
			Log.getLog().notice(getProtoName() + ": nothing heard from the server for " + DEAD_TIMEOUT / 1000 + " s");
			linkFailed(generation);
		}
		else if (quiet > KEEPALIVE_INTERVAL)
			sendFrame(Frame.getInstance(Frame.KEEPALIVE), 0, true);
	}

	@Override
	public void stopLink()
	{
		running = false;
		generation++;
		TimeOuter t = to_check;
		to_check = null;
		if (t != null)
			t.cancel();
		closeSocket();
		triggerTX();
		sendq.clear();
		authFrame = null;
		greetingSent = false;
		serverHost = null;
		generateSessionId();
	}

	void closeSocket()
	{
		Socket s = socket;
		socket = null;
		if (s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	public boolean isActive()
	{
		return running && serverHost != null && System.currentTimeMillis() - lastSeen < DEAD_TIMEOUT;
	}

	@Override
	public String getServerConnectionLocalIP()
	{
		Socket s = socket;
		return s != null ? s.getLocalAddress().getHostAddress() : null;
	}

	@Override
	public String getAdditionalConnectionInfo()
	{
		return "(port " + ems.newConfig.get(Config.TUNNELPORT, 0) + ")";
	}

	// ------------------------------ helpers for the links

	/**
	 * A plain TCP connection to host:port, kept as the link's socket.
	 */
	Socket connect(String host, int port)
		throws IOException
	{
		Socket s = new Socket();
		socket = s;
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		s.setTcpNoDelay(true);
		return s;
	}

	/**
	 * True when an upstream proxy is set.
	 */
	boolean useProxy()
	{
		String ph = ems.newConfig.get(Config.PROXYHOST);
		return ph != null && !ph.trim().isEmpty() && ems.newConfig.get(Config.PROXYPORT, 0) > 0;
	}

	/**
	 * A connection that reaches host:port, through a CONNECT of the upstream proxy when one is set.
	 */
	Socket connectTunnel(String host, int port)
		throws IOException
	{
		if (!useProxy())
			return connect(host, port);
		Socket s = connect(ems.newConfig.get(Config.PROXYHOST).trim(), ems.newConfig.get(Config.PROXYPORT, 0));
		StringBuilder sb = new StringBuilder();
		sb.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(host).append(':').append(port).append("\r\n");
		sb.append("User-Agent: ").append(userAgent()).append("\r\n");
		proxyAuthorization(sb);
		sb.append("\r\n");
		s.getOutputStream().write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		s.getOutputStream().flush();
		List<String> head = readHead(s.getInputStream());
		expectStatus(head, 200);
		return s;
	}

	/**
	 * The start of a request for path on host:port, straight to the server: the request line,
	 * Host, User-Agent and the configured headers.
	 */
	StringBuilder requestHead(String method, String host, int port, String path)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(host).append(':').append(port).append("\r\n");
		sb.append("User-Agent: ").append(userAgent()).append("\r\n");
		sb.append("Accept: */*\r\n");
		sb.append("Cache-Control: no-cache\r\n");
		for (Map.Entry<String, Object> e : configHeaders().entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		return sb;
	}

	Map<String, Object> configHeaders()
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Map<String, String> h = ems.newConfig.get(Config.HEADER);
		if (h != null)
			m.putAll(h);
		return m;
	}

	/**
	 * Sends the head of a plain HTTP request for uri on host:port through WebConnection, by the
	 * upstream proxy when one is set, and returns the connection; the answer is left unread.
	 */
	Socket webRequest(String host, int port, String method, String uri, String[] extraHeaders)
		throws IOException
	{
		WebConnection w = new WebConnection(ems.dump);
		w.fool_pix(ems.newConfig.get(Config.FOOL_PIX, false));
		if (useProxy())
		{
			w.setProxy(ems.newConfig.get(Config.PROXYHOST).trim(), ems.newConfig.get(Config.PROXYPORT, 0));
			String user = ems.newConfig.get(Config.PROXYUSER);
			if (user != null && !user.isEmpty())
				w.setProxyAuth(user, ems.newConfig.get(Config.PROXYPASS, ""), ems.newConfig.get(Config.PROXYDOMAIN), ems.newConfig.get(Config.PROXYAUTH));
		}
		w.setUserAgent(userAgent());
		w.setProtocol("http");
		w.setTarget(host, port);
		w.setURI(uri);
		w.setMethod(method);
		w.setHeaders(configHeaders());
		String[] lines = new String[2 + extraHeaders.length];
		lines[0] = "Accept: */*";
		lines[1] = "Cache-Control: no-cache";
		System.arraycopy(extraHeaders, 0, lines, 2, extraHeaders.length);
		w.setAdditionalHeaders(lines);
		w.request(CONNECT_TIMEOUT, true);
		return w.getSocket();
	}

	String userAgent()
	{
		String ua = ems.newConfig.get(Config.USERAGENT);
		return ua != null && !ua.trim().isEmpty() ? ua.trim() : DEFAULT_USERAGENT;
	}

	/**
	 * The Basic credentials for the upstream proxy, a PROXYDOMAIN put before the user as
	 * "domain\\user", as WebConnection does.
	 */
	void proxyAuthorization(StringBuilder sb)
	{
		String user = ems.newConfig.get(Config.PROXYUSER);
		if (user == null || user.isEmpty())
			return;
		String domain = ems.newConfig.get(Config.PROXYDOMAIN);
		if (domain != null && !domain.isEmpty())
			user = domain + "\\" + user;
		String up = user + ":" + ems.newConfig.get(Config.PROXYPASS, "");
		sb.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8))).append("\r\n");
	}

	/**
	 * The lines of an HTTP head up to the empty line, read byte by byte so nothing after it is taken.
	 */
	static List<String> readHead(InputStream is)
		throws IOException
	{
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		int total = 0;
		while (true)
		{
			int ch = is.read();
			if (ch < 0)
				throw new IOException("the link ended in the HTTP head");
			if (++total > 64 * 1024)
				throw new IOException("the HTTP head is too long");
			if (ch == '\n')
			{
				int l = line.length();
				if (l > 0 && line.charAt(l - 1) == '\r')
					line.setLength(l - 1);
				if (line.length() == 0)
				{
					if (lines.isEmpty())
						continue;
					return lines;
				}
				lines.add(line.toString());
				line.setLength(0);
			}
			else
				line.append((char) ch);
		}
	}

	static void expectStatus(List<String> head, int status)
		throws IOException
	{
		String[] w = head.get(0).split(" ", 3);
		if (w.length < 2 || !w[1].equals("" + status))
			throw new IOException("answer \"" + head.get(0) + "\"");
	}

	/**
	 * The value of the header name in head, or null.
	 */
	static String header(List<String> head, String name)
	{
		String n = name.toLowerCase(Locale.ROOT) + ":";
		for (int i = 1; i < head.size(); i++)
			if (head.get(i).toLowerCase(Locale.ROOT).startsWith(n))
				return head.get(i).substring(n.length()).trim();
		return null;
	}

	static byte[] readFully(InputStream is, int len)
		throws IOException
	{
		byte[] b = new byte[len];
		int off = 0;
		while (off < len)
		{
			int n = is.read(b, off, len - off);
			if (n < 0)
				throw new IOException("the link ended early");
			off += n;
		}
		return b;
	}
}
