package de.priritor.ems;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * A TCP socket carried over a connection as frames: OPEN to host:port, DATA both ways, CLOSE.
 * The DATA frames are numbered in their argument; the receiver writes them in order, keeping those
 * that come early, and answers each with an ACK of the number it expects next. What is not
 * acknowledged is kept and sent again after RESEND ms; on a connection with fast_retransmit(), an
 * ACK that repeats the number of the oldest frame kept (the other end saw a gap) sends that frame
 * again at once. At most WINDOW frames are in flight; a stream that ends sends CLOSE once all its
 * DATA is acknowledged. OPEN and CLOSE (numbered after the DATA) are kept and sent again too; the
 * end that joins a stream answers its OPEN with an ACK, which any ACK stands for.
 */
public class Stream
	implements TimeOutable
{
	static final int CHUNK = 1024;
	static final int WINDOW = 64;
	static final int RESEND = 1000;

	final Connection c;
	final int id;
	final Socket socket;
	final String host;
	final int port;
	volatile boolean closed;
	/** the DATA frames sent and not acknowledged yet, the oldest first */
	final ArrayDeque<Frame> unacked = new ArrayDeque<Frame>();
	/** the DATA frames that came before their turn, by number */
	final Map<Integer, Frame> early = new HashMap<Integer, Frame>();
	/** the numbers of the next DATA frame to send and to write */
	int sent, received;
	/** the ACK number that last sent its frame again at once */
	int resentFor = -1;
	final TimeOuter resend;

	Stream(Connection c, int id, Socket socket, String host, int port)
	{
		this.c = c;
		this.id = id;
		this.socket = socket;
		this.host = host;
		this.port = port;
		resend = TimeOuterFactory.create(this, "stream " + id);
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Registers the stream, asks the other end to open host:port (when one is given, with the port
	 * in the argument) and carries what the socket reads.
	 */
	public void start()
	{
		c.registerStream(this);
		if (host != null)
		{
			byte[] target = (host + ":" + port).getBytes(StandardCharsets.ISO_8859_1);
			keep(Frame.getInstance(Frame.OPEN, id, port, target, target.length));
		}
		else
			c.sendFrame(Frame.getInstance(Frame.ACK, id, 0, null, 0), 0, true);
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				pump();
			}
		}, "stream " + id);
		t.setDaemon(true);
		t.start();
	}

	void pump()
	{
		byte[] b = new byte[CHUNK];
		try
		{
			InputStream is = socket.getInputStream();
			int n = is.read(b);
			while (!closed && n > 0)
			{
				send(b, n);
				n = is.read(b);
			}
			synchronized (this)
			{
				while (!closed && !unacked.isEmpty())
					wait(RESEND);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the socket is gone: close below
		}
		close(true);
	}

	/**
	 * Sends n bytes of b as the next DATA frame once the window has room; nothing once closed.
	 */
	void send(byte[] b, int n)
		throws InterruptedException
	{
		synchronized (this)
		{
			while (!closed && unacked.size() >= WINDOW)
				wait(RESEND);
		}
		keep(Frame.getInstance(Frame.DATA, id, sent++, b, n));
	}

	/** Sends f and keeps it until it is acknowledged; nothing once the stream is closed. */
	void keep(Frame f)
	{
		synchronized (this)
		{
			if (closed)
				return;
			unacked.add(f);
		}
		resend.advance(RESEND);
		c.sendFrame(f, f.getDataLength());
	}

	/**
	 * Takes a frame that the other end sent for this stream.
	 */
	public void receiveFrame(Frame f)
	{
		if (f.getType() == Frame.DATA)
		{
			int next;
			boolean broken = false;
			synchronized (this)
			{
				if (f.getArg() - received > 0 && f.getArg() - received < WINDOW)
					early.put(f.getArg(), f);
				try
				{
					while (f != null && f.getArg() == received && !closed)
					{
						OutputStream os = socket.getOutputStream();
						os.write(f.getDataBuffer(), 0, f.getDataLength());
						os.flush();
						f = early.remove(++received);
					}
				}
				catch (IOException e)
				{
					broken = true;
				}
				next = received;
			}
			if (broken)
				close(true);
			else
				c.sendFrame(Frame.getInstance(Frame.ACK, id, next, null, 0), 0, true);
		}
		else if (f.getType() == Frame.ACK)
			acked(f.getArg());
		else if (f.getType() == Frame.OPEN)
			c.sendFrame(Frame.getInstance(Frame.ACK, id, received, null, 0), 0, true);
		else if (f.getType() == Frame.CLOSE)
		{
			close(false);
			gone(c, f);
		}
	}

	/**
	 * Answers a frame of a stream that this end does not have: DATA with CLOSE, CLOSE with its ACK.
	 */
	public static void gone(Connection c, Frame f)
	{
		if (f.getType() == Frame.DATA || f.getType() == Frame.CLOSE)
			c.sendFrame(Frame.getInstance(f.getType() == Frame.DATA ? Frame.CLOSE : Frame.ACK, f.getStreamId(), f.getArg() + 1, null, 0), 0, true);
	}

	/**
	 * The other end expects DATA number next: drops what it has (the OPEN at least), and sends
	 * that frame again at once when the ACK reports a gap.
	 */
	void acked(int next)
	{
		Frame gap = null;
		synchronized (this)
		{
			int kept = unacked.size();
			while (!unacked.isEmpty() && (unacked.peek().getType() == Frame.OPEN || unacked.peek().getArg() < next))
				unacked.poll();
			notifyAll();
			if (kept == unacked.size() && kept > 0 && unacked.peek().getArg() == next && resentFor != next && c.fast_retransmit())
			{
				resentFor = next;
				gap = unacked.peek();
			}
			if (kept > unacked.size())
				resend.reschedule(RESEND);
		}
		if (gap != null)
			c.sendFrame(gap, gap.getDataLength());
	}

	/**
	 * Sends all that is not acknowledged again, and looks again after RESEND ms while some is left;
	 * a closed stream with nothing left is done.
	 */
	@Override
	public void timeout(TimeOuter to)
	{
		Frame[] again;
		synchronized (this)
		{
			again = unacked.toArray(new Frame[0]);
		}
		for (Frame f : again)
			c.sendFrame(f, f.getDataLength());
		if (again.length > 0)
			resend.reschedule(RESEND);
		else if (closed)
		{
			resend.cancel();
			c.unregisterStream(this);
		}
	}

	/**
	 * Closes the socket, telling the other end once when tell is set: the stream stays until its
	 * CLOSE is acknowledged.
	 */
	public void close(boolean tell)
	{
		synchronized (this)
		{
			if (closed && tell)
				return;
			unacked.clear();
			if (tell)
				unacked.add(Frame.getInstance(Frame.CLOSE, id, sent, null, 0));
			closed = true;
			notifyAll();
		}
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
		timeout(resend);
	}
}
