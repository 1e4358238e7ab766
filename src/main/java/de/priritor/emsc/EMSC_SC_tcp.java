package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The protocols that carry the frames over TCP, as Frame.encode bytes in the protocol's disguise:
 * a protocol makes the link (open) and may wrap what is written (writeBytes) and unwrap what is
 * read (readBytes); a writer thread drains the send queue, a reader thread decodes.
 *
 * The first frame of a link is a KEEPALIVE carrying the session id. After the server's CONTROL
 * "HELLO" the client sends, before any other frame, CONTROL "AUTH\n" + user + "\n" +
 * credentialCheck, then "LOGIN"; a wrong check gets "STOP" and the end of the link.
 *
 * The HTTP family makes its requests through WebConnection, by the upstream proxy (PROXYHOST,
 * PROXYPORT, PROXYUSER, PROXYPASS) when one is set.
 */
public abstract class EMSC_SC_tcp extends EMSC_SC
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

	/** Makes the link to host:port, ready to carry frames. */
	protected abstract void open(String host, int port)
		throws IOException;

	protected void writeBytes(byte[] b, int len)
		throws IOException
	{
		out.write(b, 0, len);
		out.flush();
	}

	/** Reads frame bytes from the link into b; -1 at the end. */
	protected int readBytes(byte[] b)
		throws IOException
	{
		return in.read(b);
	}

	/** Reads frames until the link ends. */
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
			pending.reset();
			int used = decodeFrames(b, b.length, gen);
			pending.write(b, used, b.length - used);
		}
	}

	/** Hands on the whole frames in b[0..len) and returns the number of bytes they took. */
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
		final String hosts = test_server != null ? test_server : ems.newConfig.get(Config.TUNNELHOST);
		thread(gen, hosts);
	}

	/** Starts the link thread, or with hosts null the writer thread, of generation gen. */
	void thread(final int gen, final String hosts)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (hosts != null)
					linkThread(gen, hosts);
				else
					writer(gen);
			}
		}, "EMSC_SC_" + getProtoName() + (hosts != null ? " link" : " writer"));
		t.setDaemon(true);
		t.start();
	}

	void linkThread(int gen, String hosts)
	{
		int port = ems.newConfig.get(Config.TUNNELPORT, 0);
		for (String h : Misc.StringSplit(hosts, ';'))
		{
			h = h.trim();
			if (h.isEmpty() || gen != generation)
				continue;
			try
			{
				open(h, port);
				serverHost = h;
				addConnectedVia(hostPart(h));
				break;
			}
			catch (IOException e)
			{
				if (!probing())
					Log.getLog().warn(getProtoName() + ": could not connect to " + h + ":" + port + ": " + e.getMessage());
				closeSocket();
			}
		}
		if (gen != generation)
			return;
		if (serverHost == null)
		{
			if (!probing())
				Log.getLog().error("Could not connect to server, try again please.");
			linkFailed(gen);
			return;
		}
		Log.getLog().info(getProtoName() + ": connected to " + serverHost + ":" + port);
		lastSeen = System.currentTimeMillis();
		to_check = TimeOuterFactory.create(this, "EMSC_SC_" + getProtoName() + " check");
		to_check.periodic(CHECK_EVERY);
		thread(gen, null);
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

	/** The host of a TUNNELHOST candidate, without a "/path". */
	static String hostPart(String h)
	{
		int slash = h.indexOf('/');
		return slash < 0 ? h : h.substring(0, slash);
	}

	/** The link of generation gen broke: end it and have EMS connect again. */
	void linkFailed(int gen)
	{
		if (gen != generation || !running || probing())
			return;
		stopLink();
		signalConnectionStateChanged();
		ems.connectionFailed();
	}

	@Override
	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)
	{
		return running && super.sendFrame(f, hogIndex, dontblock);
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
				if (next == null && authFrame != null)
				{
					next = authFrame;
					authFrame = null;
					authed = true;
				}
				else if (next == null && authed)
					next = sendq.dequeue();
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
				sentBytes(len);
				Thread.sleep(Math.max(0, Math.min(MAX_SLEEP, calculateSleep(null, len))));
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (IOException | RuntimeException e)
			{
				if (gen == generation)
					Log.getLog().notice(getProtoName() + ": could not send: " + e);
				linkFailed(gen);
				return;
			}
		}
	}

	/** Waits for triggerTX; after a quiet keepalive interval queues a KEEPALIVE. */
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

	@Override
	protected void receiveFrame(Frame f)
	{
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

	/** Sends the AUTH frame, ahead of all queued frames. */
	@Override
	protected void startUsingCredentials()
	{
		if (getEncryptionSecret() != null)
			return;
		String user = ems.newConfig.get(Config.USERNAME, "");
		authFrame = Frame.control("AUTH", user + "\n" + credentialCheck(session_id, user, ems.newConfig.get(Config.PASSWORD, "")));
		triggerTX();
	}

	/** Base64 of SHA-256(session_id + user + "\n" + password) in UTF-8. */
	public static String credentialCheck(String session_id, String user, String pass)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Base64.byteArrayToBase64(md.digest((session_id + user + "\n" + pass).getBytes(StandardCharsets.UTF_8)));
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
		close(socket);
		socket = null;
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

	// ------------------------------ helpers for the links

	/** Closes c, if any, quietly. */
	public static void close(Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (IOException e)
		{
		}
	}

	/** A plain TCP connection to host:port, kept as the link's socket. */
	Socket connect(String host, int port)
		throws IOException
	{
		Socket s = new Socket();
		socket = s;
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		s.setTcpNoDelay(true);
		return s;
	}

	/** True when the requests go inside TLS. */
	boolean tls()
	{
		return false;
	}

	public static void send(OutputStream os, CharSequence text)
		throws IOException
	{
		os.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
	}

	/**
	 * Sends the head of an HTTP request for uri on host:port through WebConnection, by the
	 * upstream proxy when one is set, and returns the connection; the answer is left unread.
	 */
	Socket webRequest(String host, int port, String method, String uri, String... extraHeaders)
		throws IOException
	{
		WebConnection w = new WebConnection(ems.dump);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Accept", "*/*");
		m.put("Cache-Control", "no-cache");
		w.configure(ems.newConfig, DEFAULT_USERAGENT, m);
		w.setTarget(host, port);
		w.setURI(uri);
		w.setMethod(method);
		w.setAdditionalHeaders(extraHeaders);
		w.setWrapIntoSSL(tls());
		w.request(CONNECT_TIMEOUT, true);
		return w.getSocket();
	}

	/** A line without its end; IOException at the end of the input. */
	public static String readLine(InputStream is)
		throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int ch = is.read();
		while (ch != '\n')
		{
			if (ch < 0)
				throw new IOException("the link ended in a line");
			if (ch != '\r')
				sb.append((char) ch);
			ch = is.read();
		}
		return sb.toString();
	}

	/**
	 * The lines of an HTTP head up to the empty line, read byte by byte so nothing after it is
	 * taken; IOException at the end of the input.
	 */
	public static List<String> readHead(InputStream is)
		throws IOException
	{
		List<String> lines = new ArrayList<String>();
		while (true)
		{
			String l = readLine(is);
			if (!l.isEmpty())
				lines.add(l);
			else if (!lines.isEmpty())
				return lines;
		}
	}
	static void expectStatus(List<String> head, int status)
		throws IOException
	{
		String[] w = head.get(0).split(" ", 3);
		if (w.length < 2 || !w[1].equals("" + status))
			throw new IOException("answer \"" + head.get(0) + "\"");
	}

	/** The value of the header name in head, or null. */
	public static String header(List<String> head, String name)
	{
		String n = name.toLowerCase(Locale.ROOT) + ":";
		for (int i = 1; i < head.size(); i++)
			if (head.get(i).toLowerCase(Locale.ROOT).startsWith(n))
				return head.get(i).substring(n.length()).trim();
		return null;
	}
}
