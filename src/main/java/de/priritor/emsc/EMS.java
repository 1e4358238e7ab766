package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.LogFacilityStdOut;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Dump;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The client: it holds the config, opens the connection to the tunnel server and the local
 * ports that use it, and tells the frontend what happens.
 */
public class EMS
	implements TimeOutable
{
	static final String VERSION = "1.0";
	/** the pause before a failed connection is tried again */
	static final int RECONNECT_PAUSE = 10 * 1000;
	public static final int DEFAULT_LOCALPORT = 8080;
	/** how often the OpenVPN associations are swept */
	static final int PERIODIC = 5 * 1000;
	static final int MAX_ROUTES = 64;

	public static boolean nogui;

	public Config newConfig;
	public Dump dump;
	public Policer policer = new Policer();
	final EmsOptions options;
	volatile EMS_Frontend frontend = new LogFrontend();
	volatile EMSC_ServerConnection conn;
	VoucherMgr voucherMgr;
	final List<ClientPort> ports = new ArrayList<ClientPort>();
	final List<UDPForwarder> udpForwarders = new ArrayList<UDPForwarder>();
	volatile OpenVPNPort openvpn;
	private TimeOuter periodic;
	volatile boolean stopped;
	/** the saved server list may serve the first connection attempt of a start only */
	boolean useSavedServers;
	private TimeOuter reconnect;

	public EMS(Config config, EmsOptions options)
	{
		this.newConfig = config;
		this.options = options;
	}

	public static String getClientVersion()
	{
		return VERSION;
	}

	/**
	 * Applies the options: the log level, the log on standard output when headless, the dump.
	 */
	public void init()
	{
		if (options.getLog() != null)
			Log.getLog().setLevel(options.getLog());
		if (nogui)
			Log.getLog().add(new LogFacilityStdOut());
		if (options.getDump() != null)
		{
			try
			{
				dump = new Dump(options.getDump(), options.isShortDump());
				dump.dumpSingleLine("EMS", "client " + VERSION + " started");
			}
			catch (IOException e)
			{
				Log.getLog().error("could not write the dump to " + options.getDump() + ": " + e);
			}
		}
	}

	public void setFrontEnd(EMS_Frontend f)
	{
		frontend = f;
	}

	public void setVoucherMgr(VoucherMgr v)
	{
		voucherMgr = v;
	}

	/**
	 * Connects to the tunnel server and opens the local proxy port and the port forwards.
	 */
	public synchronized void start()
	{
		stopped = false;
		useSavedServers = true;
		Log.getLog().info("connecting with " + newConfig.get(Config.PROTOCOL));
		conn = new EMSC_ServerConnection(this);
		connect();
		if (ports.isEmpty())
			openPorts();
	}

	void connect()
	{
		String host = newConfig.get(Config.TUNNELHOST);
		if (host == null || host.trim().isEmpty())
			TimeOuterFirer.fire(new Runnable()
			{
				@Override
				public void run()
				{
					searchAndConnect();
				}
			});
		else
			conn.startConnection();
	}

	/**
	 * Searches servers (the saved list first on the first attempt), takes the usable ones as tunnel
	 * hosts, writes the routes around them and connects.
	 */
	void searchAndConnect()
	{
		boolean saved = useSavedServers;
		useSavedServers = false;
		SearchServersParallel ssp = new SearchServersParallel(this, newConfig, new LogSearchStatus(), new String[] { searchName(newConfig.get(Config.PROTOCOL)) }, saved);
		List<String> hosts = new ArrayList<String>();
		Server[] found = ssp.getResults();
		for (int i = 0; found != null && i < found.length; i++)
			if (found[i].getBoolean("usable"))
				hosts.add(found[i].getString("address"));
		if (hosts.isEmpty() || stopped)
		{
			Log.getLog().error("no usable server found");
			return;
		}
		if (newConfig.get(Config.OPENVPNPORT, 0) > 0)
			writeRoutes(String.join(";", hosts));
		// the found hosts serve this connection; the config keeps them in FOUND_SERVERS only
		newConfig.set(Config.TUNNELHOST, String.join(";", hosts));
		conn.startConnection();
		newConfig.set(Config.TUNNELHOST, "");
	}

	/**
	 * The name under which the search knows protocol: cgi finds its relays, post and get are of
	 * the HTTP family.
	 */
	static String searchName(String protocol)
	{
		if ("cgi".equals(protocol))
			return "CGI RELAYS";
		return "post".equals(protocol) || "get".equals(protocol) ? "HTTP" : protocol;
	}

	void openPorts()
	{
		int lp = newConfig.get(Config.LOCALPORT, DEFAULT_LOCALPORT);
		try
		{
			ports.add(new ProxyPort(conn, lp));
			Log.getLog().info("local proxy port " + lp);
			for (PortForward pf : newConfig.get(Config.PORTFORWARDS))
				ports.add(new ClientPort(conn, pf.localport, pf.remotehost, pf.remoteport));
			for (PortForward pf : newConfig.get(Config.UDPFORWARDS))
				udpForwarders.add(new UDPForwarder(conn, "0.0.0.0", 0, pf.remotehost, pf.remoteport, new DatagramSocket(pf.localport)));
			int ovp = newConfig.get(Config.OPENVPNPORT, 0);
			OpenVPNPort o = new OpenVPNPort(this, conn, ovp);
			if (ovp > 0 && o.start())
			{
				openvpn = o;
				writeRoutes(newConfig.get(Config.TUNNELHOST));
				periodic = TimeOuterFactory.create(this, "EMS periodic");
				periodic.periodic(PERIODIC);
			}
		}
		catch (IOException e)
		{
			Log.getLog().error("could not open a local port: " + e);
		}
	}

	/**
	 * Logs the routes that send all of IPv4 but the tunnel servers (hosts, ";"-separated) into the
	 * OpenVPN tunnel; nothing while no host is known.
	 */
	void writeRoutes(String hosts)
	{
		ArrayList<Exclude> ex = new ArrayList<Exclude>();
		for (String h : Misc.StringSplit(hosts == null ? "" : hosts, ';'))
		{
			if (h.trim().isEmpty())
				continue;
			try
			{
				ex.add(new Exclude(InetAddress.getByName(EMSC_SC_tcp.hostPart(h.trim())).getHostAddress()));
			}
			catch (IOException | IllegalArgumentException e)
			{
				Log.getLog().warn("no route exclusion for " + h + ": " + e);
			}
		}
		if (ex.isEmpty())
			return;
		Exclude.sort_excludes(ex);
		ArrayList<long[]> routes = Exclude.print_routes(ex);
		while (routes.size() > MAX_ROUTES && Exclude.reduce_route_complexity(ex))
			routes = Exclude.print_routes(ex);
		for (long[] r : routes)
			Log.getLog().notice("route add -net " + Misc.intToIP((int) r[0]) + " netmask " + Misc.intToIP((int) r[1]));
	}

	/**
	 * Stops the connection and closes the local ports, the UDP forwards and the OpenVPN port.
	 */
	public synchronized void stop()
	{
		stopped = true;
		for (ClientPort p : ports)
			p.close();
		ports.clear();
		for (UDPForwarder u : udpForwarders)
			u.close();
		udpForwarders.clear();
		if (openvpn != null)
			openvpn.stop();
		openvpn = null;
		// the associations of the old port go with it
		OpenVPNAssociation.expire_all(Long.MAX_VALUE);
		if (periodic != null)
			periodic.cancel();
		if (reconnect != null)
			reconnect.cancel();
		if (conn != null)
			conn.stop();
		frontend.connectionStateChanged();
	}

	public EMSC_ServerConnection getConnection()
	{
		return conn;
	}

	/**
	 * The connection broke: tell the frontend and connect again after a pause.
	 */
	public void connectionFailed()
	{
		frontend.connectionFailed();
		if (stopped)
			return;
		Log.getLog().notice("connection failed, reconnecting in " + RECONNECT_PAUSE / 1000 + " s");
		synchronized (this)
		{
			if (reconnect == null)
				reconnect = TimeOuterFactory.create(this, "EMS reconnect");
			reconnect.reschedule(RECONNECT_PAUSE);
		}
	}

	/** The reconnect pause is over, or the OpenVPN associations are due for a sweep. */
	@Override
	public void timeout(TimeOuter to)
	{
		if (to == reconnect)
			reconnect();
		else
			OpenVPNPort.periodic(System.currentTimeMillis());
	}

	synchronized void reconnect()
	{
		if (stopped || conn == null)
			return;
		conn.stop();
		connect();
	}

	/**
	 * True for a loopback address or one of this machine's own.
	 */
	public static boolean isLocalIPAddress(String ip)
	{
		try
		{
			InetAddress a = InetAddress.getByName(ip);
			return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * True when this machine has a global IPv6 address to reach servers with.
	 */
	public boolean enable_ipv6()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && !a.isSiteLocalAddress())
						return true;
		}
		catch (IOException e)
		{
		}
		return false;
	}

	/**
	 * Hands a voucher reply to the voucher manager, or to the log.
	 */
	void voucherReply(String reply)
	{
		if (voucherMgr != null)
			voucherMgr.receive_reply(reply);
		else
			Log.getLog().notice("voucher: " + reply);
	}

	/**
	 * Reports the progress of a search to the log.
	 */
	static class LogSearchStatus
		implements SearchStatus
	{
		public void SearchStatus_done_major(int percent)
		{
			Log.getLog().info("search: " + percent + "% done");
		}

		public void SearchStatus_text_major(String text)
		{
			Log.getLog().info("search: " + text);
		}

		public void SearchStatus_text_minor(String text)
		{
			Log.getLog().info("search: " + text);
		}

		public void SearchStatus_text_detail(String text)
		{
			Log.getLog().debug("search: " + text);
		}
	}

	/**
	 * The frontend of a headless run: what the server tells goes to the log.
	 */
	static class LogFrontend
		implements EMS_Frontend
	{
		public void userMessage(String s)
		{
			Log.getLog().notice(s);
		}

		public void receivedUserMessage(String s)
		{
			Log.getLog().notice("message from the server: " + s);
		}

		public void receivedErrorMessage(String s)
		{
			Log.getLog().error("error from the server: " + s);
		}

		public void receivedStop(String reason_i18n)
		{
			Log.getLog().error("the server stopped the connection: " + reason_i18n);
		}

		public void receivedProfile(Profile p)
		{
			Log.getLog().info("profile: " + p);
		}

		public void connectionFailed()
		{
			Log.getLog().warn("connection failed");
		}

		public void connectionStateChanged()
		{
		}

		public void reduceUplinkBandwidth(int kbit_per_second)
		{
			Log.getLog().notice("uplink reduced to " + kbit_per_second + " kbit/s");
		}

		public void serverInfoMayHaveChanged()
		{
		}

		public void latestClientVersion(String v)
		{
			Log.getLog().notice("latest client version: " + v);
		}
	}
}
