// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.net.SocketAddress;

/**
 * A session over UDP. Its id tells the disguise: character 0 upper case = encryption, character 2
 * upper case = AES. Frames go to the address the client sent from last. Until login the frames
 * carry the check keyed by the session id, which is all a client without the credentials can read.
 */
public class UdpSession
	extends ServerSession
{
	static final long BURST_NS = 5 * 1000000L;

	final boolean encryption;
	final boolean aes;
	/** decodes with the credentials; encodes once logged in */
	final CoDec_UDP codec;
	/** encodes the frames before login */
	final CoDec_UDP anonCodec;
	volatile SocketAddress address;
	boolean stopSent;
	/** when the paced frames may go next, System.nanoTime */
	long nextSend;

	UdpSession(TunnelServer server, String id)
	{
		super(server, id);
		encryption = Character.isUpperCase(id.charAt(0));
		aes = encryption && Character.isUpperCase(id.charAt(2));
		codec = new CoDec_UDP(disguiser(id + "uplink"), disguiser(id + "downlink"));
		codec.setSessionID(id);
		codec.setCredentials(server.user, server.pass);
		anonCodec = new CoDec_UDP(null, disguiser(id + "downlink"));
		anonCodec.setSessionID(id);
		anonCodec.setCredentials(null, null);
	}

	Disguiser disguiser(String key)
	{
		if (!encryption)
			return null;
		return aes ? new DisguiserAES(key) : new DisguiserRandom(key);
	}

	/**
	 * The frame in the datagram, or null; only the receiving thread calls this.
	 */
	Frame decode(byte[] b, int length)
	{
		return codec.Client_decode(b, length);
	}

	void received(Frame f, SocketAddress from, boolean fresh)
	{
		if (drop(f))
			return;
		if (!from.equals(address))
		{
			if (address != null)
				log("client moved to " + from);
			address = from;
		}
		boolean checked = codec.lastAuthenticated();
		if (fresh || (!authenticated && f.getType() == Frame.KEEPALIVE))
			hello();
		receiveFrame(f, checked);
	}

	/**
	 * A datagram of this session that fits neither key: before login, the credentials are wrong.
	 */
	void undecodable(SocketAddress from)
	{
		if (authenticated)
		{
			log("datagram from " + from + " does not decode: ignored");
			return;
		}
		if (stopSent)
			return;
		stopSent = true;
		log("refused: datagram from " + from + " fits neither key, wrong username or password");
		sendStop(from);
	}

	@Override
	void refuse(String why)
	{
		log("refused: " + why);
		sendStop(address);
	}

	/**
	 * STOP with the check keyed by the session id, which a client with wrong credentials can read.
	 */
	void sendStop(SocketAddress to)
	{
		send(anonCodec, Frame.control("STOP", "wrong username or password"), to);
	}

	@Override
	protected void transmit(Frame f)
	{
		if (drop(f))
			return;
		if (f.getType() == Frame.DATA)
			pace(f.getDataLength() + CoDec_UDP.OVERHEAD + 28);
		send(authenticated ? codec : anonCodec, f, address);
	}

	/**
	 * Waits so that the session's DATA keeps to its rate, allowing bursts of a few milliseconds.
	 */
	void pace(int bytes)
	{
		long kbit = server.rateKbit;
		if (kbit <= 0)
			return;
		long wait;
		synchronized (this)
		{
			long now = System.nanoTime();
			nextSend = Math.max(nextSend, now - BURST_NS) + bytes * 8L * 1000000L / kbit;
			wait = nextSend - now;
		}
		if (wait > 1000000)
		{
			try
			{
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** true for the frames of a stream that --drop drops */
	boolean drop(Frame f)
	{
		int n = server.dropEvery;
		int t = f.getType();
		boolean stream = t == Frame.OPEN || t == Frame.DATA || t == Frame.ACK || t == Frame.CLOSE;
		return n > 0 && stream && server.dropCount.incrementAndGet() % n == 0;
	}

	@Override
	public boolean fast_retransmit()
	{
		return true;
	}

	void send(CoDec_UDP c, Frame f, SocketAddress to)
	{
		if (to == null || ended)
			return;
		byte[] b = new byte[f.getDataLength() + CoDec_UDP.OVERHEAD];
		int len = c.Client_encode(b, f);
		server.send(b, len, to);
	}
}
