package webview

import android.util.Log

import channels.ChannelMessenger
import channels.MessageCodec

/** Posts a JavaScript channel's messages to the Dart side through its [api] (kind 6). */
class JavaScriptChannelHandler(val api: Api) {
    class Api(val registrar: Registrar)

    class Registrar(val messenger: ChannelMessenger) {
        /**
         * Always the one shared MessageCodec object.
         */
        fun codec() = MessageCodec
    }
}

/** Result of a channel call; kind 1 logs a failed one. */
class ResultCallback(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        val error = result.exceptionOrNull()
        // Only kind 1 logs; other kinds drop failures, and success is never logged.
        if (kind == 1 && error != null) {
            Log.e("JavaScriptChannel", "Failed to post a message: ${error.message}", error)
        }
    }
}
