/*
 * Checks UDP carried by a client through a stubs.TunnelServer. Two echo sockets answer as targets:
 * one is the server's OpenVPN end and the other sits behind the server's map of 8.8.8.8. The
 * socket me plays the local application. start() builds one logged-in client that every test
 * shares, with two forwards to the echo, a forward to a DNS port with REDIRECT_DNS, and an OpenVPN
 * port. ask sends a datagram and waits for the reply, whose leading tag tells which socket
 * answered.
 */
package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * UDP forwards and the OpenVPN port through the stand-in, which has 8.8.8.8 mapped to the echo.
 */
class UdpTest
{
	static DatagramSocket echo, vpn, me;
	static int tunnelPort, fwd, again, dns, ovp;
	static EMS ems;

	/** a socket on a thread of its own that answers tag + what it got */
	static DatagramSocket echo(final String tag)
		throws IOException
	{
		// Bound to loopback on a free port.
		final DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				while (true)
				{
					try
					{
						// receive shrinks the packet length to the datagram it got, so the length
						// is reset before each receive.
						p.setLength(2048);
						d.receive(p);
						byte[] r = (tag + text(p)).getBytes("ISO-8859-1");
						d.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
					}
					catch (IOException e)
					{
						// Closing the socket makes receive throw, which ends the thread.
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return d;
	}

	static String text(DatagramPacket p)
		throws IOException
	{
		// ISO-8859-1 keeps each byte as one char, so binary headers survive the round trip.
		return new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
	}

	/** what comes back to a datagram of text sent to the local port, always from one source port as an OpenVPN client sends */
	static String ask(int port, String text)
		throws IOException
	{
		byte[] b = text.getBytes("ISO-8859-1");
		me.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		// The 5 s timeout of me turns a missing reply into a SocketTimeoutException.
		me.receive(p);
		return text(p);
	}

	@BeforeAll
	static void start()
		throws Exception
	{
		me = new DatagramSocket();
		me.setSoTimeout(5000);
		echo = echo("echo ");
		vpn = echo("vpn ");
		tunnelPort = TunnelTest.standIn("--openvpn", "127.0.0.1:" + vpn.getLocalPort(), "--map", "8.8.8.8=127.0.0.1:" + echo.getLocalPort());
		fwd = TunnelTest.freePort();
		again = TunnelTest.freePort();
		dns = TunnelTest.freePort();
		ovp = TunnelTest.freePort();
		// Two forwards reach the same echo, so that the stop-and-start test has one of its own;
		// the DNS forward goes to port 53 on 127.0.0.9.
		ems = TunnelTest.loggedIn(TunnelTest.client(EmsOptions.create(), "TUNNELPORT=" + tunnelPort + "\nUDPFORWARDS=" + fwd + " 127.0.0.1 " + echo.getLocalPort() + "\nUDPFORWARDS=" + again + " 127.0.0.1 " + echo.getLocalPort() + "\nUDPFORWARDS=" + dns + " 127.0.0.9 53\nREDIRECT_DNS=true\nOPENVPNPORT=" + ovp + "\n"));
	}

	@AfterAll
	static void stop()
	{
		ems.stop();
	}

	@Test
	void forwardsReachTheEchoAndDnsGoesToTheMappedResolver()
		throws Exception
	{
		assertEquals("echo hi", ask(fwd, "hi"));
		// The DNS forward must be answered by the echo that the server maps for 8.8.8.8.
		assertEquals("echo q", ask(dns, "q"));
	}

	@Test
	void socks5DatagramGetsItsAnswerWithHeaderAndTimesOut()
		throws Exception
	{
		UDPForwarder u = new UDPForwarder(ems.getConnection(), "127.0.0.1", 0);
		assertEquals("127.0.0.1", u.getServerAddress());
		assertTrue(u.getServerPort() > 0);
		int p = echo.getLocalPort();
		// A SOCKS5 UDP header: two zero reserved bytes, fragment 0, type 1 for IPv4, four address
		// bytes, then the port high byte first, e.g. port 40000 gives 0x9c, 0x40.
		String h = new String(new byte[] { 0, 0, 0, 1, 127, 0, 0, 1, (byte) (p >> 8), (byte) p }, "ISO-8859-1");
		u.useTimeout(1000);
		// The reply carries the same header in front of the echo's text.
		assertEquals(h + "echo s5", ask(u.getLocalPort(), h + "s5"));
		// 2500 ms is more than twice the 1000 ms timeout; by then the forwarder must have set
		// stop.
		Thread.sleep(2500);
		assertTrue(u.stop);
	}

	@Test
	void anRtpForwarderFreesItsRtcpPortWhenStopped()
		throws Exception
	{
		UDPForwarder u = new UDPForwarder(ems.getConnection(), "127.0.0.1", 0, "127.0.0.1", 1, 'E');
		u.stop();
		// Binding the local port plus one right after stop shows that the forwarder released it; a
		// port still held would throw BindException.
		new DatagramSocket(u.getLocalPort() + 1).close();
	}

	@Test
	void openVpnDatagramReachesTheServerAndComesBack()
		throws Exception
	{
		assertEquals("vpn x", ask(ovp, "x"));
	}

	@Test
	void afterStopAndStartTheForwardAndTheOpenVpnPortAnswerAgain()
		throws Exception
	{
		assertEquals("echo a", ask(again, "a"));
		assertEquals("vpn a", ask(ovp, "a"));
		// Restarts the client shared by the class; after the new login, the forward and the
		// OpenVPN port must answer again.
		ems.stop();
		ems.start();
		TunnelTest.loggedIn(ems);
		assertEquals("echo b", ask(again, "b"));
		assertEquals("vpn c", ask(ovp, "c"));
	}
}
