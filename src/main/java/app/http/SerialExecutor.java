package app.http;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import android.util.Log;

/** Runs queued tasks one after another on the shared thread pool. */
public class SerialExecutor implements Executor {

	public final Queue<Runnable> taskQueue;

	public final Executor executor;

	/**
	 * This is non-null while a task runs. execute starts the queue only when it is null.
	 */
	public Runnable activeTask;

	public SerialExecutor() {
		taskQueue = new LinkedList<Runnable>();
		executor = AsyncTask.THREAD_POOL_EXECUTOR;
	}

	public synchronized void execute(final Runnable task) {
		try {
			// The wrapper calls runNext in finally, so a throwing task still hands over to the
			// next one and queued tasks never overlap.
			taskQueue.add(new Runnable() {
				public void run() {
					try {
						task.run();
					} catch (Throwable t) {
						Log.e("SerialExecutor", "Could not run this task", t);
					} finally {
						runNext();
					}
				}
			});
			if (activeTask == null) {
				runNext();
			}
		} catch (IllegalStateException e) {
			Log.e("SerialExecutor", "could not add in queue", e);
		} catch (Throwable t) {
			Log.e("SerialExecutor", "Exception to add in queue", t);
		}
	}

	public final synchronized void runNext() {
		try {
			activeTask = taskQueue.poll();
			if (activeTask != null) {
				executor.execute(activeTask);
			}
		} catch (RejectedExecutionException e) {
			// A rejected task goes back to the tail of the queue, and activeTask is cleared so the
			// next execute starts the queue again.
			Log.e("SerialExecutor", "add in queue back and try again", e);
			if (activeTask != null) {
				taskQueue.add(activeTask);
			}
			activeTask = null;
		} catch (Throwable t) {
			Log.e("SerialExecutor", "Exception to run this task", t);
		}
	}
}
