package work

import crash.CrashReporter

/** Runnable that does one job on [target], chosen by [kind], like ActionRunnable. */
class DispatchTask(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 21) {
            // Writes a marked crash value to its file, clearing the mark.
            val metadata = target as CrashReporter.Metadata
            val reference = metadata.valueReference
            // The mark is read and cleared under the lock, so each marked value is written once.
            val value = synchronized(reference) {
                if (!reference.isMarked) {
                    return
                }
                reference.reference.also { reference.set(it, false) }
            }
            // Written outside the lock; a null value writes an empty file.
            metadata.file.writeText(value.orEmpty())
        }
    }
}
