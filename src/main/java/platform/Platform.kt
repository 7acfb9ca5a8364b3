package platform

import android.content.Intent

import channels.ChannelMessenger
import channels.MessageCodec

import replies.ReplyHandler

fun interface IntentHandler {
    fun handleIntent(intent: Intent)
}

fun interface ResultComputation {
    fun compute(): Any?
}

/**
 * Holds up to four objects for one use, named by [kind]: a Context and its ConnectivityManager (kinds 3, 4), or
 * as kind 23, a message channel: messenger, channel name, codec and task queue.
 */
class MultiPurposeHolder(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val kind: Int) {
    /** Sends [message] on the channel and hands the decoded answer to [reply]. */
    fun send(message: Any?, reply: ReplyHandler) {
        // Kind 23 layout: first is the messenger, second the channel name, third the codec. For a
        // holder of another kind these casts throw ClassCastException.
        val codec = third as MessageCodec
        (first as ChannelMessenger).send(second as String, codec.encode(message)) { answer ->
            reply.reply(codec.decode(answer))
        }
    }
}
