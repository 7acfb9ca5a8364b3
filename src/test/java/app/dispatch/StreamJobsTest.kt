/*
 * Runs ActionRunnable once per kind under Robolectric, each test building a target and an
 * argument, calling run() and then checking the effect on the target, the shadowed system services
 * or the captured log. Logger.debugEnabled is process-wide state that one test turns on and back
 * off. Log checks use single(), none() or any(), so those tests rely on the log holding only what
 * their own run wrote.
 */
package app.dispatch

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.util.Log

import channels.MessageCodec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import platform.MultiPurposeHolder

import remote.NetworkChangeCallback
import remote.NetworkChangeReceiver
import remote.Reachability
import remote.RemoteStream
import remote.StreamCoordinator
import remote.StreamState
import remote.TypefaceCallback

import rpc.CallStatus
import rpc.Headers

import logging.Logger

import webview.JavaScriptChannelHandler

/** Kinds 0 to 6: typefaces, remote streams, network listeners and the JavaScript channel. */
@RunWith(RobolectricTestRunner::class)
class StreamJobsTest {
    /**
     * Robolectric's application, so the later cast to Application always holds.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun deliversTypefaceToCallback() {
        var delivered: Typeface? = null
        ActionRunnable(0, TypefaceCallback { delivered = it }, Typeface.DEFAULT_BOLD).run()
        assertSame(Typeface.DEFAULT_BOLD, delivered)
    }

    @Test
    fun debugLogsOnlyWhitelistedHeaders() {
        // One header the log must keep (Date) and one it must drop.
        val headers = Headers(
            listOf("Date".toByteArray(), "x-secret".toByteArray()), listOf("today".toByteArray(), "s3".toByteArray())
        )
        // Debug logging is turned on only around this run, so later tests see it off.
        Logger.debugEnabled = true
        ActionRunnable(1, StreamCallback(RemoteStream<Any>()), headers).run()
        Logger.debugEnabled = false
        // single() fails unless exactly one line was logged under the tag, and endsWith accepts
        // any prefix before the message.
        assertTrue(ShadowLog.getLogsForTag("RemoteStream").single().msg.endsWith("Stream received headers: {Date=today}"))
    }

    @Test
    fun serverCloseEndsStartedStreamInError() {
        // Started first, because the next test shows that closing a never-started stream throws.
        val stream = RemoteStream<Any>().apply { start() }
        val status = CallStatus(14, "unavailable")
        // Kind 2 is a server close with status 14, which moves the stream to Error, keeps that
        // same status object and logs one warning.
        ActionRunnable(2, StreamCallback(stream), status).run()
        assertEquals(StreamState.Error, stream.state)
        assertSame(status, stream.status)
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("RemoteStream").single().type)
    }

    @Test
    fun serverCloseOfStreamNeverStartedThrows() {
        // assertThrows returns the thrown AssertionError, so its message can be compared exactly.
        val error = assertThrows(AssertionError::class.java) {
            ActionRunnable(2, StreamCallback(RemoteStream<Any>()), CallStatus(0)).run()
        }
        assertEquals("Can't handle server close on non-started stream!", error.message)
    }

    @Test
    fun unregistersNetworkCallbackAndReceiver() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = NetworkChangeCallback {}
        val receiver = NetworkChangeReceiver {}
        // Both listeners are registered first, so the assertions show removal rather than mere
        // absence.
        manager.registerDefaultNetworkCallback(callback)
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        val holder = MultiPurposeHolder(context, manager, null, null, 0)
        // Kinds 3 and 4 share one holder: 3 removes the network callback from the manager, and 4
        // unregisters the receiver from the context.
        ActionRunnable(3, holder, callback).run()
        ActionRunnable(4, holder, receiver).run()
        assertFalse(shadowOf(manager).networkCallbacks.contains(callback))
        assertTrue(shadowOf(context as Application).registeredReceivers.none { it.broadcastReceiver === receiver })
    }

    @Test
    fun restartsStreamsWhenReachabilityContradictsState() {
        val coordinator = StreamCoordinator(RemoteStream<Any>(), RemoteStream<Any>())
        coordinator.startStreams()
        // Setup is both streams started, state 2, and the outbound stream then closed in error
        // with status 14.
        coordinator.onlineState.update(2)
        coordinator.outboundStream.close(StreamState.Error, CallStatus(14))
        ActionRunnable(5, coordinator, Reachability.UNREACHABLE).run()
        // UNREACHABLE against state 2 counts as a contradiction, so the run sets state 1, leaves
        // the network enabled, restarts both streams and clears the outbound status to null.
        assertEquals(1, coordinator.onlineState.state)
        assertTrue(coordinator.networkEnabled)
        assertTrue(coordinator.outboundStream.isStarted() && coordinator.inboundStream.isStarted())
        assertEquals(null, coordinator.outboundStream.status)
    }

    @Test
    fun noRestartWhenChangeMatchesStateOrNetworkDisabled() {
        val coordinator = StreamCoordinator(RemoteStream<Any>(), RemoteStream<Any>())
        coordinator.networkEnabled = true
        coordinator.onlineState.update(3)
        // State 3 with UNREACHABLE matches, so the state stays 3.
        ActionRunnable(5, coordinator, Reachability.UNREACHABLE).run()
        assertEquals(3, coordinator.onlineState.state)
        coordinator.networkEnabled = false
        coordinator.onlineState.update(2)
        // State 2 would restart as in the previous test, but with the network disabled the state
        // stays 2 and the outbound stream is never started.
        ActionRunnable(5, coordinator, Reachability.UNREACHABLE).run()
        assertEquals(2, coordinator.onlineState.state)
        assertFalse(coordinator.outboundStream.isStarted())
    }

    @Test
    fun postsJavaScriptMessageOnPigeonChannel() {
        val sent = ArrayList<String>()
        // Records the channel name and the encoded message of each send.
        val registrar = JavaScriptChannelHandler.Registrar { channel, message, reply ->
            sent += listOf(channel, message)
            // Replying with an encoded empty list is the success case, so no error should be
            // logged.
            reply(MessageCodec.encode(listOf<Any?>()))
        }
        val handler = JavaScriptChannelHandler(JavaScriptChannelHandler.Api(registrar))
        ActionRunnable(6, handler, "hello").run()
        assertEquals("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", sent[0])
        // The payload decodes to the handler's identity hash code followed by the message text.
        assertEquals(listOf(System.identityHashCode(handler), "hello"), MessageCodec.decode(sent[1]))
        assertTrue(ShadowLog.getLogs().none { it.type == Log.ERROR })
    }

    @Test
    fun replyThatIsNotAListLogsFailure() {
        // A null reply is not a list, so the run logs an error instead of throwing.
        val registrar = JavaScriptChannelHandler.Registrar { _, _, reply -> reply(null) }
        ActionRunnable(6, JavaScriptChannelHandler(JavaScriptChannelHandler.Api(registrar)), "hello").run()
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains("No connection on the channel.") })
    }
}
