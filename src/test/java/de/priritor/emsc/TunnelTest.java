/*
 * Runs EMS clients against a stubs.TunnelServer on udp and on each TCP door, all started once in
 * servers(). A local web server is the target, a tinyproxy is the server's HTTP proxy, a second
 * tinyproxy with basic authentication serves as the client's upstream proxy, and the server drops
 * one datagram in 20. Each test builds a client with client(), fetches the page through its local
 * proxy port or a forward, and then stops it. Every log line of the JVM lands in log, which some
 * tests search or clear. freePort, standIn, client and loggedIn are also used by SearchTest and
 * UdpTest.
 */
package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.Base64;
import de.priritor.Log;
import de.priritor.LogFacility;
import de.priritor.ems.Frame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client against the stand-in server over udp: a local web server behind it, tinyproxy as the
 * server's HTTP proxy.
 */
class TunnelTest
{
	static final String PAGE = "tunnelled file";
	/**
	 * Filled in servers() from a seeded Random and served at /big.
	 */
	static final byte[] BIG = new byte[400000];
	static HttpServer web;
	static Process tinyproxy, authProxy;
	static int tunnelPort;
	/**
	 * The TCP doors of the server; tcpPorts[i] is the port of TCP[i], so index 0 is http and index
	 * 7 is dns.
	 */
	static final String[] TCP = { "http", "https", "ftp", "echo", "post", "get", "cgi", "dns" };
	static final int[] tcpPorts = new int[TCP.length];
	static int authProxyPort;
	/**
	 * Copy-on-write, since client threads add lines while the tests read and clear the list.
	 */
	static final List<String> log = new CopyOnWriteArrayList<String>();

	@TempDir
	static File dir;

