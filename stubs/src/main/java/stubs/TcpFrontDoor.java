// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Frame;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The tunnel server's TCP side: one listener on the loopback address per protocol of the client's
 * TCP family. Each takes off its protocol's disguise and hands the frames to a TcpSession.
 * http: an HTTP request head, a 200 head, then frames; https: the same inside TLS (a self-signed
 * certificate made with keytool at start); ftp: 220, USER 331, PASS 230, TYPE 200, then frames;
 * echo: bare frames; dns: frames in the NULL records of DNS messages with their two-byte length;
 * post, get, cgi: one HTTP request per connection, the client's frames in the POST body or in
 * d= of the query, the server's in the answers to polls (k=p), the session in s= of the query.
 * On a stream link the first frame is a KEEPALIVE whose payload is the session id.
 */
public class TcpFrontDoor
{
	/** the protocols in the order of their ports */
	static final String[] PROTOCOLS = { "http", "https", "ftp", "echo", "post", "get", "cgi", "dns" };
	static final int MAX_CHUNK = 60000;
	static final int READ_TIMEOUT = 10 * 60 * 1000;

	final TunnelServer server;
	final Map<String, PollSession> polled = new ConcurrentHashMap<String, PollSession>();
	SSLContext tls;

	TcpFrontDoor(TunnelServer server)
	{
		this.server = server;
	}

	/**
	 * Opens the listeners: ports is the first of eight consecutive ports (for PROTOCOLS in their
	 * order), or a comma-separated list of "protocol=port" or of ports in that order.
	 */
	public static void start(TunnelServer server, String ports)
		throws IOException
	{
		TcpFrontDoor d = new TcpFrontDoor(server);
		String[] w = ports.split(",");
		for (int i = 0; i < w.length; i++)
		{
			String s = w[i].trim();
			int eq = s.indexOf('=');
			if (eq >= 0)
				d.listen(s.substring(0, eq), Integer.parseInt(s.substring(eq + 1)));
			else if (w.length == 1)
				for (int j = 0; j < PROTOCOLS.length; j++)
					d.listen(PROTOCOLS[j], Integer.parseInt(s) + j);
			else if (i < PROTOCOLS.length)
				d.listen(PROTOCOLS[i], Integer.parseInt(s));
		}
		Thread t = new Thread(d::sweep, "tcp sweeper");
		t.setDaemon(true);
		t.start();
	}

