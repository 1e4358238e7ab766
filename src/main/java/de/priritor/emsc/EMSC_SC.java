package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.Log;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.ems.FrameQueue;
import de.priritor.ems.Profile;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;

import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The part of a server connection that all protocols share: the session, the streams, the frames
 * received and the control messages, the counters. Each protocol carries the frames its own way.
 *
 * Control frames carry "KEYWORD\ntext". From the server: HELLO (a session began: the client logs
 * in), PROFILE, MSG, ERROR, STOP, VERSION (the latest client), REDUCE (uplink kbit/s), PONG,
 * SECRET (Base64), VOUCHER. From the client: LOGIN, LANG, VERSION, METHOD, BWUP, BWDOWN, PING,
 * VOUCHER, VOUCHERDIALOG.
 */
public abstract class EMSC_SC
	implements TimeOutable
{
	static final int DEFAULT_QUEUE_SIZE = 64;
	static final int MAX_HOG = 256 * 1024;
	static final int SESSION_ID_LENGTH = 8;
	/** a gap longer than this between two sends means the machine slept */
	static final int STANDBY_GAP = 120 * 1000;

	final EMS ems;
	final Connection c;
	final String test_server;
	volatile String session_id;
	volatile FrameQueue sendq = new FrameQueue(DEFAULT_QUEUE_SIZE, MAX_HOG);
	int MAX_BUFFERSIZE = 16384;
	int MIN_BUFFERSIZE = 1024;
	int buffersize = 16384;
	boolean connMethodReported;
	volatile String current_server;
	volatile String current_server_external_ip;
	volatile String current_server_country_code;
	volatile int rtt;
	volatile boolean stopping;
	volatile Profile profile;
	/** the text of the server's HELLO, null until it came */
	volatile String hello;
	volatile byte[] encryptionSecret;
	final Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
	/** the ids of the streams that were here; the frames of others wait for their OPEN */
	final Set<Integer> gone = ConcurrentHashMap.newKeySet();
	final Set<String> connectedVia = new LinkedHashSet<String>();
	final List<Runq_Runnable> backlog = new ArrayList<Runq_Runnable>();
	long sent, received, lastSent, lastReceived, lastRate;
	volatile int txRate, rxRate;
	long lastSendCall;

	protected EMSC_SC(EMS ems, Connection c, String test_server)
	{
		this.ems = ems;
		this.c = c;
		this.test_server = test_server;
		generateSessionId();
	}

	protected abstract void startConnection();

	/** frames that the protocol sends are queued here and taken by its sender */
	public abstract void triggerTX();

	/** ends the link without the streams */
	public abstract void stopLink();

	public abstract String getProtoName();

	public abstract String getServerConnectionLocalIP();

	/**
	 * True, saying why in the log, when the config lacks what a connection needs.
	 */
	boolean refuseToRun()
	{
		String host = test_server != null ? test_server : ems.newConfig.get(Config.TUNNELHOST);
		if (host == null || host.trim().isEmpty())
		{
			Log.getLog().error("no tunnel host is set: not connecting");
			return true;
		}
		if (ems.newConfig.get(Config.TUNNELPORT, 0) <= 0)
		{
			Log.getLog().error("no tunnel port is set: not connecting");
			return true;
		}
		return false;
	}

	/**
	 * A new session id of lower case letters; upper case characters are flags for the server. Its
	 * frames but KEEPALIVE and CONTROL wait for the LOGIN.
	 */
	void generateSessionId()
	{
		session_id = newSessionId();
		sendq.hold();
	}

	static String newSessionId()
	{
		SecureRandom r = new SecureRandom();
		char[] id = new char[SESSION_ID_LENGTH];
		for (int i = 0; i < id.length; i++)
			id[i] = (char) ('a' + r.nextInt(26));
		return new String(id);
	}

	/** True for the connection of a Server probe, which only waits for the HELLO. */
	boolean probing()
	{
		return c instanceof EMSC_ServerConnection && ((EMSC_ServerConnection) c).flag_test;
	}

	byte[] getEncryptionSecret()
	{
		return encryptionSecret;
	}

	/** from here on the frames carry the check of the credentials */
	protected void startUsingCredentials()
	{
	}

	void restartConnection()
	{
		signalConnectionStateChanged();
	}

	boolean hasRestartConnection()
	{
		return false;
	}

	public boolean avoidServerHopping()
	{
		return false;
	}

	public boolean fast_retransmit()
	{
		return false;
	}

	public boolean protocolUsesIVInsteadOfRekey()
	{
		return false;
	}

	public String getAdditionalConnectionInfo()
	{
		return "";
	}

	void addConnectedVia(String address)
	{
		synchronized (connectedVia)
		{
			connectedVia.add(address);
		}
		current_server = address;
	}

	String connectedVia()
	{
		synchronized (connectedVia)
		{
			return String.join(", ", connectedVia);
		}
	}

	void signalConnectionStateChanged()
	{
		ems.frontend.connectionStateChanged();
	}

	/**
	 * True (and the link is restarted) when the last send was so long ago that the machine must
	 * have slept.
	 */
	boolean detectStandby()
	{
		long now = System.currentTimeMillis();
		long last = lastSendCall;
		lastSendCall = now;
		if (last != 0 && now - last > STANDBY_GAP && isActive())
		{
			Log.getLog().notice("standby detected, restarting the connection");
			restartConnection();
			return true;
		}
		return false;
	}

	// ------------------------------ sending

	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)
	{
		boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
		if (queued)
			triggerTX();
		return queued;
	}

	public void sendFrame(Frame f, int hogIndex)
	{
		sendFrame(f, hogIndex, false);
	}

	public void sendFrame(Frame f)
	{
		sendFrame(f, f.getDataLength(), false);
	}

	void sendControl(String keyword, String text)
	{
		sendFrame(Frame.control(keyword, text));
	}

	void sendFrame_dump(Frame f)
	{
		if (ems.dump != null)
			ems.dump.dumpSingleLine("sf", f.dump());
	}

	void sentBytes(int n)
	{
		synchronized (this)
		{
			sent += n;
			rate();
		}
	}

	void receivedBytes(int n)
	{
		synchronized (this)
		{
			received += n;
			rate();
		}
	}

	private void rate()
	{
		long now = System.currentTimeMillis();
		if (now - lastRate >= 1000)
		{
			txRate = (int) ((sent - lastSent) * 1000 / Math.max(1, now - lastRate));
			rxRate = (int) ((received - lastReceived) * 1000 / Math.max(1, now - lastRate));
			lastSent = sent;
			lastReceived = received;
			lastRate = now;
		}
	}

	/** bytes per second sent during the last second or so */
	public int txBandwidth()
	{
		return txRate;
	}

	public int rxBandwidth()
	{
		return rxRate;
	}

	/**
	 * The pause after sending len bytes of f that keeps to the uplink limit.
	 */
	int calculateSleep(Frame f, int len)
	{
		return ems.policer.sleepFor(len);
	}

	public void sendBandwidthUplink(int bw)
	{
		ems.policer.setUplink(bw);
		sendControl("BWUP", "" + bw);
	}

	public void sendBandwidthDownlink(int bw)
	{
		sendControl("BWDOWN", "" + bw);
	}

	public int getDesirableQueueSize()
	{
		return DEFAULT_QUEUE_SIZE;
	}

	protected int txBufferSize()
	{
		return buffersize;
	}

	public int getMaxBufferSize()
	{
		return MAX_BUFFERSIZE;
	}

	public int getMinBufferSize()
	{
		return MIN_BUFFERSIZE;
	}

	public int getQueueLevel()
	{
		return sendq.size();
	}

	// ------------------------------ the greeting

	void sendLanguage()
	{
		String l = ems.newConfig.get(Config.LOCALE);
		sendControl("LANG", l != null ? l : Locale.getDefault().toString());
	}

	void sendVersion()
	{
		sendControl("VERSION", EMS.getClientVersion());
	}

	void reportConnectionMethod()
	{
		reportConnectionMethod(new StringBuilder());
	}

	void reportConnectionMethod(StringBuilder sb)
	{
		sendControl("METHOD", getProtoName() + "\n" + sb);
		connMethodReported = true;
	}

	void setKeepaliveInterval(int kai)
	{
	}

	void measure_rtt()
	{
		sendControl("PING", "" + System.nanoTime());
	}

	public void sendVoucherCode(String voucher_code)
	{
		sendControl("VOUCHER", voucher_code);
	}

	public void sendVoucherDialog(String data)
	{
		sendControl("VOUCHERDIALOG", data);
	}

	// ------------------------------ receiving

	/**
	 * Hands a frame from the server to its stream, forwarder, port or to the frontend.
	 */
	protected void receiveFrame(Frame f)
	{
		switch (f.getType())
		{
		case Frame.OPEN:
		case Frame.DATA:
		case Frame.ACK:
		case Frame.CLOSE:
			Stream s = streams.get(f.getStreamId());
			if (s != null)
				s.receiveFrame(f);
			else if (f.getType() == Frame.OPEN)
				accepted(f);
			else if (gone.contains(f.getStreamId()))
				Stream.gone(c, f);
			break;
		case Frame.UDP:
			UDPForwarder.receiveFromConnection(f);
			break;
		case Frame.OPENVPN:
			OpenVPNPort.receiveFrame(f);
			break;
		case Frame.CONTROL:
			String[] kt = f.controlParts();
			control(kt[0], kt[1]);
			break;
		default:
			break;
		}
	}

	void control(String keyword, String text)
	{
		EMS_Frontend fe = ems.frontend;
		switch (keyword)
		{
		case "HELLO":
			hello = text;
			if (probing())
				break;
			startUsingCredentials();
			// ahead of the frames queued before the session began, which need the login
			sendq.enqueueFirst(Frame.control("LOGIN", ems.newConfig.get(Config.USERNAME, "")));
			sendq.release();
			triggerTX();
			for (PortAccept pa : ems.newConfig.get(Config.PORTACCEPTS))
				sendFrame(Frame.getInstance(Frame.ACCEPT, 0, pa.remoteport, null, 0));
			break;
		case "PROFILE":
			profile = new Profile(text);
			fe.receivedProfile(profile);
			fe.serverInfoMayHaveChanged();
			break;
		case "MSG":
			fe.receivedUserMessage(text);
			break;
		case "ERROR":
			fe.receivedErrorMessage(text);
			break;
		case "STOP":
			fe.receivedStop(text);
			ems.stop();
			break;
		case "VERSION":
			fe.latestClientVersion(text);
			break;
		case "REDUCE":
			int kbit = Integer.parseInt(text.trim());
			ems.policer.setUplink(kbit);
			fe.reduceUplinkBandwidth(kbit);
			break;
		case "PONG":
			rtt = (int) Math.max(1, (System.nanoTime() - Long.parseLong(text.trim())) / 1000000);
			break;
		case "SECRET":
			encryptionSecret = Base64.base64ToByteArray(text.trim());
			startUsingCredentials();
			break;
		case "VOUCHER":
			ems.voucherReply(text);
			break;
		default:
			Log.getLog().debug("unknown control message " + keyword);
		}
	}

	/**
	 * The server reports a connection on the remote port of a PortAccept entry: join it to the
	 * entry's local host and port.
	 */
	void accepted(Frame f)
	{
		for (PortAccept pa : ems.newConfig.get(Config.PORTACCEPTS))
		{
			if (pa.remoteport != f.getArg())
				continue;
			// joined here, before the frames that follow the OPEN are taken
			try
			{
				Socket s = new Socket(pa.localhost, pa.localport);
				Streams.joinStream(s, f.getStreamId(), c).start();
			}
			catch (Exception e)
			{
				Log.getLog().warn("could not reach " + pa.localhost + ":" + pa.localport + " for remote port " + pa.remoteport + ": " + e);
				sendFrame(Frame.getInstance(Frame.CLOSE, f.getStreamId(), 0, null, 0));
			}
			return;
		}
		sendFrame(Frame.getInstance(Frame.CLOSE, f.getStreamId(), 0, null, 0));
	}

	@Override
	public void timeout(TimeOuter to)
	{
	}

	// ------------------------------ streams and state

	public boolean registerStream(Stream stream)
	{
		streams.put(stream.getId(), stream);
		return true;
	}

	public void unregisterStream(Stream stream)
	{
		streams.remove(stream.getId());
		gone.add(stream.getId());
	}

	public Stream getStream(int stream_id)
	{
		return streams.get(stream_id);
	}

	public Stream[] getStreams()
	{
		return streams.values().toArray(new Stream[0]);
	}

	public int getNumOfStreams()
	{
		return streams.size();
	}

	public Profile getProfile()
	{
		return profile;
	}

	public abstract boolean isActive();

	public boolean isStopping()
	{
		return stopping;
	}

	/**
	 * Ends the link and its streams.
	 */
	public void stop()
	{
		stopping = true;
		stopLink();
		for (Stream s : getStreams())
			s.close(false);
		sendq.clear();
		stopping = false;
	}

	public void backlog(final Runq_Runnable r)
	{
		synchronized (backlog)
		{
			backlog.add(r);
		}
		TimeOuterFirer.fire(new Runnable()
		{
			@Override
			public void run()
			{
				boolean run;
				synchronized (backlog)
				{
					run = backlog.remove(r);
				}
				if (run)
					r.run();
			}
		});
	}

	public void removeFromBacklog(Runq_Runnable r)
	{
		synchronized (backlog)
		{
			backlog.remove(r);
		}
	}

	public void speedTestStats(boolean remote, long runtime, int packetsReceived, long averageDelay, double variance)
	{
		Log.getLog().info("speed test (" + (remote ? "remote" : "local") + "): " + runtime + " ms, " + packetsReceived + " packets, delay " + averageDelay + " ms, variance " + variance);
	}

	public void underlyingNetworkHasChanged()
	{
		restartConnection();
	}
}
