// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP (10) and OpenVPN (24) frames: each uaid or association sends from a socket of its own whose
 * answers go back as frames. Loopback only; --map ADDR=HOST:PORT sends what goes to ADDR there.
 */
class UdpRelay
{
	InetSocketAddress openvpn;
	final Map<String, InetSocketAddress> map = new ConcurrentHashMap<String, InetSocketAddress>();
	/** the sockets by [session, type, number] */
	final Map<List<Object>, DatagramSocket> socks = new ConcurrentHashMap<List<Object>, DatagramSocket>();

	/** takes the value of --map or --openvpn (the OpenVPN server) */
	void option(String name, String v)
	{
		int eq = v.indexOf('=');
		int colon = v.lastIndexOf(':');
		InetSocketAddress a = new InetSocketAddress(v.substring(eq + 1, colon), Integer.parseInt(v.substring(colon + 1)));
		if (!TunnelServer.isLoopback(a.getHostString()))
			TunnelServer.usage(v + ": loopback addresses only");
		if (name.equals("--openvpn"))
			openvpn = a;
		else
			map.put(v.substring(0, eq), a);
	}

	/** takes a UDP or OpenVPN frame of session s */
	void frame(ServerSession s, Frame f)
	{
		byte[] b = f.getDataBuffer();
		int n = f.getDataLength();
		int id = f.getStreamId();
		boolean udp = f.getType() == Frame.UDP;
		String[] p = udp ? new String(b, 0, n, StandardCharsets.ISO_8859_1).split(":", 4) : null;
		if (udp)
			id = ServerSession.parseInt(p[0], -1);
		List<Object> k = List.of(s, f.getType(), id);
		try
		{
			if (!udp)
			{
				if (openvpn != null)
					socket(k).send(new DatagramPacket(b, n, openvpn));
				return;
			}
			if (p.length < 4)
			{
				DatagramSocket d = socks.remove(k);
				if (d != null)
					d.close();
				return;
			}
			int port = ServerSession.parseInt(p[2].replaceAll("\\D", ""), 0);
			InetSocketAddress to = map.getOrDefault(p[1], TunnelServer.isLoopback(p[1]) ? new InetSocketAddress(p[1], port) : null);
			if (p[3].isEmpty())
			{
				DatagramSocket d = socket(k);
				s.sendFrame(udp(id + ":" + d.getLocalAddress().getHostAddress() + ":" + d.getLocalPort(), b, 0));
			}
			else if (to != null)
				socket(k).send(new DatagramPacket(b, n - p[3].length(), p[3].length(), to));
			else
				s.log("udp " + id + ": " + p[1] + " refused, loopback only");
		}
		catch (IOException | RuntimeException e)
		{
			s.log(k.get(1) + "/" + id + ": " + e);
		}
	}

	/** the socket of k, made on first use (any port: no caller asks for odd or even) */
	DatagramSocket socket(final List<Object> k)
		throws IOException
	{
		DatagramSocket d = socks.get(k);
		if (d != null)
			return d;
		final DatagramSocket ds = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		ds.setSoTimeout(120000); // closed after 2 minutes without answers
		socks.put(k, ds);
		TunnelServer.daemon(new Runnable()
		{
			@Override
			public void run()
			{
				answers(k, ds);
			}
		}, "relay");
		return ds;
	}

	/** returns what comes to d as frames until d is closed or idle */
	void answers(List<Object> k, DatagramSocket d)
	{
		ServerSession s = (ServerSession) k.get(0);
		String tag = k.get(1) + "/" + k.get(2);
		s.log(tag + ": socket " + d.getLocalPort());
		byte[] b = new byte[4096];
		DatagramPacket p = new DatagramPacket(b, b.length);
		try
		{
			while (true)
			{
				p.setLength(b.length);
				d.receive(p);
				int n = p.getLength();
				int id = (Integer) k.get(2);
				s.sendFrame(k.get(1).equals(Frame.UDP) ? udp(id + ":" + p.getAddress().getHostAddress() + ":" + p.getPort() + ":", b, n) : Frame.getInstance(Frame.OPENVPN, id, 0, b, n));
			}
		}
		catch (IOException e)
		{
			socks.remove(k, d);
			d.close();
			s.log(tag + ": closed, " + e.getMessage());
		}
	}

	static Frame udp(String head, byte[] b, int n)
	{
		byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
		byte[] r = Arrays.copyOf(h, h.length + n);
		System.arraycopy(b, 0, r, h.length, n);
		return Frame.getInstance(Frame.UDP, r);
	}

	/** closes the sockets of session s */
	void sessionEnded(ServerSession s)
	{
		for (Map.Entry<List<Object>, DatagramSocket> e : socks.entrySet())
			if (e.getKey().get(0) == s)
				e.getValue().close();
	}
}
