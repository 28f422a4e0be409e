/*
 * A single shared instance queues tasks and hands them one at a time to a fixed thread pool.
 * execute wraps each task so that its finally block calls runNext, which polls the next task and
 * submits it. activeTask holds the task in flight, and both methods synchronize on the instance to
 * guard the queue and that field.
 */
package app.http;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import android.util.Log;

/** Runs queued tasks one after another on a fixed thread pool. */
public class TaskExecutor implements Executor {

	public static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * On a 4-core device this gives 4*2+1 = 9 threads. Only one queued task runs at a time,
	 * though, because the next one starts only after the previous finishes.
	 */
	public static final int poolSize = cpuCount * 2 + 1;
	
	public static TaskExecutor instance = new TaskExecutor();

	public final Queue<Runnable> taskQueue;

	public final Executor executor;

	public Runnable activeTask;

	public static synchronized TaskExecutor getInstance() { return instance; }

	public TaskExecutor() {
		taskQueue = new LinkedList<Runnable>();
		executor = Executors.newFixedThreadPool(poolSize);
	}

	public synchronized void execute(final Runnable task) {
		try {
			taskQueue.add(new Runnable() {
				public void run() {
					try {
						task.run();
					} catch (Throwable t) {
						Log.e("TaskExecutor", "Could not run this task", t);
					} finally {
						// Runs even when the task throws, so one failing task does not stall the
						// queue.
						runNext();
					}
				}
			});
			// Starts the queue only when nothing is in flight. Otherwise the new task waits for
			// the running one's runNext.
			if (activeTask == null) {
				runNext();
			}
		} catch (IllegalStateException e) {
			Log.e("TaskExecutor", "could not add in queue", e);
		} catch (Throwable t) {
			Log.e("TaskExecutor", "Exception to add in queue", t);
		}
	}

	public final synchronized void runNext() {
		try {
			activeTask = taskQueue.poll();
			if (activeTask != null) {
				executor.execute(activeTask);
			}
		} catch (RejectedExecutionException e) {
			Log.e("TaskExecutor", "add in queue back and try again", e);
			// A rejected task goes back to the tail of the queue.
			if (activeTask != null) {
				taskQueue.add(activeTask);
			}
		} catch (Throwable t) {
			Log.e("TaskExecutor", "Exception to run this task", t);
		}
	}
}
