// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * A session of the post, get and cgi doors: the client's frames come in the requests, and the
 * frames to the client wait here for its next poll.
 */
class PollSession
	extends TcpSession
{
	/** a poll waits this long for frames before it is answered empty */
	static final long HOLD_MS = 15 * 1000;
	/** the most bytes that one answer carries */
	static final int MAX_ANSWER = 64 * 1024;
	/** the senders wait while this many bytes are waiting */
	static final int MAX_WAITING = 512 * 1024;

	final ArrayDeque<Frame> waiting = new ArrayDeque<Frame>();
	int waitingBytes;

	PollSession(TunnelServer server, String id, String door)
	{
		super(server, id, door, null);
	}

	@Override
	protected void transmit(Frame f)
	{
		synchronized (waiting)
		{
			long until = System.currentTimeMillis() + 60 * 1000;
			while (waitingBytes > MAX_WAITING && !ended && System.currentTimeMillis() < until)
			{
				try
				{
					waiting.wait(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
			if (ended)
				return;
			waiting.add(f);
			waitingBytes += f.encodedLength();
			waiting.notifyAll();
		}
	}

	/** The frames waiting for the client, after waiting up to HOLD_MS for one. */
	byte[] poll()
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		synchronized (waiting)
		{
			long until = System.currentTimeMillis() + HOLD_MS;
			long now;
			while (waiting.isEmpty() && !ended && (now = System.currentTimeMillis()) < until)
			{
				try
				{
					waiting.wait(until - now);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			while (!waiting.isEmpty() && (bo.size() == 0 || bo.size() + waiting.peek().encodedLength() <= MAX_ANSWER))
			{
				Frame f = waiting.poll();
				byte[] b = new byte[f.encodedLength()];
				waitingBytes -= f.encode(b, 0);
				bo.writeBytes(b);
			}
			waiting.notifyAll();
		}
		lastSeen = System.currentTimeMillis();
		return bo.toByteArray();
	}

	@Override
	void end(String why)
	{
		super.end(why);
		synchronized (waiting)
		{
			waiting.notifyAll();
		}
	}
}