	void listen(String proto, int port)
		throws IOException
	{
		ServerSocket ss;
		InetAddress lo = InetAddress.getLoopbackAddress();
		if (proto.equals("https"))
			ss = tls().getServerSocketFactory().createServerSocket(port, 50, lo);
		else
			ss = new ServerSocket(port, 50, lo);
		TunnelServer.log(proto + " on tcp 127.0.0.1:" + port);
		Thread t = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket s = ss.accept();
					Thread h = new Thread(() -> handle(proto, s), proto + " " + s.getRemoteSocketAddress());
					h.setDaemon(true);
					h.start();
				}
				catch (IOException e)
				{
					TunnelServer.log(proto + " accept: " + e.getMessage());
				}
			}
		}, proto + " listener");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A TLS context with a new self-signed certificate.
	 */
	SSLContext tls()
		throws IOException
	{
		if (tls != null)
			return tls;
		File ks = File.createTempFile("standin", ".p12");
		ks.delete();
		ks.deleteOnExit();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "standin", "-keypass", "standin");
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		try
		{
			if (pb.start().waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore k = KeyStore.getInstance("PKCS12");
			try (InputStream is = new FileInputStream(ks))
			{
				k.load(is, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(k, "standin".toCharArray());
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("no TLS certificate: " + e, e);
		}
	}

	void handle(String proto, Socket s)
	{
		try
		{
			s.setTcpNoDelay(true);
			s.setSoTimeout(READ_TIMEOUT);
			InputStream is = new BufferedInputStream(s.getInputStream());
			OutputStream os = s.getOutputStream();
			switch (proto)
			{
			case "http":
			case "https":
				readHead(is);
				os.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				os.flush();
				stream(proto, s, is, raw(s, os));
				break;
			case "ftp":
				if (ftp(is, os))
					stream(proto, s, is, raw(s, os));
				break;
			case "echo":
				stream(proto, s, is, raw(s, os));
				break;
			case "dns":
				dnsStream(s, new DataInputStream(is), os);
				break;
			default:
				poll(proto, is, os);
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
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

	// ------------------------------ stream links

	static TcpSession.Writer raw(Socket s, OutputStream os)
	{
		return new TcpSession.Writer()
		{
			@Override
			public void write(byte[] b, int len)
				throws IOException
			{
				os.write(b, 0, len);
				os.flush();
			}

			@Override
			public void close()
			{
				try
				{
					s.close();
				}
				catch (IOException e)
				{
				}
			}
		};
	}

	/**
	 * A source of the client's frame bytes.
	 */
	interface Chunks
	{
		/** the next bytes into b, their number, -1 at the end */
		int read(byte[] b)
			throws IOException;
	}

	void stream(String proto, Socket s, InputStream is, TcpSession.Writer w)
		throws IOException
	{
		run(proto, s, is::read, w);
	}

	/**
	 * Reads the session frame, makes the session and hands it the rest until the link ends.
	 */
	void run(String proto, Socket s, Chunks in, TcpSession.Writer w)
		throws IOException
	{
		byte[] b = new byte[64 * 1024];
		byte[] first = new byte[0];
		Frame f = null;
		while (f == null)
		{
			int n = in.read(b);
			if (n < 0)
				return;
			byte[] all = new byte[first.length + n];
			System.arraycopy(first, 0, all, 0, first.length);
			System.arraycopy(b, 0, all, first.length, n);
			first = all;
			f = Frame.decode(first, 0, first.length);
			if (first.length > 1024 && f == null)
				return;
		}
		if (f.getType() != Frame.KEEPALIVE || f.getDataLength() == 0)
		{
			TunnelServer.log(proto + " link from " + s.getRemoteSocketAddress() + " without a session id: closed");
			return;
		}
		String id = new String(f.getDataBuffer(), 0, f.getDataLength(), StandardCharsets.ISO_8859_1);
		TcpSession session = new TcpSession(server, id, proto, w);
		int used = f.encodedLength();
		session.hello();
		try
		{
			session.receive(f);
			if (first.length > used)
			{
				byte[] rest = new byte[first.length - used];
				System.arraycopy(first, used, rest, 0, rest.length);
				session.receiveBytes(rest, rest.length);
			}
			int n;
			while (!session.ended && (n = in.read(b)) >= 0)
				session.receiveBytes(b, n);
		}
		catch (IOException e)
		{
			if (!session.ended)
				session.end("link lost: " + e.getMessage());
			return;
		}
		if (!session.ended)
			session.end("link closed");
	}

	/**
	 * The FTP dialogue up to TYPE; false when the client leaves.
	 */
	static boolean ftp(InputStream is, OutputStream os)
		throws IOException
	{
		reply(os, "220 stand-in FTP server ready");
		while (true)
		{
			String line = readLine(is);
			if (line == null)
				return false;
			String cmd = line.split(" ", 2)[0].toUpperCase(Locale.ROOT);
			switch (cmd)
			{
			case "USER":
				reply(os, "331 Please specify the password.");
				break;
			case "PASS":
				reply(os, "230 Login successful.");
				break;
			case "SYST":
				reply(os, "215 UNIX Type: L8");
				break;
			case "TYPE":
				reply(os, "200 Switching to Binary mode.");
				return true;
			case "QUIT":
				reply(os, "221 Goodbye.");
				return false;
			default:
				reply(os, "502 Command not implemented.");
			}
		}
	}

	static void reply(OutputStream os, String line)
		throws IOException
	{
		os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
	}

	/**
	 * A line without its end, or null at the end of the input.
	 */
	static String readLine(InputStream is)
		throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int ch;
		while ((ch = is.read()) != '\n')
		{
			if (ch < 0)
				return sb.length() == 0 ? null : sb.toString();
			if (ch != '\r' && sb.length() < 8192)
				sb.append((char) ch);
		}
		return sb.toString();
	}

	/**
	 * The lines of an HTTP head, or an empty list at the end of the input.
	 */
	static List<String> readHead(InputStream is)
		throws IOException
	{
		List<String> head = new ArrayList<String>();
		String line;
		while ((line = readLine(is)) != null)
		{
			if (line.isEmpty())
			{
				if (head.isEmpty())
					continue;
				break;
			}
			head.add(line);
		}
		return head;
	}

	// ------------------------------ dns

	void dnsStream(Socket s, DataInputStream in, OutputStream os)
		throws IOException
	{
		TcpSession.Writer w = new TcpSession.Writer()
		{
			int id;

			@Override
			public void write(byte[] b, int len)
				throws IOException
			{
				for (int off = 0; off < len; off += MAX_CHUNK)
					os.write(dnsAnswer(++id & 0xffff, b, off, Math.min(MAX_CHUNK, len - off)));
				os.flush();
			}

			@Override
			public void close()
			{
				try
				{
					s.close();
				}
				catch (IOException e)
				{
				}
			}
		};
		run("dns", s, b -> {
			while (true)
			{
				int len;
				try
				{
					len = in.readUnsignedShort();
				}
				catch (java.io.EOFException e)
				{
					return -1;
				}
				byte[] m = new byte[len];
				in.readFully(m);
				int n = recordData(m, b);
				if (n > 0)
					return n;
			}
		}, w);
	}

	/**
	 * A DNS response with its length in front: no question, one NULL answer record for the root
	 * carrying b[off..off+len).
	 */
	static byte[] dnsAnswer(int id, byte[] b, int off, int len)
	{
		int total = 12 + 11 + len;
		byte[] m = new byte[2 + total];
		int[] v = { total, id, 0x8180, 0, 1, 0, 0 };
		int p = 0;
		for (int x : v)
		{
			m[p++] = (byte) (x >> 8);
			m[p++] = (byte) x;
		}
		m[p++] = 0;
		int[] rr = { 10, 1, 0, 0, len };
		for (int x : rr)
		{
			m[p++] = (byte) (x >> 8);
			m[p++] = (byte) x;
		}
		System.arraycopy(b, off, m, p, len);
		return m;
	}

	/**
	 * Copies the data of the first record of message m to b and returns its length (0 for none).
	 */
	static int recordData(byte[] m, byte[] b)
		throws IOException
	{
		try
		{
			int qd = get16(m, 4);
			int rr = get16(m, 6) + get16(m, 8) + get16(m, 10);
			int p = 12;
			for (int i = 0; i < qd; i++)
				p = skipName(m, p) + 4;
			if (rr == 0)
				return 0;
			p = skipName(m, p) + 8;
			int len = get16(m, p);
			System.arraycopy(m, p + 2, b, 0, len);
			return len;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("bad DNS message");
		}
	}

	static int skipName(byte[] m, int p)
	{
		while (true)
		{
			int l = m[p] & 0xff;
			if (l == 0)
				return p + 1;
			if ((l & 0xc0) == 0xc0)
				return p + 2;
			p += l + 1;
		}
	}

	static int get16(byte[] b, int p)
	{
		return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
	}

	// ------------------------------ post, get, cgi

	/**
	 * One request: the client's frames from the body or d=, and for a poll the frames waiting.
	 */
	void poll(String proto, InputStream is, OutputStream os)
		throws IOException
	{
		List<String> head = readHead(is);
		if (head.isEmpty())
			return;
		String[] rl = head.get(0).split(" ");
		String uri = rl.length > 1 ? rl[1] : "/";
		Map<String, String> q = query(uri);
		byte[] body = new byte[0];
		String cl = header(head, "content-length");
		if (cl != null)
			body = is.readNBytes(Integer.parseInt(cl.trim()));
		String d = q.get("d");
		if (d != null)
			body = Base64.getUrlDecoder().decode(d);
		String id = q.get("s");
		if (id == null || id.isEmpty())
		{
			answer(os, 404, new byte[0]);
			return;
		}
		PollSession s;
		boolean fresh = false;
		synchronized (polled)
		{
			s = polled.get(id);
			if (s == null)
			{
				s = new PollSession(server, id, proto);
				polled.put(id, s);
				fresh = true;
			}
		}
		if (fresh)
			s.hello();
		if (s.ended)
		{
			answer(os, 404, new byte[0]);
			return;
		}
		s.lastSeen = System.currentTimeMillis();
		if (body.length > 0)
			s.receiveBytes(body, body.length);
		answer(os, 200, "p".equals(q.get("k")) ? s.poll() : new byte[0]);
	}

	static void answer(OutputStream os, int status, byte[] body)
		throws IOException
	{
		String h = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
				+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
		os.write(h.getBytes(StandardCharsets.ISO_8859_1));
		os.write(body);
		os.flush();
	}

	static Map<String, String> query(String uri)
	{
		Map<String, String> m = new HashMap<String, String>();
		int qm = uri.indexOf('?');
		if (qm < 0)
			return m;
		for (String kv : uri.substring(qm + 1).split("&"))
		{
			int eq = kv.indexOf('=');
			if (eq > 0)
				m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static String header(List<String> head, String name)
	{
		for (int i = 1; i < head.size(); i++)
		{
			String h = head.get(i);
			int colon = h.indexOf(':');
			if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase(name))
				return h.substring(colon + 1).trim();
		}
		return null;
	}

	/**
	 * Drops the poll sessions that have not been asked for a while, twice a minute.
	 */
	void sweep()
	{
		while (true)
		{
			try
			{
				Thread.sleep(30 * 1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
			long now = System.currentTimeMillis();
			for (PollSession s : polled.values())
			{
				if (now - s.lastSeen > TunnelServer.IDLE_MS)
				{
					polled.remove(s.id);
					if (!s.ended)
						s.end("idle for " + (now - s.lastSeen) / 1000 + " s");
				}
			}
		}
	}
}
