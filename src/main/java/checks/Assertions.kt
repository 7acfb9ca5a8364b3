package checks

/**
 * Unlike assert, this always checks, whatever the JVM's assertion setting.
 */
object Assertions {
    /** Throws an AssertionError with [message] when [condition] is false. */
    fun check(message: String, condition: Boolean) {
        if (!condition) {
            throw AssertionError(message)
        }
    }
}