	static int freePort()
		throws IOException
	{
		// Binds a UDP socket to port 0 and returns the port it got once the socket is closed;
		// callers use it for TCP and UDP alike.
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** starts the stand-in server with user demo, password secret and args; returns its port once it answers */
	static int standIn(String... args)
		throws Exception
	{
		// a.get(1) holds this port and is read back after the thread has started.
		final List<String> a = new ArrayList<String>(List.of("--port", "" + freePort(), "--user", "demo", "--pass", "secret"));
		a.addAll(List.of(args));
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					stubs.TunnelServer.main(a.toArray(new String[0]));
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
			}
		});
		// Daemon, so the server's endless loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		int port = Integer.parseInt(a.get(1));
		int tries = 0;
		// Polls Server.test_udp on the port until it gives 2, at most 10 rounds about 100 ms
		// apart; the port is returned either way.
		while (new Server(null, "127.0.0.1").test_udp(port, false) != 2 && ++tries < 10)
			Thread.sleep(100);
		return port;
	}

	@BeforeAll
	static void servers()
		throws Exception
	{
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Seed 7 gives the same bytes on each run.
		new Random(7).nextBytes(BIG);
		web.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange ex)
				throws IOException
			{
				// /big gets BIG, and any other path gets PAGE.
				byte[] b = ex.getRequestURI().getPath().equals("/big") ? BIG : PAGE.getBytes();
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		web.start();
		int proxyPort = freePort();
		File conf = new File(dir, "tinyproxy.conf");
		Files.writeString(conf.toPath(), "Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 60\n");
		tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "tp.log")).start();
		authProxyPort = freePort();
		File authConf = new File(dir, "auth.conf");
		// The second tinyproxy requires user up with password pw, and LogLevel Info lets its log
		// show the ports it connects to, as the upstream-proxy test checks.
		Files.writeString(authConf.toPath(), "Port " + authProxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth up pw\nLogLevel Info\n");
		authProxy = new ProcessBuilder("tinyproxy", "-d", "-c", authConf.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "auth.log")).start();
		String tcp = "";
		// Builds "http=P0,https=P1,..." and fills tcpPorts in the same loop, so both follow the
		// order of TCP.
		for (int i = 0; i < TCP.length; i++)
			tcp += (i > 0 ? "," : "") + TCP[i] + "=" + (tcpPorts[i] = freePort());
		String ks = new File(dir, "standin.p12").getPath();
		tunnelPort = standIn("--proxy", "127.0.0.1:" + proxyPort, "--tcp", tcp, "--keystore", ks, "--drop", "20");
		// Makes the client's TLS in this JVM trust the certificate in the keystore the server was
		// given.
		System.setProperty("javax.net.ssl.trustStore", ks);
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		// Every line the program logs is also kept in log.
		Log.getLog().add(new LogFacility()
		{
			@Override
			public void log(int level, String line)
			{
				log.add(line);
			}
		});
	}

	@AfterAll
	static void stop()
		throws Exception
	{
		web.stop(0);
		tinyproxy.destroy();
		authProxy.destroy();
	}

	/** a started client with the given config lines; its local ports accept at once */
	static EMS client(EmsOptions o, String lines)
		throws Exception
	{
		Config c = new Config();
		// The defaults come first and the test's lines last; each client gets a fresh LOCALPORT.
		String cfg = "PROTOCOL=udp\nTUNNELHOST=127.0.0.1\nTUNNELPORT=" + tunnelPort + "\nUSERNAME=demo\nPASSWORD=secret\nLOCALPORT=" + freePort() + "\n" + lines;
		Config.readConfig(new ByteArrayInputStream(cfg.getBytes()), c);
		EMS ems = new EMS(c, o);
		// init runs before start.
		ems.init();
		ems.start();
		return ems;
	}

	/** ems, once the server has sent the profile */
	static EMS loggedIn(EMS ems)
		throws InterruptedException
	{
		// Waits up to 300 rounds of 100 ms, 30 s in all, for the profile, and returns the client
		// either way so that the caller's assertion reports the failure.
		for (int i = 0; i < 300 && ems.getConnection().getProfile() == null; i++)
			Thread.sleep(100);
		return ems;
	}

	/** the status and body of a GET of url, through the proxy port when it is not 0 */
	static String get(String url, int proxyPort, String auth)
		throws IOException
	{
		// Port 0 means a direct connection.
		Proxy p = proxyPort == 0 ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(p);
		c.setReadTimeout(10000);
		if (auth != null)
			c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.byteArrayToBase64(auth.getBytes()));
		int code = c.getResponseCode();
		// ISO-8859-1 turns each byte into one char, so the /big body compares byte for byte with
		// the string built the same way; any other status gives the code alone, e.g. "407".
		return code + (code == 200 ? " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1) : "");
	}

	/** the answer of the proxy port to one GET of the page, which HttpURLConnection would repeat on an empty reply */
	static String once(int proxyPort)
		throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", proxyPort))
		{
			s.setSoTimeout(10000);
			// An HTTP/1.0 request with the absolute URI, as sent to a proxy; the answer is read
			// until the port closes the connection.
			s.getOutputStream().write(("GET " + page() + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	static String page()
	{
		return "http://127.0.0.1:" + web.getAddress().getPort() + "/file";
	}

	static int localPort(EMS ems)
	{
		// The local proxy port is the LOCALPORT that client() wrote into the config.
		return ems.newConfig.get(Config.LOCALPORT);
	}

	/** the stand-in drops every 20th datagram of a stream: the file and each small page come whole all the same */
	@Test
	void proxyCarriesAFileWholeWithEachEncryptionAndDumpsFrames()
		throws Exception
	{
		File dump = new File(dir, "dump.txt");
		// The expected answer of get for /big: status 200 followed by the bytes of BIG.
		String big = "200 " + new String(BIG, StandardCharsets.ISO_8859_1);
		// Three rounds: no encryption, ENCRYPTION, and ENCRYPTION with AES.
		for (String enc : new String[] { "", "ENCRYPTION=true\n", "ENCRYPTION=true\nAES=true\n" })
		{
			EmsOptions o = EmsOptions.create();
			// Each round dumps to the same file and checks it after its stop.
			o.setDump(dump.getPath());
			EMS ems = client(o, enc);
			assertTrue(big.equals(get(page().replace("file", "big"), localPort(ems), null)), enc);
			for (int i = 0; i < 10; i++)
				assertTrue(once(localPort(ems)).endsWith(PAGE), enc + i);
			ems.stop();
			String d = Files.readString(dump.toPath());
			// The dump must show a sent OPEN frame and a received DATA frame.
			assertTrue(d.contains("sf: type=" + Frame.OPEN) && d.contains("rf: type=" + Frame.DATA), d);
		}
	}

	/** the HELLO comes late: a request made meanwhile waits for the login */
	@Test
	void aRequestMadeWhileTheClientConnectsGoesThrough()
		throws Exception
	{
		// Delays every HELLO of the server by 300 ms; the field is static, so it holds for every
		// session until it is reset.
		stubs.ServerSession.helloDelay = 300;
		// The dns door and udp with AES.
		for (String lines : new String[] { "PROTOCOL=dns\nTUNNELPORT=" + tcpPorts[7] + "\n", "ENCRYPTION=true\nAES=true\n" })
		{
			EMS ems = client(EmsOptions.create(), lines);
			// once runs right after start, before the login has finished.
			assertTrue(once(localPort(ems)).endsWith("\r\n\r\n" + PAGE), lines);
			ems.stop();
		}
		// Resets the delay so that later tests get their HELLO at once.
		stubs.ServerSession.helloDelay = 0;
	}

	@Test
	void wrongPasswordIsRefused()
		throws Exception
	{
		EMS ems = client(EmsOptions.create(), "PASSWORD=wrong\n");
		// Waits up to 10 s for the refusal to be logged.
		for (int i = 0; i < 100 && !String.join("\n", log).contains("wrong username or password"); i++)
			Thread.sleep(100);
		assertTrue(String.join("\n", log).contains("wrong username or password"), log.toString());
		assertEquals(null, ems.getConnection().getProfile());
		ems.stop();
	}

	/** a udp start that finds no server is tried again after the pause, unless a stop comes first */
	@Test
	void aFailedUdpStartIsTriedAgainAndAStopEndsTheRetry()
		throws Exception
	{
		// Cleared, so lines from earlier tests cannot satisfy the check.
		log.clear();
		// A free port where no server listens.
		EMS ems = client(EmsOptions.create(), "TUNNELPORT=" + freePort() + "\n");
		// Checked as soon as client returns, so the retry message must be logged during start.
		assertTrue(String.join("\n", log).contains("reconnecting"), log.toString());
		ems.stop();
		// Points the same client at the real server and starts it again.
		ems.newConfig.set(Config.TUNNELPORT, tunnelPort);
		ems.start();
		String session = loggedIn(ems).getConnection().get_session_id();
		// After a full RECONNECT_PAUSE the session id must be unchanged, so no retry of the failed
		// start has replaced the session.
		Thread.sleep(EMS.RECONNECT_PAUSE);
		assertEquals(session, ems.getConnection().get_session_id());
		ems.stop();
	}

	@Test
	void localAuthenticationAsksEveryClient()
		throws Exception
	{
		// LOCALAUTH holds a user and password separated by a tab.
		EMS ems = client(EmsOptions.create(), "LOCALAUTH=anna\tpw\nLOCALAUTH_LOCAL=true\n");
		int lp = localPort(ems);
		// Without credentials or with a wrong password the answer is 407; with the right pair it
		// is the page.
		assertEquals("407", get(page(), lp, null));
		assertEquals("407", get(page(), lp, "anna:nope"));
		assertEquals("200 " + PAGE, get(page(), lp, "anna:pw"));
		try (Socket s = new Socket("127.0.0.1", lp))
		{
			s.setSoTimeout(5000);
			// Sends a head of PUSHBACK_BUFFER_SIZE bytes without a line end; the port must close
			// the connection, so read gives -1 before the 5 s timeout would throw.
			s.getOutputStream().write("a".repeat(ProxyPort.PUSHBACK_BUFFER_SIZE).getBytes());
			assertEquals(-1, s.getInputStream().read(), "a head that fills the buffer without ending is refused");
		}
		ems.stop();
	}

	@Test
	void portForwardAndPortAcceptReachTheWebServer()
		throws Exception
	{
		int fwd = freePort(), acc = freePort(), webPort = web.getAddress().getPort();
		// PORTFORWARDS carries the local port fwd to the web server. PORTACCEPTS makes the server
		// listen on acc and bring each connection back to the client, which connects it to the web
		// server.
		EMS ems = loggedIn(client(EmsOptions.create(), "PORTFORWARDS=" + fwd + " 127.0.0.1 " + webPort + "\nPORTACCEPTS=" + acc + " 127.0.0.1 " + webPort + "\n"));
		assertEquals("200 " + PAGE, get("http://127.0.0.1:" + fwd + "/file", 0, null));
		// Gives the server time to bind the accepted port, which it does on a thread of its own.
		Thread.sleep(500);
		assertEquals("200 " + PAGE, get("http://127.0.0.1:" + acc + "/file", 0, null));
		ems.stop();
	}

	@Test
	void trafficFlowsWhileTheSourcePortChanges()
		throws Exception
	{
		File dump = new File(dir, "moves.txt");
		EmsOptions o = EmsOptions.create();
		o.setDump(dump.getPath());
		EMS ems = client(o, "UDP_NEWSRCPORTEVERY=5\n");
		for (int i = 0; i < 6; i++)
			assertEquals("200 " + PAGE, get(page(), localPort(ems), null));
		ems.stop();
		assertTrue(Files.readString(dump.toPath()).contains("changed source port"));
	}

	@Test
	void eachTcpProtocolCarriesThePage()
		throws Exception
	{
		for (int i = 0; i < TCP.length; i++)
		{
			// Each door in turn, with TUNNELPORT set to its port.
			EMS ems = client(EmsOptions.create(), "PROTOCOL=" + TCP[i] + "\nTUNNELPORT=" + tcpPorts[i] + "\n");
			assertEquals("200 " + PAGE, get(page(), localPort(ems), null), TCP[i]);
			ems.stop();
		}
	}

	@Test
	void httpGoesThroughAnUpstreamProxyWithBasicAuthentication()
		throws Exception
	{
		// The http door, reached through the authenticating tinyproxy with its user and password.
		EMS ems = client(EmsOptions.create(), "PROTOCOL=http\nTUNNELPORT=" + tcpPorts[0] + "\nPROXYHOST=127.0.0.1\nPROXYPORT=" + authProxyPort + "\nPROXYUSER=up\nPROXYPASS=pw\n");
		assertEquals("200 " + PAGE, get(page(), localPort(ems), null));
		ems.stop();
		// A log line naming the http door's port shows that the tunnel went through that proxy.
		assertTrue(Files.readString(new File(dir, "auth.log").toPath()).contains(":" + tcpPorts[0]));
	}

	@Test
	void aVoucherGetsTheStandInsRefusal()
		throws Exception
	{
		EMS ems = loggedIn(client(EmsOptions.create(), ""));
		List<String> replies = new CopyOnWriteArrayList<String>();
		// Collects each voucher reply that the client receives.
		ems.setVoucherMgr(new VoucherMgr()
		{
			@Override
			public void receive_reply(String reply)
			{
				replies.add(reply);
			}
		});
		ems.getConnection().sendVoucherCode("ABC-123");
		// Waits up to 5 s for a reply.
		for (int i = 0; i < 50 && replies.isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(replies.toString().contains("refused"), replies.toString());
		ems.stop();
	}
}
