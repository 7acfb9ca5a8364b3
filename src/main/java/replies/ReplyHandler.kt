package replies

import webview.ResultCallback

/** Turns a channel's reply into a result for [callback] (kind 20). */
class ReplyHandler(val callback: ResultCallback, val kind: Int) {
    /** Not a list: no connection; a list of more than one item: an error code and message; else success. */
    fun reply(reply: Any?) {
        if (reply !is List<*>) {
            callback(Result.failure(IllegalStateException("No connection on the channel.")))
        } else if (reply.size > 1) {
            callback(Result.failure(IllegalStateException("${reply[0]}: ${reply[1]}")))
        } else {
            callback(Result.success(Unit))
        }
    }
}
