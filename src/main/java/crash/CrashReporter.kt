package crash

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicMarkableReference

import workers.WorkerSet

typealias KeyValueStore = ConcurrentHashMap<String, Any>

/** Keeps the user value of a crash report's session; a marked value is still to be written to disk. */
class CrashReporter(val session: Session) {
    class Session(val metadata: Metadata)

    class Metadata(val file: File, val workers: WorkerSet) {
        /**
         * Marked means not yet written; kind 21 clears the mark under this reference's lock.
         */
        val valueReference = AtomicMarkableReference<String?>(null, false)
    }
}
