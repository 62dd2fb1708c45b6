package com.fenvevio.sholawatnissasabyan;

import android.os.Handler;

/**
 * Runs a task every half second between start() and stop(), such as blinking the time of a paused
 * track.
 */
public class BlinkController
{
	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
