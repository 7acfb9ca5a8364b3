package executors

import app.dispatch.ActionRunnable

import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

/** Runs at most [limit] commands at once on [delegate]; each gives its permit back when done (kind 8). */
class LimitedExecutor(private val delegate: Executor, limit: Int) : Executor {
    val permits = Semaphore(limit)

    override fun execute(command: Runnable) {
        // Blocks while limit commands run; kind 8 gives the permit back even when the command
        // throws.
        permits.acquire()
        delegate.execute(ActionRunnable(8, this, command))
    }
}

typealias ThrottledExecutor = LimitedExecutor

/** Runs commands on [delegate], noting when the last one started (kind 9). */
class TimedExecutor(private val delegate: Executor) : Executor {
    /**
     * Zero until the first command starts.
     */
    var lastRunTime = 0L

    override fun execute(command: Runnable) = delegate.execute(ActionRunnable(9, this, command))
}
