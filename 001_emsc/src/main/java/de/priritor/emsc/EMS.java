package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.LogFacilityStdOut;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Dump;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;

import java.io.IOException;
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
		conn.startConnection();
		if (ports.isEmpty())
			openPorts();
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
		}
		catch (IOException e)
		{
			Log.getLog().error("could not open a local port: " + e);
		}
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
		conn.startConnection();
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
