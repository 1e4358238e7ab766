package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.Base64;
import de.priritor.Misc;
import de.priritor.RC4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server search against the stand-in server and the stand-in search pages, which list
 * 127.0.0.2; the DNS feed's name stands for 127.0.0.1 in a hosts file.
 */
class SearchTest
{
	/**
	 * config() puts these after its defaults; a test that needs more tweaks appends them to
	 * TWEAKS.trim() so that they stay on the same line.
	 */
	static final String TWEAKS = "TWEAKS=skip=203.0.113., skip=2001:db8:, skip=ems, skip=U2\n";
	static int tunnelPort, postPort, cgiPort, feedPort;

	@TempDir
	static Path dir;

	@BeforeAll
	static void servers()
		throws Exception
	{
		// The post and cgi ports are picked before the server starts so that they can go into its
		// --tcp argument and be reused by the tests of those doors.
		postPort = TunnelTest.freePort();
		cgiPort = TunnelTest.freePort();
		tunnelPort = TunnelTest.standIn("--tcp", "post=" + postPort + ",cgi=" + cgiPort);
		feedPort = TunnelTest.freePort();
		// SearchFeeds writes its certificate to this keystore, and start() gives the same file to
		// the client as its trust store.
		final String ks = dir.resolve("ks.p12").toString();
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					stubs.SearchFeeds.main(new String[] {"--port", "" + feedPort, "--keystore", ks, "127.0.0.2"});
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
			}
		});
		// Daemon, so the endless accept loop of SearchFeeds.main does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Waits up to 100 rounds of 100 ms for the feed port to accept; if it never does, setup
		// goes on and the tests fail later.
		for (int i = 0; i < 100; i++)
		{
			try (Socket s = new Socket("127.0.0.1", feedPort))
			{
				break;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
	}

	static String config(String lines)
	{
		// An empty TUNNELHOST makes the client search, and the proxy at the feed port sends each
		// of its page requests to SearchFeeds; the caller's lines come last.
		return "LOCALE=en_US\nPROTOCOL=udp\nTUNNELHOST=\nTUNNELPORT=" + tunnelPort + "\nUSERNAME=demo\nPASSWORD=secret\nPROXYHOST=127.0.0.1\nPROXYPORT="
			+ feedPort + "\n" + TWEAKS + lines;
	}

	static String start(int seconds, Path cfg, String... more)
		throws Exception
	{
		// The jdk.net.hosts.file property makes the JDK resolver of the run read this file, so the
		// feed's name resolves to 127.0.0.1.
		Files.writeString(dir.resolve("hosts"), "127.0.0.1 ems.service-a.example\n");
		// The caller's extra options, such as the dns.server property of the cgi test, come before
		// the fixed ones.
		List<String> args = new ArrayList<String>(List.of(more));
		args.addAll(List.of("-Djdk.net.hosts.file=" + dir.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + dir.resolve("ks.p12"),
			"-Djavax.net.ssl.trustStorePassword=standin", "--nogui", "--configfile", cfg.toString()));
		return String.join("\n", MainTest.run(seconds, args.toArray(new String[0])));
	}

	/** the routes of the log lines in out cover all of IPv4 but the addresses */
	static void routesLeaveOut(String out, long... addresses)
	{
		long sum = 0;
		for (String l : out.split("\n"))
		{
			String[] w = l.replaceAll(".*route add -net ", "").split(" netmask ");
			if (w.length < 2 || !l.contains("route add"))
				continue;
			long net = Misc.IPToInt(w[0]) & 0xffffffffL;
			long size = (~Misc.IPToInt(w[1]) & 0xffffffffL) + 1;
			sum += size;
			for (long a : addresses)
				assertFalse(a >= net && a < net + size, l);
		}
		// Besides missing every address, the sizes must add up to 2^32 less one per address:
		// 0xfffffffe for two addresses.
		assertEquals(0x100000000L - addresses.length, sum, out);
	}

	@Test
	void searchFindsTheStandInAndTheNextStartUsesTheSavedList()
		throws Exception
	{
		Path cfg = dir.resolve("c.cfg");
		Files.writeString(cfg, config("LOCALPORT=" + TunnelTest.freePort() + "\nOPENVPNPORT=" + TunnelTest.freePort() + "\n#END\n"));
		String out = start(15, cfg);
		assertTrue(out.contains("profile:") && out.contains("search:"), out);
		routesLeaveOut(out, 0x7f000001L, 0x7f000002L);
		Config c = new Config();
		// The run saved its find in the config file; reading the file back gives the FOUND_SERVERS
		// entries.
		Config.readConfig(new ByteArrayInputStream(Files.readAllBytes(cfg)), c);
		List<String> found = c.get(Config.FOUND_SERVERS);
		assertEquals(1, found.size(), found.toString());
		Server s = new Server(Base64.base64ToByteArray(found.get(0)));
		assertEquals("stand-in", s.getString("name"));
		assertTrue(List.of(s.getString("address").split(";")).containsAll(List.of("127.0.0.1", "127.0.0.2")), s.dump());

		// The saveable text ends in a crc32 line computed before the name is changed, so this
		// entry decodes but carries a stale checksum.
		String broken = Base64.byteArrayToBase64(new String(s.toSaveable()).replace("stand-in", "stand-up").getBytes());
		String text = Files.readString(cfg);
		// The entry that is not Base64 and the stale one go before the good entry, so the client
		// meets them first.
		Files.writeString(cfg, text.replace("FOUND_SERVERS=", "FOUND_SERVERS=garbage!\nFOUND_SERVERS=" + broken + "\nFOUND_SERVERS="));
		out = start(15, cfg);
		// A profile without a new search shows the good saved entry was used; the file must have
		// lost both bad entries.
		assertTrue(out.contains("profile:") && !out.contains("search:"), out);
		assertFalse(Files.readString(cfg).contains(broken) || Files.readString(cfg).contains("garbage!"));

		// a saved server that is gone: the attempt after it searches afresh, for post as one of the HTTP family
		String body = new String(s.toSaveable()).replaceAll("crc32=.*\n", "").replaceAll("address=.*\n", "address=127.0.0.5\n");
		CRC32 crc = new CRC32();
		crc.update(body.getBytes());
		String gone = Base64.byteArrayToBase64((body + "crc32=" + Long.toHexString(crc.getValue()) + "\n").getBytes());
		// The post door without an upstream proxy, with three search kinds switched off and the
		// unreachable entry as the only saved server.
		Files.writeString(cfg, config("PROTOCOL=post\nTUNNELPORT=" + postPort + "\nPROXYHOST=\n" + TWEAKS.trim() + ", -cryptsearch, -bingsearch, -ixquicksearch\nLOCALPORT=" + TunnelTest.freePort() + "\nFOUND_SERVERS=" + gone + "\n#END\n"));
		// The run is longer than the others, since it must first fail on the saved server and then
		// search.
		out = start(40, cfg);
		int tried = out.indexOf("could not connect to 127.0.0.5");
		// The failed connect must be logged before the search starts, and a login must follow.
		assertTrue(tried >= 0 && tried < out.indexOf("search:") && out.contains("profile:"), out);
	}

	@Test
	void cgiFindsItsRelayInTheTxtRecord()
		throws Exception
	{
		int dnsPort = TunnelTest.freePort();
		// dnsmasq answers on the free port with a TXT record listing two relay paths; its output
		// goes to dns.log.
		Process dns = new ProcessBuilder("dnsmasq", "-k", "--no-resolv", "--port", "" + dnsPort, "--listen-address=127.0.0.1", "--bind-interfaces",
			"--txt-record=cgi.service-b.example,127.0.0.3/cgi-bin/relay.cgi;127.0.0.1/cgi-bin/relay.cgi").redirectErrorStream(true).redirectOutput(dir.resolve("dns.log").toFile()).start();
		try
		{
			Path cfg = dir.resolve("cgi.cfg");
			Files.writeString(cfg, config("PROTOCOL=cgi\nTUNNELPORT=" + cgiPort + "\nPROXYHOST=\n" + TWEAKS.trim() + ", skip=relay, -cryptsearch, -bingsearch, -ixquicksearch, -asksearch\nLOCALPORT="
				+ TunnelTest.freePort() + "\nOPENVPNPORT=" + TunnelTest.freePort() + "\n#END\n"));
			String out = start(15, cfg, "-Ddns.server=127.0.0.1:" + dnsPort);
			assertTrue(out.contains("cgi: connected to 127.0.0.1/cgi-bin/relay.cgi") && out.contains("profile:") && !out.contains("could not connect"), out);
			routesLeaveOut(out, 0x7f000001L);
		}
		finally
		{
			// In finally, so dnsmasq is killed even when an assertion fails.
			dns.destroy();
		}
	}

	static EMS ems(String lines)
		throws Exception
	{
		Config c = new Config();
		Config.readConfig(new ByteArrayInputStream(config(lines).getBytes()), c);
		// The client is built from the config but neither init nor start is called.
		return new EMS(c, EmsOptions.create());
	}

	/** the hints come after the worker's idle rounds; the first probe ends before the second starts */
	@Test
	void aLateFeederIsProbedAndTheSearchStopsAtTwoUsableServers()
		throws Exception
	{
		EMS ems = ems("TWEAKS=-dnssearch, -cryptsearch, -bingsearch, -ixquicksearch\n");
		// feedHints adds three addresses only after 6 s; an interrupt cuts the pause short, and
		// the addresses are still added.
		SearchServersParallel ssp = new SearchServersParallel(ems, ems.newConfig, new EMS.LogSearchStatus(), new String[] {"udp"}, false)
		{
			@Override
			public void feedHints()
			{
				try
				{
					Thread.sleep(6000);
				}
				catch (InterruptedException e)
				{
				}
				addAddress("127.0.0.1");
				addAddress("127.0.0.2");
				addAddress("127.0.0.3");
			}
		};
		// The search stops at two servers: the first result's address must hold exactly the first
		// two addresses and not the third.
		ssp.setStopAfterFound(2);
		Server[] found = ssp.getResults();
		assertEquals(Set.of("127.0.0.1", "127.0.0.2"), Set.of(found[0].getString("address").split(";")));
	}

	@Test
	void aResultLineGivesItsAddressAndBadBase64IsDropped()
		throws Exception
	{
		// The pattern is the one SearchFeeds writes for the direct servers.
		IxquickSearchParallel isp = new IxquickSearchParallel(ems(""), null, 1, null, null, "Eat My Shorts!!");
		byte[] data = "127.0.0.9".getBytes();
		// Encrypts as SearchFeeds does: RC4 keyed with the line's key "k1" followed by the fixed
		// suffix, then Base64 with '+' turned into '.'.
		new RC4("k1Ay caramba!!").doCrypto(data);
		// do_line gives 1 for a line that yields an address and 0 for one whose data is not
		// Base64; only the first reaches getResults.
		assertEquals(1, isp.do_line("<p>Eat My Shorts!! k1 " + Base64.byteArrayToBase64(data).replace('+', '.') + "</p>"));
		assertEquals(0, isp.do_line("<p>Eat My Shorts!! k2 *not*base64*</p>"));
		assertArrayEquals(new String[] {"127.0.0.9"}, isp.getResults());
	}
}
