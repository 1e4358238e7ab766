// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;
import de.priritor.ems.UserInterface;
import de.priritor.emsc.EMSC_SC_tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One client session, whatever carries its frames: login, control messages, streams and accepted
 * ports. A protocol subclass decodes the frames, hands them to receiveFrame and sends with transmit.
 */
public abstract class ServerSession
	implements Connection
{
	static final int CONNECT_TIMEOUT = 10 * 1000;
	/** how long each HELLO waits, in ms, as on a slow server; 0 = none */
	public static volatile int helloDelay;

	/** the session that listens on each accepted port; guarded by itself */
	static final Map<Integer, ServerSession> owners = new HashMap<Integer, ServerSession>();

	final TunnelServer server;
	final String id;
	volatile boolean authenticated;
	volatile long lastSeen = System.currentTimeMillis();
	final Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
	/** the ids of the streams that were here; the frames of others wait for their OPEN */
	final Set<Integer> gone = ConcurrentHashMap.newKeySet();
	/** frames of streams whose connect is still going on; guarded by itself */
	final Map<Integer, List<Frame>> pending = new HashMap<Integer, List<Frame>>();
	final Map<Integer, ServerSocket> listeners = new ConcurrentHashMap<Integer, ServerSocket>();
	final AtomicInteger lastStreamId = new AtomicInteger();
	volatile boolean ended;

	ServerSession(TunnelServer server, String id)
	{
		this.server = server;
		this.id = id;
	}

	/** sends one frame to the client */
	protected abstract void transmit(Frame f);

	void log(String line)
	{
		TunnelServer.log("[" + TunnelServer.printable(id) + "] " + line);
	}

	/**
	 * Takes a frame from the client; checked tells that it carried the check of the credentials.
	 */
	void receiveFrame(Frame f, boolean checked)
	{
		lastSeen = System.currentTimeMillis();
		int type = f.getType();
		if (type != Frame.KEEPALIVE && type != Frame.CONTROL && !(authenticated && checked))
		{
			log("frame ignored, not logged in: " + f.dump());
			return;
		}
		switch (type)
		{
		case Frame.KEEPALIVE:
			onKeepalive(f);
			break;
		case Frame.OPEN:
		case Frame.DATA:
		case Frame.ACK:
		case Frame.CLOSE:
			onStreamFrame(f);
			break;
		case Frame.CONTROL:
			String[] kt = f.controlParts();
			onControl(kt[0], kt[1], checked);
			break;
		case Frame.ACCEPT:
			onAccept(f);
			break;
		case Frame.UDP:
		case Frame.OPENVPN:
			server.relay.frame(this, f);
			break;
		default:
			log("no handler for frame " + f.dump());
		}
	}

	/** greets the client, which then logs in */
	void hello()
	{
		sleep(helloDelay);
		sendControl("HELLO", "stand-in");
	}

	void onKeepalive(Frame f)
	{
		sendFrame(Frame.getInstance(Frame.KEEPALIVE));
	}

	void sendControl(String keyword, String text)
	{
		sendFrame(Frame.control(keyword, text));
	}

	void onControl(String keyword, String text, boolean checked)
	{
		switch (keyword)
		{
		case "LOGIN":
			if (!checked)
			{
				refuse("LOGIN of " + text + " without the credentials' check");
				break;
			}
			if (!authenticated)
				log("login of " + text + " accepted");
			authenticated = true;
			sendControl("PROFILE", "user=" + server.user + "\nrate=" + server.rateKbit + "\n");
			break;
		case "PING":
			sendControl("PONG", text);
			break;
		case "VOUCHER":
			log("voucher " + text + " refused");
			sendControl("VOUCHER", "voucher refused: this stand-in does no billing");
			break;
		case "LANG":
		case "VERSION":
		case "METHOD":
		case "BWUP":
		case "VOUCHERDIALOG":
			log(keyword + " " + text.trim().replace('\n', ' '));
			break;
		default:
			log("unknown control message " + keyword + " " + text.replace('\n', ' '));
		}
	}

	/**
	 * Tells the client that its credentials are wrong.
	 */
	void refuse(String why)
	{
		log("refused: " + why);
		sendControl("STOP", "wrong username or password");
	}

	// ------------------------------ streams

	void onOpen(Frame f)
	{
		final int sid = f.getStreamId();
		final String target = new String(f.getDataBuffer(), 0, f.getDataLength(), StandardCharsets.ISO_8859_1);
		int colon = target.lastIndexOf(':');
		String host = colon < 0 ? target : target.substring(0, colon);
		int port = colon < 0 ? -1 : parsePort(target.substring(colon + 1));
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		InetSocketAddress to;
		if (host.isEmpty() && port == 3128)
			to = server.proxy;
		else if (port > 0 && TunnelServer.isLoopback(host))
			to = new InetSocketAddress(host, port);
		else
			to = null; // this stand-in reaches loopback addresses only
		if (to == null)
		{
			log("stream " + sid + ": open " + target + " refused");
			sendFrame(Frame.getInstance(Frame.CLOSE, sid, 0, null, 0));
			return;
		}
		synchronized (pending)
		{
			pending.put(sid, new ArrayList<Frame>());
		}
		TunnelServer.daemon(new Runnable()
		{
			@Override
			public void run()
			{
				connect(sid, target, to);
			}
		}, "connect " + sid);
	}

	static int parsePort(String s)
	{
		int p = parseInt(s, -1);
		return p > 0 && p < 65536 ? p : -1;
	}

	static int parseInt(String s, int dflt)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	/**
	 * Connects the stream sid to addr, then hands it the frames that came meanwhile.
	 */
	void connect(int sid, String target, InetSocketAddress addr)
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(addr, CONNECT_TIMEOUT);
			socket.setTcpNoDelay(true);
		}
		catch (IOException e)
		{
			log("stream " + sid + ": open " + target + " failed: " + e.getMessage());
			synchronized (pending)
			{
				pending.remove(sid);
			}
			EMSC_SC_tcp.close(socket);
			sendFrame(Frame.getInstance(Frame.CLOSE, sid, 0, null, 0));
			return;
		}
		log("stream " + sid + ": opened " + target + (target.startsWith(":") ? " via " + addr : ""));
		synchronized (pending)
		{
			List<Frame> early = pending.remove(sid);
			Stream s = Streams.joinStream(socket, sid, this);
			s.start();
			if (early != null)
				for (Frame f : early)
					s.receiveFrame(f);
			if (ended)
				s.close(false);
		}
	}

	void onStreamFrame(Frame f)
	{
		int sid = f.getStreamId();
		synchronized (pending)
		{
			List<Frame> early = pending.get(sid);
			if (early != null)
			{
				if (f.getType() != Frame.OPEN)
					early.add(f);
				return;
			}
		}
		Stream s = streams.get(sid);
		if (s != null)
			s.receiveFrame(f);
		else if (f.getType() == Frame.OPEN)
			onOpen(f);
		else if (gone.contains(sid))
			Stream.gone(this, f);
	}

	/**
	 * Listens on the loopback port in the argument; a port that an older session holds is taken
	 * over, since a client that restarts comes back under a new session.
	 */
	void onAccept(Frame f)
	{
		final int port = f.getArg();
		synchronized (owners)
		{
			ServerSession old = owners.put(port, this);
			if (old == this)
				return;
			if (old != null)
			{
				old.log("port " + port + " handed over to session " + TunnelServer.printable(id));
				old.stopListening(port);
				owners.put(port, this);
			}
		}
		TunnelServer.daemon(new Runnable()
		{
			@Override
			public void run()
			{
				acceptLoop(port);
			}
		}, "accept " + port);
	}

	void stopListening(int port)
	{
		synchronized (owners)
		{
			owners.remove(port, this);
			EMSC_SC_tcp.close(listeners.remove(port));
		}
	}

	/**
	 * Binds the port (a socket that was just closed may hold it a moment longer) and carries each
	 * connection as a stream that the client is told of with OPEN.
	 */
	void acceptLoop(int port)
	{
		ServerSocket ss = null;
		for (int i = 0; ss == null; i++)
		{
			try
			{
				ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}
			catch (IOException e)
			{
				if (i >= 20)
				{
					log("accept on port " + port + " refused: " + e.getMessage());
					synchronized (owners)
					{
						owners.remove(port, this);
					}
					return;
				}
				sleep(100);
			}
		}
		synchronized (owners)
		{
			if (owners.get(port) != this || ended)
			{
				EMSC_SC_tcp.close(ss);
				return;
			}
			listeners.put(port, ss);
		}
		log("accepting on 127.0.0.1:" + port);
		while (!ss.isClosed())
		{
			try
			{
				Socket socket = ss.accept();
				Stream s = Streams.createStream(socket, "", port, this);
				log("stream " + s.getId() + ": accepted " + socket.getRemoteSocketAddress() + " on port " + port);
				s.start();
			}
			catch (IOException e)
			{
				if (!ss.isClosed())
					log("accept on port " + port + ": " + e.getMessage());
			}
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Drops the session: its streams, ports and relay sockets.
	 */
	void end(String why)
	{
		synchronized (this)
		{
			if (ended)
				return;
			ended = true;
		}
		log("session dropped: " + why);
		synchronized (owners)
		{
			for (int port : listeners.keySet())
				stopListening(port);
		}
		for (Stream s : streams.values())
			s.close(false);
		server.relay.sessionEnded(this);
	}

	// ------------------------------ Connection

	@Override
	public Object getConfig()
	{
		return null;
	}

	@Override
	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)
	{
		transmit(f);
		return true;
	}

	@Override
	public void sendFrame(Frame f, int hogIndex)
	{
		transmit(f);
	}

	@Override
	public void sendFrame(Frame f)
	{
		transmit(f);
	}

	@Override
	public boolean isLocalIPAddress(String ip)
	{
		return false;
	}

	/** the server's stream ids are odd, the client's even */
	@Override
	public int assignStreamId()
	{
		return 0x7fffffff & (lastStreamId.incrementAndGet() << 1 | 1);
	}

	@Override
	public boolean registerStream(Stream stream)
	{
		streams.put(stream.getId(), stream);
		return true;
	}

	@Override
	public void unregisterStream(Stream stream)
	{
		streams.remove(stream.getId(), stream);
		gone.add(stream.getId());
	}

	@Override
	public boolean raise_priority()
	{
		return false;
	}

	@Override
	public UserInterface getUserInterface()
	{
		return null;
	}

	@Override
	public void speedTestStats(boolean remote, long runtime, int packetsReceived, long averageDelay, double variance)
	{
	}

	@Override
	public void underlyingNetworkHasChanged()
	{
	}

	@Override
	public int getQueueLevel()
	{
		return 0;
	}

	/** datagrams may be lost (UdpSession); a TCP link keeps its order */
	@Override
	public boolean fast_retransmit()
	{
		return false;
	}
}
