package de.priritor.emsc;

import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * One server address and what probing it found out. {@link #start()} tries each protocol enabled
 * for it on the tunnel port with the frame exchange that the connection uses; the results are
 * string and boolean values read by {@link #getString(String)} and {@link #getBoolean(String)}:
 * <ul>
 * <li>"address": the address (several joined with ';' after {@link #merge(Server, Server)})</li>
 * <li>"name": the server's name, from the text of its HELLO, else the address</li>
 * <li>"reachable": something answered; "usable": at least one protocol works</li>
 * <li>one boolean per protocol probed, named as in {@link #probe(String, int)}, true when it works</li>
 * <li>"udp_working_address": the IP address that answered over UDP</li>
 * </ul>
 * The saveable form ({@link #toSaveable()}, read back by {@link #Server(byte[])}) is UTF-8 text:
 * the line {@value #SAVE_HEADER}, then one "b:key=true|false" or "s:key=value" line per value, then
 * "crc32=" and the hex CRC-32 of all the bytes before that line.
 */
public class Server
{
	static final String SAVE_HEADER = "EMS-SERVER 1";
	/** how long a UDP probe waits for an answer, in milliseconds */
	static final int UDP_WAIT = 3000;
	/** the probe is sent again this often while no answer came */
	static final int UDP_RESEND = 1000;
	/** after an answer other than HELLO, how long to wait for the HELLO that names the server */
	static final int UDP_WAIT_NAME = 500;

	private static final SecureRandom random = new SecureRandom();

	final EMS ems;
	final String address;
	final String presetName;
	final Config config;
	final SearchStatus status;
	final SearchServersParallel search;
	final boolean https, http, ftp, udp, dns, echo, httpsNonstandard;
	private final Map<String, Object> results = Collections.synchronizedMap(new TreeMap<String, Object>());

	/**
	 * A server to test over UDP only, with the settings of ems.
	 */
	public Server(EMS ems, String address)
	{
		this(ems, address, null, null, null, null, false, false, false, true, false, false, false);
	}

	/**
	 * A server to probe with the protocols that are switched on.
	 *
	 * @param name The server's name when known, used when its answer names none; may be null.
	 * @param config The settings (tunnel port, tweaks); null for those of ems.
	 * @param status Receives what is being probed; may be null.
	 * @param search The search that asks, whose cancelling stops the probes; may be null.
	 */
	public Server(EMS ems, String address, String name, Config config, SearchStatus status, SearchServersParallel search,
		boolean https, boolean http, boolean ftp, boolean udp, boolean dns, boolean echo, boolean https_nonstandard)
	{
		this.ems = ems;
		this.address = address;
		this.presetName = name;
		this.config = config != null ? config : ems != null ? ems.newConfig : null;
		this.status = status;
		this.search = search;
		this.https = https;
		this.http = http;
		this.ftp = ftp;
		this.udp = udp;
		this.dns = dns;
		this.echo = echo;
		this.httpsNonstandard = https_nonstandard;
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
		this(null, parse(data));
	}

	private Server(EMS ems, Map<String, Object> saved)
	{
		this(ems, (String) saved.get("address"));
		results.putAll(saved);
	}

	private static Map<String, Object> parse(byte[] data)
	{
		if (data == null)
			throw new IllegalArgumentException("no data");
		String text = new String(data, StandardCharsets.UTF_8);
		int last = text.lastIndexOf("crc32=");
		if (last < 0 || (last > 0 && text.charAt(last - 1) != '\n'))
			throw new IllegalArgumentException("no checksum");
		CRC32 crc = new CRC32();
		crc.update(text.substring(0, last).getBytes(StandardCharsets.UTF_8));
		String want = text.substring(last + 6).trim();
		if (!want.equalsIgnoreCase(Long.toHexString(crc.getValue())))
			throw new IllegalArgumentException("checksum does not fit");
		String[] lines = text.substring(0, last).split("\n");
		if (!SAVE_HEADER.equals(lines[0]))
			throw new IllegalArgumentException("not a saved server");
		Map<String, Object> m = new TreeMap<String, Object>();
		for (int i = 1; i < lines.length; i++)
		{
			String line = lines[i];
			int eq = line.indexOf('=');
			if (line.length() < 3 || line.charAt(1) != ':' || eq < 3)
				throw new IllegalArgumentException("broken line: " + line);
			String key = line.substring(2, eq);
			String value = line.substring(eq + 1);
			if (line.charAt(0) == 'b' && ("true".equals(value) || "false".equals(value)))
				m.put(key, Boolean.valueOf(value));
			else if (line.charAt(0) == 's')
				m.put(key, value);
			else
				throw new IllegalArgumentException("broken line: " + line);
		}
		Object a = m.get("address");
		if (!(a instanceof String) || ((String) a).isEmpty())
			throw new IllegalArgumentException("no address");
		return m;
	}

	/**
	 * The saveable form of this server and its results.
	 *
	 * @throws IllegalArgumentException When the server has no address.
	 */
	public byte[] toSaveable()
	{
		String a = getString("address");
		if (a == null || a.isEmpty())
			throw new IllegalArgumentException("server without an address");
		StringBuilder sb = new StringBuilder();
		sb.append(SAVE_HEADER).append('\n');
		synchronized (results)
		{
			for (Map.Entry<String, Object> e : results.entrySet())
			{
				boolean b = e.getValue() instanceof Boolean;
				sb.append(b ? "b:" : "s:").append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
		}
		CRC32 crc = new CRC32();
		crc.update(sb.toString().getBytes(StandardCharsets.UTF_8));
		sb.append("crc32=").append(Long.toHexString(crc.getValue())).append('\n');
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Probe the address with each protocol enabled for it, on the tunnel port.
	 */
	public void start()
	{
		String a = U2.decode(address);
		if (a == null || a.isEmpty())
			return;
		if (status != null)
			status.SearchStatus_text_detail(Xlate.get("SS_Asking", a));
		int port = config != null ? config.get(Config.TUNNELPORT, 0) : 0;
		if (port <= 0)
		{
			dumpLine("no tunnel port set, not probing " + a);
			return;
		}
		for (String proto : protocols(a))
		{
			if (search != null && search.stop)
				break;
			int r = probe(proto, port);
			put(proto, r == 2);
			if (r == 2)
				put("usable", true);
		}
		if (getBoolean("usable") && getString("name") == null)
			put("name", presetName != null ? presetName : a);
	}

	/**
	 * The protocols to probe on address a: a CGI relay for "host/path", else those switched on.
	 */
	private List<String> protocols(String a)
	{
		List<String> l = new ArrayList<String>();
		if (a.indexOf('/') >= 0)
		{
			l.add("cgi");
			return l;
		}
		if (httpsNonstandard)
			l.add("https/non-standard");
		else if (https)
			l.add("https");
		if (http)
			l.add("http");
		if (ftp)
			l.add("ftp");
		if (udp)
			l.add("udp");
		if (dns)
			l.add("dns");
		if (echo)
			l.add("echo");
		return l;
	}

	/**
	 * The one place where protocols plug in: probe the address with proto on port and return 2
	 * when the server answered through the frame exchange of that protocol, 0 otherwise.
	 */
	int probe(String proto, int port)
	{
		switch (proto)
		{
		case "udp":
			Tweaks t = Tweaks.get(config != null ? config.get(Config.TWEAKS) : null);
			int p = t.getOtherInt("udp_dstport");
			return test_udp(p > 0 ? p : port, true);
		default:
			// The TCP-family protocols (EMSC_SC_https, _http, _ftp, _dns, _echo, _cgi) are not
			// probed yet: start the protocol's EMSC_SC with this address as its test server, wait a
			// few seconds for the HELLO control frame and put its text as "name".
			dumpLine("probing " + proto + " is not supported yet: " + address);
			return 0;
		}
	}

	/**
	 * Send a keepalive frame over UDP to the address on port and wait a few seconds for a
	 * datagram that decodes, with a fresh session id and no disguisers. On success
	 * "udp_working_address" holds the IP address that answered and "udp" and "usable" are true.
	 *
	 * @param allAddresses True: try every IP address the name resolves to until one answers;
	 *                     false: only the first.
	 * @return 2 when the server answered, 0 otherwise.
	 */
	public int test_udp(int port, boolean allAddresses)
	{
		String a = U2.decode(address);
		if (a == null || a.isEmpty() || a.indexOf('/') >= 0 || port <= 0 || port > 65535)
			return 0;
		InetAddress[] ips;
		try
		{
			ips = allAddresses ? InetAddress.getAllByName(a) : new InetAddress[] {InetAddress.getByName(a)};
		}
		catch (UnknownHostException e)
		{
			dumpLine("cannot resolve " + a);
			return 0;
		}
		for (InetAddress ip : ips)
		{
			if (search != null && search.stop)
				break;
			if (udpProbe(ip, port))
			{
				put("udp_working_address", ip.getHostAddress());
				put("udp", true);
				put("usable", true);
				return 2;
			}
		}
		return 0;
	}

	private boolean udpProbe(InetAddress ip, int port)
	{
		String sid = newSessionId();
		CoDec_UDP codec = new CoDec_UDP(null, null);
		codec.setSessionID(sid);
		Frame probe = Frame.getInstance(Frame.KEEPALIVE);
		byte[] out = new byte[probe.getDataLength() + CoDec_UDP.OVERHEAD];
		int len = codec.Client_encode(out, probe);
		boolean answered = false;
		try (DatagramSocket ds = new DatagramSocket())
		{
			byte[] in = new byte[8 * 1024];
			long end = System.currentTimeMillis() + UDP_WAIT;
			long nextSend = 0;
			for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis())
			{
				if (!answered && now >= nextSend)
				{
					ds.send(new DatagramPacket(out, len, ip, port));
					nextSend = now + UDP_RESEND;
				}
				ds.setSoTimeout((int) Math.max(1, (answered ? end : Math.min(end, nextSend)) - now));
				DatagramPacket dp = new DatagramPacket(in, in.length);
				try
				{
					ds.receive(dp);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				if (ip.equals(dp.getAddress()))
					put("reachable", true);
				Frame f = codec.Client_decode(dp.getData(), dp.getLength());
				if (f == null)
					continue;
				put("reachable", true);
				if (takeName(f))
				{
					answered = true;
					break;
				}
				if (!answered)
				{
					// it works; give the HELLO that names the server a moment to follow
					answered = true;
					end = Math.min(end, System.currentTimeMillis() + UDP_WAIT_NAME);
				}
			}
		}
		catch (IOException e)
		{
			dumpLine("udp probe to " + ip.getHostAddress() + ":" + port + " failed: " + e);
		}
		dumpLine("udp probe to " + ip.getHostAddress() + ":" + port + " session " + sid + (answered ? ": answered" : ": no answer"));
		return answered;
	}

	/**
	 * Takes the server's name from a HELLO control frame; true when f was one.
	 */
	private boolean takeName(Frame f)
	{
		if (f.getType() != Frame.CONTROL)
			return false;
		String t = new String(f.getDataBuffer(), 0, f.getDataLength(), StandardCharsets.UTF_8);
		int nl = t.indexOf('\n');
		if (!"HELLO".equals(nl < 0 ? t : t.substring(0, nl)))
			return false;
		String name = nl < 0 ? "" : t.substring(nl + 1).trim();
		if (name.indexOf('\n') >= 0)
			name = name.substring(0, name.indexOf('\n')).trim();
		if (!name.isEmpty())
			put("name", name);
		return true;
	}

	private static String newSessionId()
	{
		char[] id = new char[CoDec_UDP.SESSION_ID_LENGTH];
		for (int i = 0; i < id.length; i++)
			id[i] = (char) ('a' + random.nextInt(26));
		return new String(id);
	}

	private void put(String key, Object value)
	{
		if (value instanceof String)
			value = ((String) value).replace('\r', ' ').replace('\n', ' ');
		results.put(key, value);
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
		return getBoolean("reachable") || getBoolean("usable");
	}

	/**
	 * The string value of key, or null when it is not set.
	 */
	public String getString(String key)
	{
		Object v = results.get(key);
		return v == null ? null : v.toString();
	}

	/**
	 * The boolean value of key; false when it is not set.
	 */
	public boolean getBoolean(String key)
	{
		return Boolean.TRUE.equals(results.get(key));
	}

	/**
	 * The results of two probes of one server as one: the addresses of both, each boolean true
	 * when it is true in either, and the other values of a where it has them, else of b.
	 */
	public static Server merge(Server a, Server b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		Set<String> addrs = new LinkedHashSet<String>();
		for (Server s : new Server[] {a, b})
		{
			String x = s.getString("address");
			if (x != null)
			{
				for (String part : x.split(";"))
				{
					if (!part.isEmpty())
						addrs.add(part);
				}
			}
		}
		Server m = new Server(a.ems, String.join(";", addrs), a.presetName != null ? a.presetName : b.presetName, a.config,
			a.status, a.search, a.https || b.https, a.http || b.http, a.ftp || b.ftp, a.udp || b.udp, a.dns || b.dns,
			a.echo || b.echo, a.httpsNonstandard || b.httpsNonstandard);
		Map<String, Object> ra, rb;
		synchronized (a.results)
		{
			ra = new TreeMap<String, Object>(a.results);
		}
		synchronized (b.results)
		{
			rb = new TreeMap<String, Object>(b.results);
		}
		for (Map.Entry<String, Object> e : rb.entrySet())
		{
			Object va = ra.get(e.getKey());
			if (va == null)
				m.results.put(e.getKey(), e.getValue());
			else if (va instanceof Boolean && e.getValue() instanceof Boolean)
				m.results.put(e.getKey(), (Boolean) va || (Boolean) e.getValue());
		}
		for (Map.Entry<String, Object> e : ra.entrySet())
		{
			if (!m.results.containsKey(e.getKey()))
				m.results.put(e.getKey(), e.getValue());
		}
		m.results.put("address", m.address);
		return m;
	}

	/**
	 * The address and every result, one per line, for the dump.
	 */
	public String dump()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("server ").append(address).append('\n');
		synchronized (results)
		{
			for (Map.Entry<String, Object> e : results.entrySet())
				sb.append("  ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
		}
		return sb.toString();
	}
}
