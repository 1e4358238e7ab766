package de.priritor.emsc;

import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * One server address and what probing it found out. {@link #start()} tries each protocol enabled
 * for it on the tunnel port with the frame exchange that the connection uses. The results are
 * named values: "address" (several joined with ';' after a merge), "name" (the text of the
 * server's HELLO, else the address), "reachable", "usable" (a protocol works), "true" or "false"
 * for each protocol probed, and "udp_working_address".
 * The saveable form is UTF-8 text: the line {@value #SAVE_HEADER}, a "key=value" line per value,
 * and "crc32=" with the hex CRC-32 of the bytes before it.
 */
public class Server
{
	static final String SAVE_HEADER = "EMS-SERVER 1";
	/** how long a probe waits for the server's answer, in milliseconds */
	static final int WAIT = 3000;
	/** a UDP probe is sent again this often while no answer came */
	static final int UDP_RESEND = 1000;

	final EMS ems;
	final String address;
	final String presetName;
	final Config config;
	final SearchStatus status;
	final SearchServersParallel search;
	final List<String> protocols = new ArrayList<String>();
	private final Map<String, String> results = Collections.synchronizedMap(new TreeMap<String, String>());

	/**
	 * A server to test over UDP only, with the settings of ems.
	 */
	public Server(EMS ems, String address)
	{
		this(ems, address, null, null, null, null, false, false, false, true, false, false, false);
	}

	/**
	 * A server to probe with the protocols that are switched on; a "host/path" address is probed as
	 * a CGI relay.
	 *
	 * @param name The server's name when its answer names none; may be null.
	 * @param config The settings; null for those of ems.
	 * @param search The search whose cancelling stops the probes; may be null.
	 */
	public Server(EMS ems, String address, String name, Config config, SearchStatus status, SearchServersParallel search,
		boolean https, boolean http, boolean ftp, boolean udp, boolean dns, boolean echo, boolean https_nonstandard)
	{
		this.ems = ems;
		this.address = address;
		this.presetName = name;
		this.config = config != null || ems == null ? config : ems.newConfig;
		this.status = status;
		this.search = search;
		boolean[] on = {https_nonstandard, https && !https_nonstandard, http, ftp, udp, dns, echo};
		String[] names = {"https/non-standard", "https", "http", "ftp", "udp", "dns", "echo"};
		for (int i = 0; i < on.length; i++)
			if (on[i])
				protocols.add(names[i]);
		if (address != null)
			results.put("address", address);
	}

	/**
	 * A server read back from its saveable form.
	 *
	 * @throws IllegalArgumentException When data is not a complete, unbroken saveable form.
	 */
	public Server(byte[] data)
	{
		this(null, null);
		String text = new String(data, StandardCharsets.UTF_8);
		int last = text.lastIndexOf("\ncrc32=") + 1;
		if (last == 0 || !text.startsWith(SAVE_HEADER + "\n") || !text.substring(last + 6).trim().equals(crc(text.substring(0, last))))
			throw new IllegalArgumentException("not a complete saved server");
		for (String line : text.substring(SAVE_HEADER.length() + 1, last).split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq < 1)
				throw new IllegalArgumentException("broken line: " + line);
			results.put(line.substring(0, eq), line.substring(eq + 1));
		}
		if (getString("address") == null)
			throw new IllegalArgumentException("no address");
	}

	private static String crc(String s)
	{
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return Long.toHexString(crc.getValue());
	}

	/**
	 * The saveable form of this server and its results.
	 */
	public byte[] toSaveable()
	{
		StringBuilder sb = new StringBuilder(SAVE_HEADER + "\n");
		synchronized (results)
		{
			for (Map.Entry<String, String> e : results.entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return (sb + "crc32=" + crc(sb.toString()) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Probe the address with each protocol enabled for it, on the tunnel port.
	 */
	public void start()
	{
		String a = U2.decode(address);
		int port = config == null ? 0 : config.get(Config.TUNNELPORT, 0);
		if (a == null || a.isEmpty() || port <= 0)
			return;
		if (status != null)
			status.SearchStatus_text_detail(Xlate.get("SS_Asking", a));
		for (String proto : a.indexOf('/') >= 0 ? List.of("cgi") : protocols)
		{
			if (search != null && search.stop)
				break;
			int r = proto.equals("udp") ? test_udp(udpPort(port), true) : probe(a, proto);
			put(proto, "" + (r == 2));
		}
		if (getBoolean("usable") && getString("name") == null)
			put("name", presetName != null ? presetName : a);
	}

	private int udpPort(int port)
	{
		int p = Tweaks.get(config.get(Config.TWEAKS)).getOtherInt("udp_dstport");
		return p > 0 ? p : port;
	}

	/**
	 * Probe a TCP-family protocol: the connection of Config.PROTOCOL, which proto must be or name
	 * the family of (http for post and get), with a as its test server, until the server's HELLO.
	 * 2 when it came, else 0.
	 */
	int probe(String a, String proto)
	{
		String p = ems == null ? null : ems.newConfig.get(Config.PROTOCOL);
		String family = proto.split("/")[0];
		if (p == null || !(family.equals(p) || family.equalsIgnoreCase(EMS.searchName(p))))
			return 0;
		EMSC_ServerConnection conn = new EMSC_ServerConnection(ems, a);
		conn.flag_test = true;
		conn.startConnection();
		long end = System.currentTimeMillis() + WAIT;
		while (conn.sc.hello == null && System.currentTimeMillis() < end)
			pause(100);
		String hello = conn.sc.hello;
		conn.stop();
		dumpLine(proto + " probe of " + a + (hello != null ? ": answered" : ": no answer"));
		if (hello == null)
			return 0;
		answered(hello);
		return 2;
	}

	private static void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Send a keepalive frame over UDP to the address on port, with a fresh session id, until a
	 * datagram that decodes comes back. On success "udp_working_address" holds the IP address
	 * that answered.
	 *
	 * @param allAddresses True: try each IP address of the name until one answers; false: the first.
	 * @return 2 when the server answered, 0 otherwise.
	 */
	public int test_udp(int port, boolean allAddresses)
	{
		String a = U2.decode(address);
		try
		{
			for (InetAddress ip : allAddresses ? InetAddress.getAllByName(a) : new InetAddress[] {InetAddress.getByName(a)})
			{
				if (search != null && search.stop)
					break;
				String hello = udpProbe(ip, port);
				dumpLine("udp probe of " + ip.getHostAddress() + ":" + port + (hello != null ? ": answered" : ": no answer"));
				if (hello != null)
				{
					put("udp_working_address", ip.getHostAddress());
					answered(hello);
					return 2;
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			dumpLine("udp probe of " + a + ":" + port + " failed: " + e);
		}
		return 0;
	}

	/** the text of the HELLO that answered the probe ("" for another frame), or null */
	private String udpProbe(InetAddress ip, int port)
		throws IOException
	{
		CoDec_UDP codec = new CoDec_UDP(null, null);
		codec.setSessionID(EMSC_SC.newSessionId());
		Frame probe = Frame.getInstance(Frame.KEEPALIVE);
		byte[] out = new byte[probe.getDataLength() + CoDec_UDP.OVERHEAD];
		int len = codec.Client_encode(out, probe);
		String answer = null;
		try (DatagramSocket ds = new DatagramSocket())
		{
			byte[] in = new byte[8 * 1024];
			long end = System.currentTimeMillis() + WAIT;
			while (System.currentTimeMillis() < end)
			{
				long now = System.currentTimeMillis();
				if (answer == null)
					ds.send(new DatagramPacket(out, len, ip, port));
				ds.setSoTimeout((int) Math.min(UDP_RESEND, end - now));
				DatagramPacket dp = new DatagramPacket(in, in.length);
				try
				{
					ds.receive(dp);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				Frame f = codec.Client_decode(dp.getData(), dp.getLength());
				String[] kt = f != null && f.getType() == Frame.CONTROL ? f.controlParts() : null;
				if (kt != null && kt[0].equals("HELLO"))
					return kt[1].trim();
				if (f != null && answer == null)
				{
					// it works; give the HELLO that names the server a moment to follow
					answer = "";
					end = Math.min(end, now + WAIT / 6);
				}
			}
		}
		return answer;
	}

	/** the server answered, naming itself by the first line of text when that is not empty */
	private void answered(String text)
	{
		put("reachable", "true");
		put("usable", "true");
		String name = text.trim().split("\n")[0].trim();
		if (!name.isEmpty())
			put("name", name);
	}

	private void put(String key, String value)
	{
		results.put(key, value.replace('\r', ' ').replace('\n', ' '));
	}

	private void dumpLine(String line)
	{
		if (ems != null && ems.dump != null)
			ems.dump.dumpSingleLine("Server", line);
	}

	/**
	 * True when something answered at the address.
	 */
	public boolean isReachable()
	{
		return getBoolean("reachable");
	}

	/**
	 * The value of key, or null when it is not set.
	 */
	public String getString(String key)
	{
		return results.get(key);
	}

	public boolean getBoolean(String key)
	{
		return "true".equals(results.get(key));
	}

	/**
	 * The results of two probes of one server as one: the addresses of both, each flag true
	 * when it is true in either, and the other values of a where it has them, else of b.
	 */
	public static Server merge(Server a, Server b)
	{
		Server m = new Server(a.ems, null);
		m.results.putAll(b.results);
		m.results.putAll(a.results);
		synchronized (b.results)
		{
			for (Map.Entry<String, String> e : b.results.entrySet())
				if ("true".equals(e.getValue()))
					m.results.put(e.getKey(), "true");
		}
		LinkedHashSet<String> addrs = new LinkedHashSet<String>();
		for (Server s : new Server[] {a, b})
			Collections.addAll(addrs, s.getString("address").split(";"));
		m.results.put("address", String.join(";", addrs));
		return m;
	}

	/**
	 * The address and every result, one per line, for the dump.
	 */
	public String dump()
	{
		return "server " + getString("address") + "\n" + new String(toSaveable(), StandardCharsets.UTF_8);
	}
}
