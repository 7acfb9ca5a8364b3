package listeners

import java.util.ArrayList

/** Forwards results to its [receiver] (kind 16). */
class ResultForwarder(val receiver: Receiver) {
    fun interface Receiver {
        /**
         * Gets the very list handed to kind 16, not a copy.
         */
        fun deliver(results: ArrayList<*>)
    }
}
