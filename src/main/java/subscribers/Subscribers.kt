/*
 * An event carrying any payload, and the one-method handler that receives it.
 */
package subscribers

class Event(val payload: Any?)

fun interface EventHandler {
    fun onEvent(event: Event)
}
