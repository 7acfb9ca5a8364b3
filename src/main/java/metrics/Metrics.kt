/*
 * A mutable builder collects a trace's name and microsecond duration, then build makes the
 * immutable TraceMetric.
 */
package metrics

enum class ProcessState { FOREGROUND_BACKGROUND }

data class TraceMetric(val name: String?, val durationUs: Long)

class TraceMetricBuilder {
    var name: String? = null
    var durationUs = 0L

    fun build() = TraceMetric(name, durationUs)
}
