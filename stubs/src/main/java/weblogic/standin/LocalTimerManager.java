// Stand-in for the commonj TimerManager that WebLogic binds (not WebLogic itself): one-shot
// timers run on a scheduled thread pool; the other scheduling forms are not offered.
package weblogic.standin;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

public class LocalTimerManager implements TimerManager {

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread thread = new Thread(r, "standin-timer");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	public Timer schedule(TimerListener listener, long delay) {
		OneShotTimer timer = new OneShotTimer(listener, System.currentTimeMillis() + delay);
		timer.future = executor.schedule(() -> listener.timerExpired(timer), delay, TimeUnit.MILLISECONDS);
		return timer;
	}

	private static final class OneShotTimer implements Timer {
		private final TimerListener listener;
		private final long time;
		private volatile ScheduledFuture<?> future;

		OneShotTimer(TimerListener listener, long time) {
			this.listener = listener;
			this.time = time;
		}

		@Override
		public boolean cancel() {
			return future.cancel(false);
		}

		@Override
		public long getPeriod() {
			return 0;
		}

		@Override
		public long getScheduledExecutionTime() {
			return time;
		}

		@Override
		public TimerListener getTimerListener() {
			return listener;
		}
	}

	@Override
	public Timer schedule(TimerListener listener, long delay, long period) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Timer schedule(TimerListener listener, Date time) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Timer schedule(TimerListener listener, Date time, long period) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Timer scheduleAtFixedRate(TimerListener listener, long delay, long period) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Timer scheduleAtFixedRate(TimerListener listener, Date time, long period) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isStopped() {
		return executor.isShutdown();
	}

	/**
	 * This is fixed at false here, whereas the commonj TimerManager reports true while a stop is
	 * under way; stop in this stub only calls shutdownNow.
	 */
	@Override
	public boolean isStopping() {
		return false;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public boolean isSuspending() {
		return false;
	}

	/**
	 * This does nothing here; in commonj, resume restarts a suspended manager, but suspend always
	 * throws in this stub.
	 */
	@Override
	public void resume() {
	}

	@Override
	public void suspend() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		executor.shutdownNow();
	}

	@Override
	public boolean waitForStop(long timeout) throws InterruptedException {
		return executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
	}

	@Override
	public boolean waitForSuspend(long timeout) {
		throw new UnsupportedOperationException();
	}
}
