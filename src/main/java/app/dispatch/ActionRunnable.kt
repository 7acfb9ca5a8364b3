/*
 * Runs one of several small jobs from a single Runnable. The integer kind picks a branch of run:
 * 29 numbered kinds plus a fallback for any other value. Each branch casts target and argument to
 * the types it expects and acts on them. The instance holds only these three constructor values,
 * so any state a job changes lives in the objects passed as target. If kind and the runtime types
 * of target or argument do not match, run fails with a ClassCastException.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Looper
import android.os.StrictMode
import android.util.Log

import appcheck.AppCheckTokenManager
import appcheck.StoredToken
import appcheck.TokenStorage

import checks.Assertions

import collections.ListUtils

import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.ApiExceptionMapper
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.perf.metrics.AppStartTrace

import completion.Completer

import components.LateProvider
import components.LazyCollection

import crash.CrashReporter
import crash.KeyValueStore

import enums.EnumValues

import events.EventSink

import executors.LimitedExecutor
import executors.ThrottledExecutor
import executors.TimedExecutor

import inject.ProviderHandler
import inject.ValueProvider

import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Callable

import listeners.ResultForwarder

import logging.Logger

import metrics.ProcessState
import metrics.TraceMetricBuilder

import org.json.JSONException
import org.json.JSONObject

import perf.PerfPreferencesHolder

import platform.IntentHandler
import platform.MultiPurposeHolder
import platform.ResultComputation

import playservices.PlayServicesAvailability
import playservices.PlayServicesChecker

import remote.HeaderWhitelist
import remote.NetworkChangeCallback
import remote.NetworkChangeReceiver
import remote.Reachability
import remote.StreamCoordinator
import remote.StreamState
import remote.TypefaceCallback

import replies.ReplyHandler

import rpc.CallStatus
import rpc.HeaderKey
import rpc.Headers
import rpc.SerializingExecutor

import safetynet.SafetyNetApiClient
import safetynet.SafetyNetApis

import subscribers.Event
import subscribers.EventHandler

import tasks.TaskBinding
import tasks.TaskRegistry
import tasks.TrackedTask

import text.KeyUtils

import threads.ThreadSettings

import webview.JavaScriptChannelHandler
import webview.ResultCallback

import work.DispatchTask

/**
 * Runnable that performs one of several small tasks, chosen by [kind],
 * on [target] with [argument].
 */
class ActionRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    /**
     * Fixes kind to 17, so run checks Play services for the given context and completes the source
     * with a client or with an error.
     */
    constructor(context: Context, source: TaskCompletionSource<*>) : this(17, context, source) {
        PlayServicesAvailability.lock
    }

    /**
     * Moves the task from pendingTasks to activeTasks under the registry lock. It then calls
     * update on the task and on every task that was active before the move. The snapshot is a copy
     * taken before the add, so the loop walks the earlier members rather than the live set.
     */
    private fun updateTaskSets() {
        val registry = target as TaskRegistry
        val task = argument as TrackedTask
        synchronized(registry) {
            val previouslyActive = HashSet(registry.activeTasks)
            registry.pendingTasks.remove(task)
            registry.activeTasks.add(task)
            val binding = task.binding
            val completer = binding?.completer
            // The key entry is removed unless the binding exists and its completer's future is
            // already done; a binding whose key is null removes nothing.
            if (binding == null || completer == null || !completer.future.isDone()) {
                if (task.binding?.key() != null) {
                    registry.tasksByKey.remove(task.binding?.key())
                }
            }
            registry.update(task)
            previouslyActive.forEach { registry.update(it) }
        }
    }

    /**
     * Installs provider as the delegate exactly once and passes it to the handler that was
     * waiting. A delegate other than EMPTY means provide already ran, so it throws. The swap under
     * the lock also clears the stored handler, and handle is then called outside the lock.
     */
    private fun provideResult() {
        val lateProvider = target as LateProvider
        val provider = argument as ValueProvider
        if (lateProvider.delegate !== LateProvider.EMPTY) {
            throw IllegalStateException("provide() can be called only once.")
        }
        val handler: ProviderHandler
        synchronized(lateProvider) {
            handler = lateProvider.handler
            lateProvider.handler = null
            lateProvider.delegate = provider
        }
        handler.handle(provider)
    }

    /**
     * While values is null, the provider is queued in pendingProviders. Once values exists, the
     * provider's value is fetched at once and added. The null check and the add happen under the
     * collection's lock, as one step for any code that locks the same collection.
     */
    private fun deliverItem() {
        val lazyCollection = target as LazyCollection
        val provider = argument as ValueProvider
        synchronized(lazyCollection) {
            val values = lazyCollection.values
            if (values == null) {
                lazyCollection.pendingProviders.add(provider)
            } else {
                values.add(provider.get())
            }
        }
    }

    /**
     * Dispatches on kind; the else branch takes every kind above 28 as well as negative values.
     */
    override fun run() {
        when (this.kind) {
            0 -> {
                (this.target as TypefaceCallback).onTypeface(this.argument as Typeface)
            }
            // Logs received headers only when debug logging is on. Only headers whose lowercased
            // name appears in HeaderWhitelist.names are logged, and nothing is logged when none
            // match.
            1 -> {
                val streamCallback = this.target as StreamCallback
                if (Logger.isDebugEnabled()) {
                    val shownHeaders = HashMap<String, String?>()
                    val headers = this.argument as Headers
                    val headerNames: Set<String> = if (headers.size == 0) {
                        Collections.emptySet()
                    } else {
                        Collections.unmodifiableSet(HashSet<String>(headers.size).also { names ->
                            for (index in 0 until headers.size) {
                                // This String constructor builds the name from raw bytes with a
                                // high byte of zero, one character per byte.
                                names.add(java.lang.String(headers.nameAt(index), 0).toString())
                            }
                        })
                    }
                    headerNames.forEach { name ->
                        if (HeaderWhitelist.names.contains(name.lowercase(Locale.ENGLISH))) {
                            // Values are read back through the ASCII marshaller, so each logged
                            // value is a String or null.
                            shownHeaders[name] = headers.get(HeaderKey(name, Headers.asciiMarshaller)) as String?
                        }
                    }
                    if (shownHeaders.isNotEmpty()) {
                        val stream = streamCallback.stream
                        Logger.log(
                            1, stream.javaClass.simpleName, "(%x) Stream received headers: %s",
                            System.identityHashCode(stream), shownHeaders
                        )
                    }
                }
            }
            // Handles a server close. An OK status logs at level 1 and any other status logs at
            // level 2 with the status. The stream must already be started before it is closed with
            // state Error and that status.
            2 -> {
                val streamCallback = this.target as StreamCallback
                val status = this.argument as CallStatus
                val stream = streamCallback.stream
                if (status.isOk()) {
                    Logger.log(
                        1, stream.javaClass.simpleName, "(%x) Stream closed.",
                        System.identityHashCode(stream)
                    )
                } else {
                    Logger.log(
                        2, stream.javaClass.simpleName, "(%x) Stream closed with status: %s.",
                        System.identityHashCode(stream), status
                    )
                }
                Assertions.check("Can't handle server close on non-started stream!", stream.isStarted())
                stream.close(StreamState.Error, status)
            }
            // The ConnectivityManager comes from the holder's second slot; kind 4 uses the first
            // slot for the Context.
            3 -> {
                ((this.target as MultiPurposeHolder).second as ConnectivityManager)
                    .unregisterNetworkCallback(this.argument as NetworkChangeCallback)
            }
            4 -> {
                ((this.target as MultiPurposeHolder).first as Context)
                    .unregisterReceiver(this.argument as NetworkChangeReceiver)
            }
            // Restarts streams only while networkEnabled is set and the pair is neither REACHABLE
            // with tracker state 2 nor UNREACHABLE with tracker state 3. For example, REACHABLE
            // while the state is 3 restarts.
            5 -> {
                val coordinator = this.target as StreamCoordinator
                val reachability = this.argument as Reachability
                val tracker = coordinator.onlineState
                if ((reachability != Reachability.REACHABLE || !EnumValues.sameValue(tracker.state, 2)) &&
                    (reachability != Reachability.UNREACHABLE || !EnumValues.sameValue(tracker.state, 3)) &&
                    coordinator.networkEnabled
                ) {
                    Logger.log(1, "RemoteStore", "Restarting streams for network reachability change.")
                    // Streams are stopped, the tracker is set to 1, and both streams are reset
                    // before startStreams runs, so the restart begins from reset streams.
                    coordinator.networkEnabled = false
                    coordinator.stopStreams()
                    tracker.update(1)
                    coordinator.outboundStream.reset()
                    coordinator.inboundStream.reset()
                    coordinator.startStreams()
                }
            }
            // Sends a two-element list, channel then message, through a holder built from the
            // messenger, the channel name and the codec. Any reply goes to a ResultCallback
            // wrapped in a ReplyHandler.
            6 -> {
                val callback = ResultCallback(1)
                val channel = this.target as JavaScriptChannelHandler
                val api = channel.api
                val message = this.argument as String
                val registrar = api.registrar
                val codec = registrar.codec()
                val messenger = registrar.messenger
                MultiPurposeHolder(
                    messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null,
                    23
                ).send(ListUtils.listOf(channel, message), ReplyHandler(callback, 20))
            }
            // Completes the source with the callable's result, or with the exception it throws.
            7 -> {
                try {
                    (this.target as TaskCompletionSource<Any?>).setResult((this.argument as Callable<*>).call())
                } catch (e: Exception) {
                    (this.target as TaskCompletionSource<Any?>).setException(e)
                }
            }
            // The permit is released in finally, so a task that throws still returns its permit.
            8 -> {
                val limitedExecutor = this.target as LimitedExecutor
                try {
                    (this.argument as Runnable).run()
                } finally {
                    limitedExecutor.permits.release()
                }
            }
            // Records the time in milliseconds before running, so lastRunTime marks when the task
            // started, not when it finished.
            9 -> {
                val timedExecutor = this.target as TimedExecutor
                timedExecutor.lastRunTime = Date().time
                (this.argument as Runnable).run()
            }
            10 -> {
                val throttledExecutor = this.target as ThrottledExecutor
                try {
                    (this.argument as Runnable).run()
                } finally {
                    throttledExecutor.permits.release()
                }
            }
            // Passes argument on to the sink stored in the target's next field.
            11 -> {
                ((this.target as EventSink).next as EventSink).accept(this.argument)
            }
            // Loads the stored token. Both the type and the token string must be present.
            // DEFAULT_APP_CHECK_TOKEN gives type value 1, UNKNOWN_APP_CHECK_TOKEN keeps 2, and any
            // other type throws. The argument source is completed with null whether or not a token
            // loaded.
            12 -> {
                val tokenManager = this.target as AppCheckTokenManager
                val tag = TokenStorage.logger.tag
                val preferences = tokenManager.storage.preferences
                val tokenType = (preferences.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val tokenString = (preferences.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                var token: StoredToken? = null
                if (tokenType != null && tokenString != null) {
                    try {
                        var typeValue = 2
                        if (tokenType == "DEFAULT_APP_CHECK_TOKEN") {
                            typeValue = 1
                        } else if (tokenType != "UNKNOWN_APP_CHECK_TOKEN") {
                            throw IllegalArgumentException(
                                "No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType." + tokenType
                            )
                        }
                        // Ordinal 0 uses StoredToken.fromJson and ordinal 1 uses fromRawToken; any
                        // other ordinal only logs, leaving token null.
                        val ordinal = EnumValues.ordinalOf(typeValue)
                        if (ordinal == 0) {
                            token = StoredToken.fromJson(tokenString)
                        } else if (ordinal == 1) {
                            token = StoredToken.fromRawToken(tokenString)
                        } else {
                            Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e(tag, "Failed to parse TokenType of stored token  with type [$tokenType]" +
                                " with exception: ${e.message}", null)
                        (preferences.get() as SharedPreferences).edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE")
                            .apply()
                    }
                }

                // When nothing loaded, the previous cachedToken is kept.
                if (token != null) {
                    tokenManager.cachedToken = token
                }
                (this.argument as TaskCompletionSource<Any?>).setResult(null)
            }
            // Saves the token as JSON holding token, receivedAt and expiresIn, with type
            // DEFAULT_APP_CHECK_TOKEN. If serializing fails, serialized stays null and the token
            // key is written as null while the type is still set.
            13 -> {
                val storage = (this.target as AppCheckTokenManager).storage
                val token = this.argument as StoredToken
                val preferences = storage.preferences
                if (token is StoredToken) {
                    val edit = (preferences.get() as SharedPreferences).edit()
                    var serialized: String? = null
                    try {
                        val json = JSONObject()
                        json.put("token", token.token)
                        json.put("receivedAt", token.receivedAt)
                        json.put("expiresIn", token.expiresIn)
                        serialized = json.toString()
                    } catch (e: JSONException) {
                        Log.e("K2.b", "Could not serialize token: ${e.message}")
                    }
                    edit.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
                        .apply()
                } else {
                    (preferences.get() as SharedPreferences).edit()
                        .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token.token)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
                        .apply()
                }
            }
            // onAttach runs before the binding is stored on the task, and onBound runs after, so
            // onBound sees the new binding.
            14 -> {
                val task = this.target as TrackedTask
                val binding = this.argument as TaskBinding
                binding.onAttach.run()
                task.binding = binding
                task.onBound.run()
            }
            15 -> {
                this.updateTaskSets()
            }
            16 -> {
                (this.target as ResultForwarder).receiver.deliver(this.argument as ArrayList<*>)
            }
            // A status of 0 builds a SafetyNet client using the main looper and an
            // ApiExceptionMapper, then completes the source with it. Any other status fails the
            // source with an IllegalStateException naming the cause. For example, status 2 adds
            // "The installed version of Google Play services is out of date.", and a status with
            // no case adds "Unknown error."
            17 -> {
                val minimumVersion = PlayServicesChecker.minimumVersion
                val checker = PlayServicesAvailability.instance
                val context = this.target as Context
                val status = checker.checkAvailability(context, minimumVersion)
                val source = this.argument as TaskCompletionSource<Any?>
                if (status == 0) {
                    val api = SafetyNetApis.api
                    val exceptionMapper = ApiExceptionMapper()
                    val mainLooper = Looper.getMainLooper()
                    val settings = GoogleApi.Settings.Builder().setMapper(exceptionMapper).setLooper(mainLooper).build()
                    source.setResult(SafetyNetApiClient(context, null, api, null, settings))
                } else {
                    val message = "SafetyNet unavailable; unable to connect to Google Play Services: " +
                            when (status) {
                                1 -> "Google Play services is missing on this device."
                                2 -> "The installed version of Google Play services is out of date."
                                3 -> "The installed version of Google Play services has been disabled on this device."
                                9 -> "The version of the Google Play services installed on this device is not authentic."
                                18 -> "Google Play services is currently being updated on this device."
                                else -> "Unknown error."
                            }
                    source.setException(IllegalStateException(message))
                }
            }
            18 -> {
                (this.target as IntentHandler).handleIntent(this.argument as Intent)
            }
            // Like kind 7, but the result comes from ResultComputation.compute; any exception
            // fails the source instead of escaping run.
            19 -> {
                val taskCompletionSource = this.argument as TaskCompletionSource<Any?>
                val computation = this.target as ResultComputation
                try {
                    taskCompletionSource.setResult(computation.compute())
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                }
            }
            20 -> {
                this.provideResult()
            }
            21 -> {
                this.deliverItem()
            }
            // Only the entry's key is used, as the handler; the entry's value is ignored.
            22 -> {
                val handler = (this.target as Map.Entry<*, *>).key as EventHandler
                val event = this.argument as Event
                handler.onEvent(event)
            }
            // Sets priority and, when present, the strict mode policy on the current thread before
            // running argument. Neither setting is restored afterwards, so both stay on the
            // thread.
            23 -> {
                val settings = this.target as ThreadSettings
                android.os.Process.setThreadPriority(settings.priority)
                val threadPolicy = settings.threadPolicy
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy)
                }
                (this.argument as Runnable).run()
            }
            // Sets the completer's future to the callable's result, or to the exception it throws.
            24 -> {
                val callable = this.target as Callable<*>
                val result = (this.argument as Completer).future
                try {
                    result.set(callable.call())
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            // Both steps sit in finally, so a throwing task still releases its permit and lets the
            // executor schedule the next one.
            25 -> {
                val runnable = this.argument as Runnable
                val executor = this.target as SerializingExecutor
                val semaphore = executor.permits
                try {
                    runnable.run()
                } finally {
                    semaphore.release()
                    executor.scheduleNext()
                }
            }
            // Opens the preferences once, with mode 0 (private). A null context leaves preferences
            // null, so a later call can still open them.
            26 -> {
                val holder = this.target as PerfPreferencesHolder
                val context = this.argument as Context?
                if (holder.preferences == null && context != null) {
                    holder.preferences = context.getSharedPreferences("FirebasePerfSharedPrefs", 0)
                }
            }
            // Builds the metric from the builder and sends it through the trace's transport,
            // tagged FOREGROUND_BACKGROUND.
            27 -> {
                AppStartTrace.B
                val appStartTrace = this.target as AppStartTrace
                val metric = (this.argument as TraceMetricBuilder).build()
                appStartTrace.transport.send(metric, ProcessState.FOREGROUND_BACKGROUND)
            }
            // Stores false under the key given as argument.
            28 -> {
                (this.target as KeyValueStore).put(this.argument as String, false)
            }
            else -> {
                // Fallback for every other kind: updates one crash metadata value. The value first
                // goes through KeyUtils.sanitize with 1024.
                val reporter = this.target as CrashReporter
                val value = this.argument as String
                val metadata = reporter.session.metadata
                val sanitized = KeyUtils.sanitize(1024, value)
                val markableReference = metadata.valueReference
                synchronized(markableReference) {
                    val current = markableReference.reference
                    // Counts as unchanged when both values are null or the strings are equal; then
                    // run returns without writing or scheduling anything.
                    val unchanged = if (sanitized == null) current == null else sanitized == current
                    if (unchanged) {
                        return
                    }
                    // The new value is stored with its mark set to true while still holding the
                    // reference's lock.
                    markableReference.set(sanitized, true)
                }

                // The disk write task is submitted outside the lock and only after a real change,
                // so a repeated identical value queues no work.
                metadata.workers.diskWorker.submit(DispatchTask(metadata, 21))
            }
        }
    }
}
