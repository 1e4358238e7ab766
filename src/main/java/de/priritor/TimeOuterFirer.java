package de.priritor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads behind all timers. A small scheduler only keeps time; the work itself, both timer
 * callbacks and anything passed to fire(), runs on a pool of daemon threads that grows as needed,
 * so long work never holds up a timer.
 */
public class TimeOuterFirer
{
	static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, daemons("TimeOuter"));
	static final ExecutorService WORKERS = Executors.newCachedThreadPool(daemons("TimeOuterFirer"));

	private TimeOuterFirer()
	{
	}

	/**
	 * Runs r soon on a pool thread. Exceptions it throws are reported to the log.
	 */
	public static void fire(final Runnable r)
	{
		WORKERS.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					r.run();
				}
				catch (Exception e)
				{
					Barfers.barf("TimeOuterFirer", e);
				}
			}
		});
	}

	private static ThreadFactory daemons(final String name)
	{
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}
}
