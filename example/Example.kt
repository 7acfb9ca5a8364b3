/*
 * Runs the dispatch code from a plain main. Two commands go through a serializing wrapper onto one
 * worker thread, then a Callable's value goes into a Task.
 */
import app.dispatch.ActionRunnable

import com.google.android.gms.tasks.TaskCompletionSource

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import rpc.SerializingExecutor

/** Runs two commands one at a time through a SerializingExecutor, then kind 7 into a TaskCompletionSource. */
fun main() {
    val worker = Executors.newSingleThreadExecutor()
    val executor = SerializingExecutor(worker)
    val done = CountDownLatch(2)
    executor.execute { println("first command ran"); done.countDown() }
    executor.execute { println("second command ran"); done.countDown() }
    // Blocks until both commands have counted down, so the worker is shut down only after both
    // have run.
    done.await()
    worker.shutdown()

    val source = TaskCompletionSource<Any?>()
    ActionRunnable(7, source, Callable { 6 * 7 }).run()
    println("kind 7 put ${source.task.result} into the task")
}
