package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.LogFacilityStdOut;
import de.priritor.Misc;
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
{
	static final String VERSION = "1.0";
	/** the pause before a failed connection is tried again */
	static final int RECONNECT_PAUSE = 10 * 1000;
	static final int DEFAULT_LOCALPORT = 8080;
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
	volatile boolean stopped;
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
			TimeOuterFirer.fire(this::searchAndConnect);
		else
			conn.startConnection();
	}

	/**
	 * Searches servers (the saved list first), takes the usable ones as tunnel hosts and connects.
	 */
	void searchAndConnect()
	{
		SearchServersParallel ssp = new SearchServersParallel(this, newConfig, new LogSearchStatus(), new String[] { newConfig.get(Config.PROTOCOL) }, true);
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
		// the found hosts serve this connection; the config keeps them in FOUND_SERVERS only
		newConfig.set(Config.TUNNELHOST, String.join(";", hosts));
		conn.startConnection();
		newConfig.set(Config.TUNNELHOST, "");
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
				new UDPForwarder(conn, "0.0.0.0", 0, pf.remotehost, pf.remoteport, new DatagramSocket(pf.localport)).useTimeout();
			int ovp = newConfig.get(Config.OPENVPNPORT, 0);
			if (ovp > 0 && new OpenVPNPort(this, conn, ovp).start())
			{
				writeRoutes();
				TimeOuterFactory.create(to -> OpenVPNPort.periodic(System.currentTimeMillis()), "EMS periodic").periodic(PERIODIC);
			}
		}
		catch (IOException e)
		{
			Log.getLog().error("could not open a local port: " + e);
		}
	}

	/**
	 * Logs the routes that send all of IPv4 but the tunnel servers into the OpenVPN tunnel.
	 */
	void writeRoutes()
	{
		ArrayList<Exclude> ex = new ArrayList<Exclude>();
		for (String h : Misc.StringSplit(newConfig.get(Config.TUNNELHOST), ';'))
		{
			try
			{
				ex.add(new Exclude(InetAddress.getByName(h.trim()).getHostAddress()));
			}
			catch (IOException | IllegalArgumentException e)
			{
				Log.getLog().warn("no route exclusion for " + h + ": " + e);
			}
		}
		Exclude.sort_excludes(ex);
		ArrayList<long[]> routes;
		while ((routes = Exclude.print_routes(ex)).size() > MAX_ROUTES && Exclude.reduce_route_complexity(ex))
			;
		for (long[] r : routes)
			Log.getLog().notice("route add -net " + Misc.intToIP((int) r[0]) + " netmask " + Misc.intToIP((int) r[1]));
	}

	/**
	 * Stops the connection and closes the local ports.
	 */
	public synchronized void stop()
	{
		stopped = true;
		if (conn != null)
			conn.stop();
		for (ClientPort p : ports)
			p.close();
		ports.clear();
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
				reconnect = TimeOuterFactory.create(to -> reconnect(), "EMS reconnect");
			reconnect.reschedule(RECONNECT_PAUSE);
		}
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
