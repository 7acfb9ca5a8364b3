package rpc

import app.dispatch.ActionRunnable

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

data class CallStatus(val code: Int, val description: String? = null) {
    fun isOk() = code == 0
}

class HeaderKey(val name: String, val marshaller: (ByteArray) -> Any?)

/** Response headers, as raw name and value bytes. */
class Headers(private val names: List<ByteArray>, private val values: List<ByteArray>) {
    val size get() = names.size

    fun nameAt(index: Int) = names[index]

    /** The last value of [key]'s name, read by its marshaller, or null. */
    fun get(key: HeaderKey): Any? {
        // Names compare case-sensitively as ASCII; with repeated names the last one wins.
        val index = names.indexOfLast { String(it, Charsets.US_ASCII) == key.name }
        return if (index < 0) null else key.marshaller(values[index])
    }

    companion object {
        val asciiMarshaller: (ByteArray) -> Any? = { String(it, Charsets.US_ASCII) }
    }
}

/** Runs its commands on [delegate] one at a time, in order (kind 25). */
class SerializingExecutor(private val delegate: Executor) : Executor {
    /**
     * One permit: held from hand-on until kind 25 finishes the command and schedules the next.
     */
    val permits = Semaphore(1)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(command: Runnable) {
        queue.add(command)
        scheduleNext()
    }

    /** Hands the next waiting command on while no other runs. */
    fun scheduleNext() {
        // Peeks first so an empty queue never takes the permit.
        if (queue.peek() != null && permits.tryAcquire()) {
            // Another caller may have taken the command in between; the permit goes back then.
            val next = queue.poll() ?: return permits.release()
            delegate.execute(ActionRunnable(25, this, next))
        }
    }
}
