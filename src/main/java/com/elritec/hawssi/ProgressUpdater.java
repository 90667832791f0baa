package com.elritec.hawssi;

import android.os.Handler;
import android.os.Looper;

/**
 * A periodic tick on the main thread. The owner posts task once and sets running; task then runs
 * the tick and reposts itself every delay milliseconds until running is cleared (and task removed).
 */
class ProgressUpdater
{
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable task;
	/**
	 * Milliseconds between ticks. It is read at each repost, so a change applies from the next
	 * tick.
	 */
	long delay = 1000;

	ProgressUpdater(Runnable tick)
	{
		this.task = new RepeatingTask(tick);
	}

	private class RepeatingTask implements Runnable
	{
		private final Runnable tick;

		RepeatingTask(Runnable tick)
		{
			this.tick = tick;
		}

		public void run()
		{
			// Checked on every run. Clearing running ends the loop at the next tick even if the
			// task is still posted.
			if (running)
			{
				tick.run();
				handler.postDelayed(this, delay);
			}
		}
	}
}
