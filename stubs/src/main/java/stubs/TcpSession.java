// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * A session whose frames come over TCP, in one of the disguises of TcpFrontDoor. It begins with
 * HELLO; the client's CONTROL "AUTH\nuser\ncheck", check being the Base64 of
 * SHA-256(session id + user + "\n" + password), must come before any other frame but KEEPALIVE,
 * and a wrong one gets STOP and the end of the link. The frames to the client go to the link's
 * writer; a subclass may keep them instead (PollSession).
 */
class TcpSession
	extends ServerSession
{
	/** writes the encoded frames to the client */
	interface Writer
	{
		void write(byte[] b, int len)
			throws IOException;

		void close();
	}

	final String door;
	volatile Writer writer;
	volatile boolean checked;
	/** the bytes of a frame that is not complete yet */
	final ByteArrayOutputStream partial = new ByteArrayOutputStream();

	TcpSession(TunnelServer server, String id, String door, Writer writer)
	{
		super(server, id);
		this.door = door;
		this.writer = writer;
	}

	/**
	 * Greets the client, which then sends its credentials.
	 */
	void hello()
	{
		log("new " + door + " session");
		sendControl("HELLO", "");
	}

	/**
	 * Takes len bytes of the client's frames, which may end in the middle of a frame.
	 */
	void receiveBytes(byte[] b, int len)
	{
		byte[] all;
		synchronized (partial)
		{
			partial.write(b, 0, len);
			all = partial.toByteArray();
			int off = 0;
			Frame f;
			while ((f = Frame.decode(all, off, all.length - off)) != null)
			{
				off += f.encodedLength();
				receive(f);
				if (ended)
					return;
			}
			partial.reset();
			partial.write(all, off, all.length - off);
		}
	}

	/**
	 * Checks AUTH and hands on the other frames.
	 */
	void receive(Frame f)
	{
		if (f.getType() == Frame.CONTROL)
		{
			String t = new String(f.getDataBuffer(), 0, f.getDataLength(), StandardCharsets.UTF_8);
			if (t.startsWith("AUTH\n"))
			{
				String[] w = t.split("\n", 3);
				String user = w.length > 1 ? w[1] : "";
				String check = w.length > 2 ? w[2].trim() : "";
				if (user.equals(server.user) && check.equals(check(id, server.user, server.pass)))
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
				return;
			}
		}
		receiveFrame(f, checked);
	}

	static String check(String id, String user, String pass)
	{
		try
		{
			byte[] h = MessageDigest.getInstance("SHA-256").digest((id + user + "\n" + pass).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(h);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void transmit(Frame f)
	{
		Writer w = writer;
		if (w == null)
			return;
		byte[] b = new byte[f.encodedLength()];
		int len = f.encode(b, 0);
		try
		{
			synchronized (w)
			{
				w.write(b, len);
			}
		}
		catch (IOException e)
		{
			closeLink();
		}
	}

	/**
	 * Closes the link to the client; the link's reader then ends the session.
	 */
	void closeLink()
	{
		Writer w = writer;
		writer = null;
		if (w != null)
			w.close();
	}

	@Override
	void end(String why)
	{
		super.end(why);
		if (why.equals("refused"))
		{
			// let the STOP reach the client before the link closes
			Thread t = new Thread(() -> {
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				closeLink();
			}, "close " + id);
			t.setDaemon(true);
			t.start();
		}
		else
			closeLink();
	}
}
