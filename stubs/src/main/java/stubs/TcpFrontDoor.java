// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.Base64;
import de.priritor.ems.Frame;
import de.priritor.emsc.EMSC_SC_dns;
import de.priritor.emsc.EMSC_SC_tcp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The tunnel server's TCP side: a loopback listener per protocol of the client's TCP family, each
 * taking off the disguise of the client's EMSC_SC_* class, with its codecs, and handing the
 * frames to a TcpSession. https has a self-signed certificate made with keytool at start.
 */
public class TcpFrontDoor
{
	/** the protocols in the order of their ports */
	static final String[] PROTOCOLS = { "http", "https", "ftp", "echo", "post", "get", "cgi", "dns" };
	static final int READ_TIMEOUT = 10 * 60 * 1000;
	/** the FTP commands that the client sends, with their replies */
	static final String[] FTP = { "USER 331 Please specify the password.", "PASS 230 Login successful.", "TYPE 200 Switching to Binary mode." };

	final TunnelServer server;
	final File keystore;
	final Map<String, PollSession> polled = new ConcurrentHashMap<String, PollSession>();

	TcpFrontDoor(TunnelServer server, File keystore)
	{
		this.server = server;
		this.keystore = keystore;
	}

	/**
	 * Opens the listeners: ports is the first of eight consecutive ports (for PROTOCOLS in their
	 * order), or a comma-separated list of "protocol=port"; https keeps its certificate in keystore
	 * (a temporary file when null).
	 */
	public static void start(TunnelServer server, String ports, File keystore)
		throws IOException
	{
		TcpFrontDoor d = new TcpFrontDoor(server, keystore);
		for (String s : ports.trim().split("\\s*,\\s*"))
		{
			int eq = s.indexOf('=');
			for (int j = 0; j < PROTOCOLS.length && eq < 0; j++)
				d.listen(PROTOCOLS[j], Integer.parseInt(s) + j);
			if (eq >= 0)
				d.listen(s.substring(0, eq), Integer.parseInt(s.substring(eq + 1)));
		}
		TunnelServer.sweep(d.polled);
	}

	void listen(final String proto, int port)
		throws IOException
	{
		InetAddress lo = InetAddress.getLoopbackAddress();
		final ServerSocket ss = proto.equals("https") ? tls(keystore).getServerSocketFactory().createServerSocket(port, 50, lo) : new ServerSocket(port, 50, lo);
		TunnelServer.log(proto + " on tcp 127.0.0.1:" + port);
		TunnelServer.daemon(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						final Socket s = ss.accept();
						TunnelServer.daemon(new Runnable()
						{
							@Override
							public void run()
							{
								handle(proto, s);
							}
						}, proto + " " + s.getRemoteSocketAddress());
					}
					catch (IOException e)
					{
						TunnelServer.log(proto + " accept: " + e.getMessage());
					}
				}
			}
		}, proto + " listener");
	}

	/** a TLS context with a new self-signed certificate, kept in ks (PKCS12, password "standin") or a temporary file */
	static SSLContext tls(File ks)
		throws IOException
	{
		if (ks == null)
		{
			ks = File.createTempFile("standin", ".p12");
			ks.deleteOnExit();
		}
		ks.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin");
		pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		try
		{
			if (pb.start().waitFor() != 0)
				throw new IOException("keytool failed");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(ks, "standin".toCharArray()), "standin".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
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
			if (proto.equals("post") || proto.equals("get") || proto.equals("cgi"))
			{
				poll(proto, is, os);
				return;
			}
			if (proto.equals("ftp"))
				ftp(is, os);
			if (proto.startsWith("http"))
			{
				EMSC_SC_tcp.readHead(is);
				EMSC_SC_tcp.send(os, "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n");
			}
			run(proto, s, new DataInputStream(is));
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
		{
			EMSC_SC_tcp.close(s);
		}
	}

	/** the next bytes of the client's frames into b, their number, -1 at the end */
	static int read(String proto, DataInputStream in, byte[] b)
		throws IOException
	{
		return proto.equals("dns") ? EMSC_SC_dns.readRecord(in, b) : in.read(b);
	}

	/** reads the session frame, makes the session and hands it the rest until the link ends */
	void run(String proto, Socket s, DataInputStream in)
		throws IOException
	{
		byte[] b = new byte[64 * 1024];
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		Frame f = null;
		int n;
		while (f == null)
		{
			if (first.size() > 1024 || (n = read(proto, in, b)) < 0)
				return;
			first.write(b, 0, n);
			f = Frame.decode(first.toByteArray(), 0, first.size());
		}
		if (f.getType() != Frame.KEEPALIVE || f.getDataLength() == 0)
		{
			TunnelServer.log(proto + " link from " + s.getRemoteSocketAddress() + " without a session id: closed");
			return;
		}
		String id = new String(f.getDataBuffer(), 0, f.getDataLength(), StandardCharsets.ISO_8859_1);
		TcpSession session = new TcpSession(server, id, proto, s);
		session.hello();
		session.receiveBytes(first.toByteArray(), first.size());
		String why = "link closed";
		try
		{
			while (!session.ended && (n = read(proto, in, b)) >= 0)
				session.receiveBytes(b, n);
		}
		catch (IOException e)
		{
			why = "link lost: " + e.getMessage();
		}
		if (!session.ended)
			session.end(why);
	}

	/** the FTP dialogue up to TYPE */
	static void ftp(InputStream is, OutputStream os)
		throws IOException
	{
		EMSC_SC_tcp.send(os, "220 stand-in FTP server ready\r\n");
		String cmd = "";
		while (!cmd.equals("TYPE"))
		{
			cmd = EMSC_SC_tcp.readLine(is).split(" ", 2)[0].toUpperCase(Locale.ROOT);
			String reply = "502 Command not implemented.";
			for (String r : FTP)
				if (r.startsWith(cmd + " "))
					reply = r.substring(5);
			EMSC_SC_tcp.send(os, reply + "\r\n");
		}
	}

	/**
	 * One request of post, get or cgi: the client's frames from the body or d=, and for a poll
	 * the frames waiting.
	 */
	void poll(String proto, InputStream is, OutputStream os)
		throws IOException
	{
		List<String> head = EMSC_SC_tcp.readHead(is);
		String[] rl = head.get(0).split(" ");
		Map<String, String> q = query(rl.length > 1 ? rl[1] : "/");
		String cl = EMSC_SC_tcp.header(head, "content-length");
		byte[] body = cl == null ? new byte[0] : is.readNBytes(Integer.parseInt(cl));
		if (q.containsKey("d"))
			body = Base64.base64ToByteArray(q.get("d"));
		String id = q.getOrDefault("s", "");
		PollSession s;
		synchronized (polled)
		{
			s = polled.get(id);
			if (s == null && !id.isEmpty())
			{
				s = new PollSession(server, id, proto);
				polled.put(id, s);
				s.hello();
			}
		}
		if (s == null || s.ended)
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
		EMSC_SC_tcp.send(os, "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
				+ body.length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n");
		os.write(body);
		os.flush();
	}

	static Map<String, String> query(String uri)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : uri.substring(uri.indexOf('?') + 1).split("&"))
		{
			int eq = kv.indexOf('=');
			if (eq > 0)
				m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
