package de.priritor.ems;

import java.util.ArrayDeque;

/**
 * The frames waiting to be sent. The queue is bounded by its capacity in frames and by the sum of
 * the hog indexes of the frames in it; a frame past its expiry is dropped when dequeued. While
 * held, only KEEPALIVE and CONTROL frames are queued; the others wait for release().
 */
public class FrameQueue
{
	private final ArrayDeque<Frame> frames = new ArrayDeque<Frame>();
	private final int capacity;
	private final long maxHog;
	private long hog;
	private ArrayDeque<Frame> held;

	public FrameQueue(int capacity, long maxHog)
	{
		this.capacity = capacity;
		this.maxHog = maxHog;
	}

	/**
	 * Adds f; when the queue is full, waits for room, or returns false at once with dontblock.
	 */
	public synchronized boolean enqueue(Frame f, Object owner, int hogIndex, boolean dontblock)
	{
		while (frames.size() >= capacity || (hog > 0 && hog + hogIndex > maxHog))
		{
			if (dontblock)
				return false;
			try
			{
				wait(1000);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		f.setHogIndex(hogIndex);
		hog += hogIndex;
		(held != null && f.getType() != Frame.KEEPALIVE && f.getType() != Frame.CONTROL ? held : frames).add(f);
		return true;
	}

	public synchronized void hold()
	{
		held = new ArrayDeque<Frame>();
	}

	/** Queues the frames that waited, after those queued. */
	public synchronized void release()
	{
		if (held != null)
			frames.addAll(held);
		held = null;
	}

	/**
	 * Puts f ahead of the frames waiting.
	 */
	public synchronized void enqueueFirst(Frame f)
	{
		frames.addFirst(f);
	}

	/**
	 * The next frame that has not expired, or null.
	 */
	public synchronized Frame dequeue()
	{
		long now = System.currentTimeMillis();
		Frame f;
		while ((f = frames.poll()) != null)
		{
			hog -= f.getHogIndex();
			notifyAll();
			if (f.getExpiry() == 0 || f.getExpiry() > now)
				return f;
		}
		return null;
	}

	public synchronized int size()
	{
		return frames.size();
	}

	public synchronized void clear()
	{
		frames.clear();
		if (held != null)
			held.clear();
		hog = 0;
		notifyAll();
	}
}
