/*
 * Repeats a task on the main looper every 500 ms: start schedules the first run one interval
 * later, each tick runs the task and posts itself again, and stop removes the pending tick.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop() (blinks the time
 * while playback is paused).
 */
final class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			// The task runs before the next tick is posted, so a task that throws ends the chain.
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		// Removing first keeps a single chain running when start is called twice.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}
