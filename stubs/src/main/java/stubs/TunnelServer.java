// Stand-in for the tunnel service, which can't be had: a small server that lets the client be run
// and tested against something real on this machine.
package stubs;

import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Frame;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tunnel server over UDP: one datagram socket, the sessions by their id, the options.
 * Usage: java -cp emsc.jar stubs.TunnelServer --port 4000 --user USER --pass PASS --proxy 127.0.0.1:8888
 * [--rate KBIT/S]. The DATA sent to a session is paced (--rate) to keep the client's socket from
 * dropping datagrams; --drop N drops every Nth datagram of a stream (OPEN, DATA, ACK, CLOSE), sent
 * or received, as a lossy network would. --tcp 5000 also opens the listeners of the TCP protocols
 * (TcpFrontDoor) on 5000 and the seven ports after it; https keeps its certificate in --keystore.
 */
public class TunnelServer
{
	/** a session that sent nothing for this long is dropped */
	static final long IDLE_MS = 180 * 1000;
	/** the default downlink of a session in kbit/s: faster bursts overflow the client's socket */
	static final int DEFAULT_RATE = 10000;

	int port = 4000;
	String user;
	String pass;
	/** where streams to the empty host with port 3128 go; null = refuse them */
	InetSocketAddress proxy;
	/** the downlink of each session, kbit/s */
	int rateKbit = DEFAULT_RATE;
	final UdpRelay relay = new UdpRelay();
	/** every Nth datagram of a stream sent or received is dropped (--drop N); 0 = none */
	int dropEvery;
	final AtomicInteger dropCount = new AtomicInteger();
	DatagramSocket socket;
	final Map<String, UdpSession> sessions = new ConcurrentHashMap<String, UdpSession>();

	public static void main(String[] args)
		throws IOException
	{
		TunnelServer server = new TunnelServer();
		String tcp = null;
		File keystore = null;
		for (int i = 0; i < args.length; i += 2)
		{
			if (i + 1 >= args.length)
				usage("a value is missing after " + args[i]);
			String v = args[i + 1];
			switch (args[i])
			{
			case "--port":
				server.port = Integer.parseInt(v);
				break;
			case "--user":
				server.user = v;
				break;
			case "--pass":
				server.pass = v;
				break;
			case "--rate":
				server.rateKbit = Integer.parseInt(v);
				break;
			case "--drop":
				server.dropEvery = Integer.parseInt(v);
				break;
			case "--tcp":
				tcp = v;
				break;
			case "--keystore":
				keystore = new File(v);
				break;
			case "--map":
			case "--openvpn":
				server.relay.option(args[i], v);
				break;
			case "--proxy":
				int colon = v.lastIndexOf(':');
				server.proxy = new InetSocketAddress(v.substring(0, colon), Integer.parseInt(v.substring(colon + 1)));
				break;
			default:
				usage("unknown option " + args[i]);
			}
		}
		if (server.user == null || server.pass == null)
			usage("--user and --pass are needed");
		if (tcp != null)
			TcpFrontDoor.start(server, tcp, keystore);
		server.run();
	}

	static void usage(String problem)
	{
		System.err.println(problem);
		System.err.println("usage: stubs.TunnelServer --port 4000 --user USER --pass PASS [--proxy HOST:PORT] [--rate KBIT/S] [--drop N] [--tcp FIRSTPORT|proto=port,...] [--keystore FILE] [--map ADDR=HOST:PORT] [--openvpn HOST:PORT]");
		System.exit(2);
	}

	/**
	 * Prints a line to stdout with the time.
	 */
	static void log(String line)
	{
		String t = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
		synchronized (System.out)
		{
			System.out.println(t + " " + line);
			System.out.flush();
		}
	}

	void run()
		throws IOException
	{
		socket = new DatagramSocket(port);
		try
		{
			socket.setReceiveBufferSize(1024 * 1024);
			socket.setSendBufferSize(1024 * 1024);
		}
		catch (IOException e)
		{
			// the defaults will do
		}
		log("stand-in tunnel server: udp port " + port + ", user " + user + ", proxy " + (proxy == null ? "none" : proxy) + ", rate " + rateKbit + " kbit/s");
		sweep(sessions);
		byte[] b = new byte[65536];
		DatagramPacket dp = new DatagramPacket(b, b.length);
		while (true)
		{
			dp.setLength(b.length);
			socket.receive(dp);
			try
			{
				received(b, dp.getLength(), dp.getSocketAddress());
			}
			catch (RuntimeException e)
			{
				log("error handling a datagram from " + dp.getSocketAddress() + ": " + e);
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Decodes one datagram and hands its frame to its session; a new session is made by its first
	 * frame that decodes.
	 */
	void received(byte[] b, int length, SocketAddress from)
	{
		String sid = CoDec_UDP.sessionIdOf(b, length);
		if (sid == null)
		{
			log("short datagram (" + length + " bytes) from " + from + " ignored");
			return;
		}
		UdpSession s = sessions.get(sid);
		boolean fresh = s == null;
		if (fresh)
			s = new UdpSession(this, sid);
		Frame f = s.decode(b, length);
		if (f == null)
		{
			if (fresh)
				log("datagram of unknown session " + printable(sid) + " from " + from + " does not decode: ignored");
			else
				s.undecodable(from);
			return;
		}
		if (fresh)
		{
			sessions.put(sid, s);
			log("new session " + printable(sid) + " from " + from + (s.encryption ? (s.aes ? " (AES)" : " (encrypted)") : " (plain)"));
		}
		s.received(f, from, fresh);
	}

	void send(byte[] b, int length, SocketAddress to)
	{
		try
		{
			socket.send(new DatagramPacket(b, length, to));
		}
		catch (IOException e)
		{
			log("could not send to " + to + ": " + e);
		}
	}

	static void daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Drops the sessions of m that have been idle too long, twice a minute.
	 */
	static void sweep(final Map<String, ? extends ServerSession> m)
	{
		daemon(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					ServerSession.sleep(30 * 1000);
					long now = System.currentTimeMillis();
					for (ServerSession s : m.values())
						if (now - s.lastSeen > IDLE_MS && m.remove(s.id) != null)
							s.end("idle for " + (now - s.lastSeen) / 1000 + " s");
				}
			}
		}, "sweeper");
	}

	/**
	 * A session id for the log: odd bytes as '?'.
	 */
	static String printable(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(c >= 32 && c < 127 ? c : '?');
		return sb.toString();
	}

	/**
	 * True when host names this machine (loopback) without asking a name server.
	 */
	static boolean isLoopback(String host)
	{
		if (host.equalsIgnoreCase("localhost"))
			return true;
		if (!host.matches("[0-9.]+") && host.indexOf(':') < 0)
			return false;
		try
		{
			return InetAddress.getByName(host).isLoopbackAddress();
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
