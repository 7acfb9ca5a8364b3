package threads

import android.os.StrictMode

import java.util.concurrent.CompletableFuture

import tasks.TaskFuture

class TaskResult : CompletableFuture<Any?>(), TaskFuture {
    /**
     * Returns false and changes nothing once the future is already complete.
     */
    fun set(value: Any?) = complete(value)

    fun setException(e: Throwable) = completeExceptionally(e)
}

/** Thread priority and StrictMode policy that a command runs with (kind 23). */
class ThreadSettings(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)
