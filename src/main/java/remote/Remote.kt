package remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network

import rpc.CallStatus

/** Lower-case names of the response headers that debug logs may show. */
object HeaderWhitelist {
    /**
     * Entries are lower-case, so header names must be lower-cased before lookup.
     */
    val names = setOf(
        "date", "x-google-backends", "x-google-netmon-label", "x-google-service", "x-google-gfe-request-trace"
    )
}

enum class Reachability { REACHABLE, UNREACHABLE }

class NetworkChangeCallback(private val listener: (Reachability) -> Unit) : ConnectivityManager.NetworkCallback() {
    /**
     * Reported per network: losing one gives UNREACHABLE even while another is still up.
     */
    override fun onAvailable(network: Network) = listener(Reachability.REACHABLE)

    override fun onLost(network: Network) = listener(Reachability.UNREACHABLE)
}

/** Reports the active network's state on each connectivity broadcast. */
class NetworkChangeReceiver(private val listener: (Reachability) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as unreachable, like one that isn't connected.
        val connected = manager.activeNetworkInfo?.isConnected == true
        listener(if (connected) Reachability.REACHABLE else Reachability.UNREACHABLE)
    }
}

fun interface TypefaceCallback {
    fun onTypeface(typeface: Typeface)
}

enum class StreamState { Initial, Open, Error }

/** One remote call's stream: [state], and the [status] it was last closed with. */
class RemoteStream<T> {
    var state = StreamState.Initial
    var status: CallStatus? = null

    fun start() {
        state = StreamState.Open
    }

    /**
     * Only Open counts as started; Initial and Error don't.
     */
    fun isStarted() = state == StreamState.Open

    fun close(state: StreamState, status: CallStatus?) {
        this.state = state
        this.status = status
    }

    /** Forgets the last status. */
    fun reset() {
        // Leaves the state as it is.
        status = null
    }
}

/** Runs the two streams of the remote store while the network is enabled. */
class StreamCoordinator(val outboundStream: RemoteStream<*>, val inboundStream: RemoteStream<*>) {
    val onlineState = OnlineState()
    var networkEnabled = false

    fun startStreams() {
        // Stays true after stopStreams, which doesn't reset it.
        networkEnabled = true
        outboundStream.start()
        inboundStream.start()
    }

    fun stopStreams() {
        // Back to Initial with no status, unlike a close with Error.
        outboundStream.close(StreamState.Initial, null)
        inboundStream.close(StreamState.Initial, null)
    }

    /** 1 unknown, 2 online, 3 offline. */
    class OnlineState {
        /**
         * Starts as unknown.
         */
        var state = 1

        fun update(state: Int) {
            this.state = state
        }
    }
}
