package app.tasks

import java.util.concurrent.Executor

/**
 * The executor that Task.await() hands its completion listener to: the app's serial task executor.
 */
object TaskExecutor : Executor by app.http.TaskExecutor.getInstance()
