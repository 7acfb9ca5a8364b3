package channels

import org.json.JSONArray
import org.json.JSONObject

/** The Flutter engine's messenger, handed in by the caller: sends [message] on [channel] and hands on the answer. */
fun interface ChannelMessenger {
    fun send(channel: String, message: String, reply: (String?) -> Unit)
}

/**
 * JSON codec of channel messages; the message travels as a one-item JSON array. Lists stay lists, null, strings,
 * numbers and booleans stay, and any other object goes as its identity hash.
 */
object MessageCodec {
    fun encode(message: Any?): String = JSONArray().put(toJson(message)).toString()

    /**
     * Null stays null; otherwise the single array item that encode wrapped is read.
     */
    fun decode(message: String?): Any? = if (message == null) null else fromJson(JSONArray(message).get(0))

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is List<*> -> JSONArray(value.map { toJson(it) })
        is String, is Number, is Boolean -> value
        else -> System.identityHashCode(value)
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        else -> value
    }
}
