package de.priritor.emsc;

import de.priritor.Runq_Runnable;
import de.priritor.ems.Connection;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;
import de.priritor.ems.ProtocolDetector;
import de.priritor.ems.Stream;
import de.priritor.ems.UserInterface;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EMSC_ServerConnection
	implements Connection
{
	EMS ems;
	EMSC_SC sc;
	final HashMap<Integer, Object> openPending;

	Policer policer;
	boolean flag_test;
	String server;
	String protocol;
	AtomicInteger last_stream_id = new AtomicInteger();

	public EMSC_ServerConnection(EMS ems)
		throws IllegalArgumentException
	{
		this(ems, null);
	}

	public EMSC_ServerConnection(EMS ems, String server)
		throws IllegalArgumentException
	{
		this.ems = ems;
		openPending = new HashMap<Integer, Object>();

		String proto = ems.newConfig.get(Config.PROTOCOL);
		if ("http".equals(proto))
			sc = new EMSC_SC_http(ems, this, server);
		else if ("https".equals(proto))
			sc = new EMSC_SC_https(ems, this, server);
		else if ("dns".equals(proto)) 
			sc = new EMSC_SC_dns(ems, this, server);
		else if ("cgi".equals(proto))
			sc = new EMSC_SC_cgi(ems, this, server);
		else if ("ftp".equals(proto))
			sc = new EMSC_SC_ftp(ems, this, server);
		else if ("udp".equals(proto))
			sc = new EMSC_SC_udp(ems, this, server);
		else if ("post".equals(proto))
			sc = new EMSC_SC_post(ems, this, server);
		else if ("echo".equals(proto))
			sc = new EMSC_SC_echo(ems, this, server);
		else if ("get".equals(proto))
			sc = new EMSC_SC_get(ems, this, server);
		else
			throw new IllegalArgumentException("unknown protocol "+ems.newConfig.get(Config.PROTOCOL));
	}

	public void startConnection()
	{
		sc.startConnection();
	}

	public void registerOpenPending(int sid)
	{
		synchronized (openPending)
		{
			openPending.put(sid, null);
		}
	}

	public void registerSocketOpenPending(int sid, Object s)
	{
		synchronized (openPending)
		{
			openPending.put(sid, s);
		}
	}

	public void unregisterOpenPending(int sid)
	{
		synchronized (openPending)
		{
			openPending.remove(Integer.valueOf(sid));
		}
	}

	public boolean isOpenPending(int sid)
	{
		synchronized (openPending)
		{
			return openPending.containsKey(sid);
		}
	}

	public int getNumOfOpenPending()
	{
		synchronized (openPending)
		{
			return openPending.size();
		}
	}

	public void closeSocketOpenPending(int sid)
	{
		synchronized (openPending)
		{
			Object s = openPending.get(sid);
			if (s != null)
			{
				try
				{
					if (s instanceof ServerSocket)
						((ServerSocket)s).close();
					else if (s instanceof Socket)
						((Socket)s).close();
				}
				catch (Exception e)
				{
					// nop
				}
			}
		}
	}

	public void restartConnection()
	{
		sc.restartConnection();
	}

	public boolean hasRestartConnection()
	{
		return sc.hasRestartConnection();
	}

	public String get_session_id()
	{
		return sc.session_id;
	}

	public String get_user_name()
	{
		return null;
	}

	public boolean get_user_allow_http()
	{
		return true;
	}

	public boolean get_user_biterrors()
	{
		return false;
	}

	public int getNumOfStreams()
	{
		return sc.getNumOfStreams();
	}

	public boolean isServerSide()
	{
		return false;
	}

	public void sendUserMessage(String message)
	{
	}

	public void sendNotify(String key, String message)
	{
	}

	public String figureOutLocalIP()
	{
		return sc.getServerConnectionLocalIP();
	}

	public boolean isLocalIPAddress(String ip)
	{
		return EMS.isLocalIPAddress(ip);
	}

	public Config getConfig()
	{
		return ems.newConfig;
	}

	public Stream getStream(int stream_id)
	{
		return sc.getStream(stream_id);
	}

	public Stream[] getStreams()
	{
		return sc.getStreams();
	}

	public int txBandwidth()
	{
		return sc.txBandwidth();
	}

	public int rxBandwidth()
	{
		return sc.rxBandwidth();
	}

	public Profile getProfile()
	{
		return sc.getProfile();
	}

	public boolean isActive()
	{
		return sc.isActive();
	}

	public boolean isStopping()
	{
		return sc.isStopping();
	}

	public int assignStreamId()
	{
		return 0x7fffffff & last_stream_id.incrementAndGet() << 1; // even numbers
	}

	public boolean registerStream(Stream stream)
	{
		return sc.registerStream(stream);
	}

	public void unregisterStream(Stream stream)
	{
		sc.unregisterStream(stream);
	}

	public boolean tooManyStreams()
	{
		return false;
	}

	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)
	{
		return sc.sendFrame(f, hogIndex, dontblock);
	}

	public void sendFrame(Frame f, int hogIndex)
	{
		sc.sendFrame(f, hogIndex);
	}

	public void sendFrame(Frame f)
	{
		sc.sendFrame(f);
	}

	public void stop()
	{
		if (sc != null)
			sc.stop();
	}

	public void sendBandwidthUplink(int bw)
	{
		sc.sendBandwidthUplink(bw);
	}

	public void sendBandwidthDownlink(int bw)
	{
		sc.sendBandwidthDownlink(bw);
	}

	public int getDesirableQueueSize()
	{
		return sc.getDesirableQueueSize();
	}

	public int txBufferSize()
	{
		return sc.txBufferSize();
	}

	public Dump dump()
	{
		return ems.dump;
	}

	public void gc()
	{
	}

	public String current_server()
	{
		return sc.current_server;
	}

	public String current_server_external_ip()
	{
		return sc.current_server_external_ip;
	}

	public String current_server_country_code()
	{
		return sc.current_server_country_code;
	}

	public void report_stream(Stream s, String action)
	{
	}

	public void report(String type, Map<String, Object> data)
	{
	}

	public void report_stream_connection(Map<String, Object> data, String rhost, int rport)
	{
	}

	public int getState()
	{
		return 0;
	}

	public int measure_rtt()
	{
		sc.rtt = 0;
		sc.measure_rtt();
		int count = 50; // 100 * 50 = 5 seconds
		while (sc.rtt == 0 && count-- > 0)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		return sc.rtt;
	}

	public void backlog(Runq_Runnable r)
	{
		sc.backlog(r);
	}

	public void removeFromBacklog(Runq_Runnable r)
	{
		sc.removeFromBacklog(r);
	}

	public Policer getPolicer()
	{
		return ems.policer;
	}

	public String getProtoName()
	{
		return sc.getProtoName();
	}

	public List<String> getBlockedProtocols()
	{
		return null;
	}

	public ProtocolDetector makeNewProtocolDetector()
	{
		return new ProtocolDetectorImplementation();
	}

	public EMSC_SC getSC()
	{
		return sc;
	}

	public EMS getEMS()
	{
		return ems;
	}

	public boolean fast_retransmit()
	{
		return sc.fast_retransmit();
	}

	public int getMaxBufferSize()
	{
		return sc.getMaxBufferSize();
	}

	public int getMinBufferSize()
	{
		return sc.getMinBufferSize();
	}

	public String connectedVia()
	{
		return sc.connectedVia();
	}

	public void sendVoucherCode(String voucher_code)
	{
		sc.sendVoucherCode(voucher_code);
	}

	@Override
	public boolean raise_priority()
	{
		return false;
	}
	
	public void sendVoucherDialog(String data)
	{
		sc.sendVoucherDialog(data);
	}
	
	@Override
	public UserInterface getUserInterface()
	{
		return null;
	}

	@Override
	public void speedTestStats(boolean remote, long runtime, int packetsReceived, long averageDelay, double variance)
	{
		sc.speedTestStats(remote, runtime, packetsReceived, averageDelay, variance);
	}
	
	@Override
	public void underlyingNetworkHasChanged()
	{
		sc.underlyingNetworkHasChanged();
	}
	
	@Override
	public int getQueueLevel()
	{
		return sc.getQueueLevel();
	}

}
