// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Frame;
import de.priritor.emsc.EMSC_SC_tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A session whose frames come over TCP, in one of the disguises of TcpFrontDoor. It begins with
 * HELLO; the client's CONTROL "AUTH" (see EMSC_SC_tcp) must come before any other frame but
 * KEEPALIVE, and a wrong one gets STOP and the end of the link.
 */
class TcpSession
	extends ServerSession
{
	/** writes encoded frames to the client */
	interface Writer
	{
		void write(byte[] b, int len)
			throws IOException;
	}

	final String door;
	final Writer writer;
	/** the link to the client, null once closed */
	volatile Socket link;
	volatile boolean checked;
	/** the bytes of a frame that is not complete yet */
	final ByteArrayOutputStream partial = new ByteArrayOutputStream();

	TcpSession(TunnelServer server, String id, String door, Socket link, Writer writer)
	{
		super(server, id);
		this.door = door;
		this.link = link;
		this.writer = writer;
	}

	/** greets the client, which then sends its credentials */
	void hello()
	{
		log("new " + door + " session");
		sendControl("HELLO", "stand-in");
	}

	/** Takes len bytes of the client's frames, which may end in the middle of a frame. */
	void receiveBytes(byte[] b, int len)
	{
		synchronized (partial)
		{
			partial.write(b, 0, len);
			byte[] all = partial.toByteArray();
			int off = 0;
			Frame f;
			while (!ended && (f = Frame.decode(all, off, all.length - off)) != null)
			{
				off += f.encodedLength();
				receive(f);
			}
			partial.reset();
			partial.write(all, off, all.length - off);
		}
	}

	/** checks AUTH and hands on the other frames */
	void receive(Frame f)
	{
		String t = f.getType() == Frame.CONTROL ? new String(f.getDataBuffer(), 0, f.getDataLength(), StandardCharsets.UTF_8) : "";
		if (!t.startsWith("AUTH\n"))
		{
			receiveFrame(f, checked);
			return;
		}
		String[] w = (t + "\n").split("\n", 3);
		String user = w[1];
		if (user.equals(server.user) && w[2].trim().equals(EMSC_SC_tcp.credentialCheck(id, user, server.pass)))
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

	@Override
	protected void transmit(Frame f)
	{
		byte[] b = new byte[f.encodedLength()];
		int len = f.encode(b, 0);
		try
		{
			synchronized (writer)
			{
				if (link != null)
					writer.write(b, len);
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
		Socket s = link;
		link = null;
		try
		{
			if (s != null)
				s.close();
		}
		catch (IOException e)
		{
		}
	}

	@Override
	void end(String why)
	{
		super.end(why);
		if (why.equals("refused"))
			// let the STOP reach the client before the link closes
			CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(this::closeLink);
		else
			closeLink();
	}
}
