// Stand-in for the host's API factory: the thread API and the scheduler API, both running jobs on executors.
package com.calvodex.passtrix.framework.factory;

import com.adventnet.passtrix.tasks.PMPTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasstrixAPIFactory {
	private static final Logger LOGGER = Logger.getLogger(PasstrixAPIFactory.class.getName());
	private static final ThreadsAPI THREADS = new ThreadsAPI();
	private static final SchedulerAPI SCHEDULER = new SchedulerAPI();

	public static ThreadsAPI getThreadsApi() {
		return THREADS;
	}

	public static SchedulerAPI getSchedulerAPI() {
		return SCHEDULER;
	}

	private static ScheduledExecutorService newExecutor(String name, int threads) {
		return Executors.newScheduledThreadPool(threads, r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	/** One-off background jobs. */
	public static class ThreadsAPI {
		private final ScheduledExecutorService executor = newExecutor("pmp-job", 4);

		/** Runs the job on the executor after delayMillis. */
		public void postNewJob(Runnable job, long delayMillis) {
			executor.schedule(() -> {
				try {
					job.run();
				} catch (Throwable t) {
					LOGGER.log(Level.SEVERE, "Job " + job.getClass().getName() + " failed", t);
				}
			}, delayMillis, TimeUnit.MILLISECONDS);
		}
	}

	/** Repeating tasks: each run gets a new instance id that maps back to its schedule id while it runs. */
	public static class SchedulerAPI {
		private final ScheduledExecutorService executor = newExecutor("pmp-scheduler", 2);
		private final AtomicLong ids = new AtomicLong();
		private final Map<Long, Long> scheduleOfInstance = new ConcurrentHashMap<>();
		private final Map<Long, ScheduledFuture<?>> schedules = new ConcurrentHashMap<>();

		/** Runs task.executePMPTask every period after initialDelay; returns the schedule id. */
		public Long schedule(PMPTask task, long initialDelay, long period, TimeUnit unit) {
			Long scheduleId = ids.incrementAndGet();
			schedules.put(scheduleId, executor.scheduleWithFixedDelay(() -> {
				Long instanceId = ids.incrementAndGet();
				scheduleOfInstance.put(instanceId, scheduleId);
				try {
					task.executePMPTask(instanceId);
				} catch (Throwable t) {
					LOGGER.log(Level.SEVERE, "Task " + task.getClass().getName() + " failed", t);
				} finally {
					scheduleOfInstance.remove(instanceId);
				}
			}, initialDelay, period, unit));
			return scheduleId;
		}

		public void unschedule(Long scheduleId) {
			ScheduledFuture<?> future = schedules.remove(scheduleId);
			if (future != null) {
				future.cancel(false);
			}
		}

		/** Null when the instance is not a running scheduled task. */
		public Long getScheduleIdByInstanceId(Long instanceId) {
			return instanceId == null ? null : scheduleOfInstance.get(instanceId);
		}
	}
}
