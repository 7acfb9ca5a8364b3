package events

/** Hands each event to [consumer]; [next] is the sink that kind 11 forwards to. */
class EventSink(val next: EventSink?, private val consumer: (Any?) -> Unit) {
    /**
     * The consumer runs on the calling thread, and its exceptions reach the caller.
     */
    fun accept(event: Any?) = consumer(event)
}
