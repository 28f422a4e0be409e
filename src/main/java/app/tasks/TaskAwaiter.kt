/*
 * Lets a coroutine suspend on a Play services Task: await returns the task's result, or throws its
 * exception or a CancellationException. A task that is already complete is resolved at once.
 * Otherwise a completion listener resumes the coroutine, and a cancelled task cancels the
 * coroutine.
 */
package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Allows you to `await` [Task] in Coroutine.
 */
suspend fun <T> Task<T>.await(): T = awaitTask(this, null)

/**
 * With a source, cancelling the waiting coroutine also cancels that source. await passes null, so
 * nothing extra is cancelled.
 */
private suspend fun <T> awaitTask(task: Task<T>, source: CancellationTokenSource?): T =
    if (task.isComplete) {
        val exception = task.exception
        when {
            exception != null -> throw exception
            task.isCanceled -> throw CancellationException("Task $task was cancelled normally.")
            else -> task.result
        }
    } else {
        suspendCancellableCoroutine { continuation ->
            task.addOnCompleteListener(TaskExecutor, OnCompleteListener {
                val exception = it.exception
                when {
                    exception != null -> continuation.resumeWithException(exception)
                    it.isCanceled -> continuation.cancel()
                    else -> continuation.resume(it.result)
                }
            })

            source?.let { continuation.invokeOnCancellation { source.cancel() } }
        }
    }
