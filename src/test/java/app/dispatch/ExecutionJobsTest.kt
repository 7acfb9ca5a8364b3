/*
 * Robolectric tests that build an ActionRunnable per kind, run it on the test thread, and check
 * what it left in the object they handed in. Executors here either run commands inline or collect
 * them in a deque, so each test decides when a wrapped command runs.
 */
package app.dispatch

import android.os.Process
import android.os.StrictMode

import com.google.android.gms.tasks.TaskCompletionSource

import completion.Completer

import events.EventSink

import executors.LimitedExecutor
import executors.TimedExecutor

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import platform.ResultComputation

import rpc.SerializingExecutor

import threads.ThreadSettings

/** Kinds 7 to 11, 19 and 23 to 25: callables into tasks, executors and events. */
@RunWith(RobolectricTestRunner::class)
class ExecutionJobsTest {
    @Test
    fun runsCallableIntoTask() {
        val source = TaskCompletionSource<Any?>()
        ActionRunnable(7, source, Callable { 42 }).run()
        assertEquals(42, source.task.result)
    }

    @Test
    fun throwingCallableFailsTaskAndReturns() {
        val source = TaskCompletionSource<Any?>()
        val error = IOException("boom")
        // The test expects the callable's own exception, unwrapped, as the task's failure, and
        // expects run to return instead of throwing.
        ActionRunnable(7, source, Callable { throw error }).run()
        assertSame(error, source.task.exception)
    }

    @Test
    fun limitedExecutorRunsCommandsAndGivesPermitBack() {
        val ran = ArrayList<Int>()
        // There is one permit and the delegate runs inline. Each command must give its permit back
        // before the next execute can acquire it, or the second call would block forever.
        val executor = LimitedExecutor(Executor { it.run() }, 1)
        executor.execute { ran += 1 }
        executor.execute { ran += 2 }
        // Takes the only permit by hand so kind 10 has one to give back; afterwards exactly one is
        // free again.
        executor.permits.acquire()
        ActionRunnable(10, executor, Runnable { ran += 3 }).run()
        assertEquals(listOf(1, 2, 3), ran)
        assertEquals(1, executor.permits.availablePermits())
        // The exception escapes execute, yet the permit must still come back, which the tryAcquire
        // on the next line checks.
        assertThrows(IllegalStateException::class.java) { executor.execute { throw IllegalStateException() } }
        assertTrue(executor.permits.tryAcquire())
        assertThrows(IllegalStateException::class.java) {
            ActionRunnable(10, executor, Runnable { throw IllegalStateException() }).run()
        }
        assertEquals(1, executor.permits.availablePermits())
    }

    @Test
    fun timedExecutorNotesLastRun() {
        var ran = false
        val executor = TimedExecutor(Executor { it.run() })
        // lastRunTime starts at 0, so any positive value shows that kind 9 stamped a time.
        executor.execute { ran = true }
        assertTrue(ran && executor.lastRunTime > 0)
    }

    @Test
    fun forwardsEventToNextSink() {
        var received: Any? = null
        // The outer sink's consumer ignores events and only the inner one records them, so the
        // result shows that kind 11 hands the event to next.
        ActionRunnable(11, EventSink(EventSink(null) { received = it }) {}, "event").run()
        assertEquals("event", received)
    }

    @Test
    fun runsComputationIntoTask() {
        val source = TaskCompletionSource<Any?>()
        // Kind 19 takes the computation first and the task source second, the reverse of kind 7.
        ActionRunnable(19, ResultComputation { "value" }, source).run()
        assertEquals("value", source.task.result)
    }

    @Test
    fun throwingComputationFailsTask() {
        val source = TaskCompletionSource<Any?>()
        val error = IllegalStateException("boom")
        ActionRunnable(19, ResultComputation { throw error }, source).run()
        assertSame(error, source.task.exception)
    }

    @Test
    fun runsCommandWithPriorityAndPolicy() {
        var ran = false
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskWrites().build()
        // Priority and policy are read on this same thread after run, so kind 23 is expected to
        // leave both in force.
        ActionRunnable(23, ThreadSettings(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable { ran = true }).run()
        val inForce = StrictMode.getThreadPolicy().toString()
        // The reset comes before any assertion, so a failing check can't leave disk-write
        // detection on the test thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        assertTrue(ran)
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, Process.getThreadPriority(Process.myTid()))
        assertEquals(policy.toString(), inForce)
    }

    @Test
    fun runsCallableIntoCompleterFuture() {
        val completer = Completer()
        ActionRunnable(24, Callable { 5 }, completer).run()
        assertEquals(5, completer.future.get())
    }

    @Test
    fun throwingCallableFailsCompleterFuture() {
        val completer = Completer()
        val error = IOException("boom")
        ActionRunnable(24, Callable { throw error }, completer).run()
        // CompletableFuture.get wraps a failure in ExecutionException; the original IOException is
        // expected as its cause.
        assertSame(error, assertThrows(ExecutionException::class.java) { completer.future.get() }.cause)
    }

    @Test
    fun serializingExecutorRunsCommandsOneAtATime() {
        val ran = ArrayList<Int>()
        val handedOn = ArrayDeque<Runnable>()
        val executor = SerializingExecutor { handedOn.add(it) }
        executor.execute { ran += 1 }
        executor.execute { ran += 2 }
        // Only the first command is handed on; the second waits in the executor's queue while the
        // single permit is held.
        assertEquals(1, handedOn.size)
        handedOn.removeFirst().run()
        // Running the first wrapped command must hand the second on, or the deque would be empty
        // here and removeFirst would throw.
        handedOn.removeFirst().run()
        assertEquals(listOf(1, 2), ran)
    }

    @Test
    fun throwingCommandStillFreesPermitForNext() {
        var ran = false
        val handedOn = ArrayDeque<Runnable>()
        val executor = SerializingExecutor { handedOn.add(it) }
        executor.execute { throw IllegalStateException("boom") }
        executor.execute { ran = true }
        // Even though the first command throws out of its wrapper, the second must already be in
        // the deque. This shows the permit is freed and the next command scheduled on failure too.
        assertThrows(IllegalStateException::class.java) { handedOn.removeFirst().run() }
        handedOn.removeFirst().run()
        assertTrue(ran)
    }
}
