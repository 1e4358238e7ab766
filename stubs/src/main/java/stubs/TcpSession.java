// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Frame;
import de.priritor.emsc.EMSC_SC_dns;
import de.priritor.emsc.EMSC_SC_tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A session whose frames come over TCP, in one of the disguises of TcpFrontDoor. It begins with
 * HELLO; the client's CONTROL "AUTH" (see EMSC_SC_tcp) must come before any other frame but
 * KEEPALIVE, and a wrong one gets STOP and the end of the link.
 */
class TcpSession
	extends ServerSession
{
	final String door;
	/** the link to the client, null once closed */
	volatile Socket link;
	volatile boolean checked;
	/** the bytes of a frame that is not complete yet */
	final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	/** the id of the last DNS message sent */
	int messageId;

	TcpSession(TunnelServer server, String id, String door, Socket link)
	{
		super(server, id);
		this.door = door;
		this.link = link;
	}

	@Override
	void hello()
	{
		log("new " + door + " session");
		super.hello();
	}

	/** Takes len bytes of the client's frames, which may end in the middle of a frame. */
	void receiveBytes(byte[] b, int len)
	{
		synchronized (partial)
		{
			partial.write(b, 0, len);
			byte[] all = partial.toByteArray();
			int off = 0;
			Frame f = Frame.decode(all, 0, all.length);
			while (!ended && f != null)
			{
				off += f.encodedLength();
				receive(f);
				f = Frame.decode(all, off, all.length - off);
			}
			partial.reset();
			partial.write(all, off, all.length - off);
		}
	}

	/** checks AUTH and hands on the other frames */
	void receive(Frame f)
	{
		String[] kt = f.getType() == Frame.CONTROL ? f.controlParts() : null;
		if (kt == null || !kt[0].equals("AUTH"))
		{
			receiveFrame(f, checked);
			return;
		}
		String[] w = (kt[1] + "\n").split("\n", 2);
		String user = w[0];
		if (user.equals(server.user) && w[1].trim().equals(EMSC_SC_tcp.credentialCheck(id, user, server.pass)))
		{
			checked = true;
			log("credentials of " + user + " checked");
		}
		else
		{
			refuse("wrong check of the credentials of " + user);
			end("refused");
		}
		lastSeen = System.currentTimeMillis();
	}

	/** writes the frame to the link, in DNS messages for the dns door */
	@Override
	protected void transmit(Frame f)
	{
		byte[] b = new byte[f.encodedLength()];
		int len = f.encode(b, 0);
		try
		{
			synchronized (this)
			{
				Socket s = link;
				if (s == null)
					return;
				OutputStream os = s.getOutputStream();
				if (door.equals("dns"))
					for (int off = 0; off < len; off += EMSC_SC_dns.MAX_CHUNK)
						os.write(EMSC_SC_dns.message(++messageId & 0xffff, null, b, off, Math.min(EMSC_SC_dns.MAX_CHUNK, len - off)));
				else
					os.write(b, 0, len);
				os.flush();
			}
		}
		catch (IOException e)
		{
			closeLink();
		}
	}

	/** closes the link to the client; the link's reader then ends the session */
	void closeLink()
	{
		EMSC_SC_tcp.close(link);
		link = null;
	}

	@Override
	void end(String why)
	{
		super.end(why);
		if (!why.equals("refused"))
		{
			closeLink();
			return;
		}
		// let the STOP reach the client before the link closes
		TunnelServer.daemon(new Runnable()
		{
			@Override
			public void run()
			{
				sleep(1000);
				closeLink();
			}
		}, "close");
	}
}
