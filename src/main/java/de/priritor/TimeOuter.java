package de.priritor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A timer that calls its target's timeout() once after a delay, or again and again with
 * periodic(). Times are in milliseconds; -1 means now. Scheduling again replaces the previous
 * schedule. While a one-shot call runs, scheduled() is already false, so the callback may
 * schedule again.
 */
public class TimeOuter
{
	private final String name;
	private TimeOutable target;
	private ScheduledFuture<?> future;
	// Counts schedules, so a firing that was cancelled or replaced is ignored.
	private long generation;
	// When the next firing is due, in System.nanoTime() terms.
	private long due;
	// The period in ms, or 0 for a one-shot timer.
	private long period;

	TimeOuter(TimeOutable target, String name)
	{
		this.target = target;
		this.name = name;
	}

	/**
	 * Sets who is called when the timer fires.
	 */
	public synchronized void init(TimeOutable target)
	{
		this.target = target;
	}

	/**
	 * Fires every ms milliseconds from now on, the first time after ms.
	 */
	public synchronized void periodic(long ms)
	{
		long p = Math.max(1, ms);
		schedule(p, p);
	}

	/**
	 * Fires once, ms from now (-1 = now), replacing whatever was scheduled.
	 */
	public synchronized void reschedule(long ms)
	{
		schedule(Math.max(0, ms), 0);
	}

	/**
	 * Fires once, ms from now (-1 = now), but only if that is earlier than the current schedule
	 * or nothing is scheduled.
	 */
	public synchronized void advance(long ms)
	{
		long delay = Math.max(0, ms);
		if (future == null || System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay) - due < 0)
		{
			schedule(delay, 0);
		}
	}

	/**
	 * Fires once, ms from now (-1 = now), but only if that is later than the current schedule
	 * or nothing is scheduled.
	 */
	public synchronized void pushback(long ms)
	{
		long delay = Math.max(0, ms);
		if (future == null || System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay) - due > 0)
		{
			schedule(delay, 0);
		}
	}

	/**
	 * Stops the timer; nothing fires until it is scheduled again.
	 */
	public synchronized void cancel()
	{
		generation++;
		if (future != null)
		{
			future.cancel(false);
			future = null;
		}
	}

	/**
	 * True while a firing is pending.
	 */
	public synchronized boolean scheduled()
	{
		return future != null;
	}

	private void schedule(long delay, long period)
	{
		cancel();
		final long g = generation;
		this.period = period;
		this.due = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				fire(g);
			}
		};
		if (period > 0)
		{
			future = TimeOuterFirer.SCHEDULER.scheduleAtFixedRate(r, delay, period, TimeUnit.MILLISECONDS);
		}
		else
		{
			future = TimeOuterFirer.SCHEDULER.schedule(r, delay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs on the scheduler thread: hands the call to the target over to a pool thread.
	 */
	private void fire(long g)
	{
		final TimeOutable t;
		synchronized (this)
		{
			if (g != generation)
			{
				return;
			}
			if (period > 0)
			{
				due = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(period);
			}
			else
			{
				future = null;
			}
			t = target;
		}
		if (t == null)
		{
			return;
		}
		TimeOuterFirer.WORKERS.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					t.timeout(TimeOuter.this);
				}
				catch (Exception e)
				{
					Barfers.barf("TimeOuter " + name, e);
				}
			}
		});
	}
}
