/*
 * Robolectric tests for the kinds of ActionRunnable that change state. Each test builds its target
 * from the application context's real SharedPreferences, package manager or files directory and
 * checks what is left behind. One test uses the two-argument constructor taking a Context and a
 * task source.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

import appcheck.AppCheckTokenManager
import appcheck.StoredToken
import appcheck.TokenStorage

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.perf.metrics.AppStartTrace

import completion.Completer

import components.LateProvider
import components.LazyCollection

import crash.CrashReporter
import crash.KeyValueStore

import inject.ValueProvider

import java.io.File
import java.util.Base64

import listeners.ResultForwarder

import metrics.ProcessState
import metrics.TraceMetric
import metrics.TraceMetricBuilder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import perf.PerfPreferencesHolder

import platform.IntentHandler

import playservices.PlayServicesChecker

import safetynet.SafetyNetApiClient

import subscribers.Event
import subscribers.EventHandler

import tasks.TaskBinding
import tasks.TaskRegistry
import tasks.TrackedTask

import workers.WorkerSet

/** Kinds 12 to 18, 20 to 22 and 26 to 29: tokens, tasks, providers, Play services, preferences and crash values. */
@RunWith(RobolectricTestRunner::class)
class StateJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savedTokenLoadsBackEqual() {
        val manager = AppCheckTokenManager(TokenStorage(context, "app"))
        val token = StoredToken("abc", 1000, 3600000)
        // Saving with kind 13 and then loading with kind 12 must give a token equal by data-class
        // equality, and must complete the source with a null result.
        ActionRunnable(13, manager, token).run()
        val source = TaskCompletionSource<Any?>()
        ActionRunnable(12, manager, source).run()
        assertEquals(token, manager.cachedToken)
        assertTrue(source.task.isComplete)
        assertNull(source.task.result)
    }

    @Test
    fun storedTokenTypeDecidesHowItLoads() {
        val storage = TokenStorage(context, "app")
        val manager = AppCheckTokenManager(storage)
        // Opens the same SharedPreferences the storage uses, so the test can write the raw entries
        // that kind 12 reads.
        val preferences = storage.preferences.get() as SharedPreferences
        fun load(type: String, token: String) {
            preferences.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", type)
                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token).commit()
            ActionRunnable(12, manager, TaskCompletionSource<Any?>()).run()
        }
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"iat":100,"exp":160}""".toByteArray())
        load("UNKNOWN_APP_CHECK_TOKEN", "header.$claims.signature")
        val raw = manager.cachedToken
        // The unknown type is read as a raw JWT. receivedAt is 100 * 1000 = 100000 ms and
        // expiresIn is (160 - 100) * 1000 = 60000 ms.
        assertEquals(StoredToken("header.$claims.signature", 100000, 60000), raw)
        // A default-type entry that isn't JSON can't be parsed, and the cached token is expected
        // to stay the very same object.
        load("DEFAULT_APP_CHECK_TOKEN", "not json")
        assertSame(raw, manager.cachedToken)
        // An unrecognised type is expected to clear the stored entries, leaving the whole
        // preferences file empty.
        load("OTHER", "x")
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun bindsTask() {
        val calls = ArrayList<String>()
        val task = TrackedTask { calls += "bound" }
        val binding = TaskBinding("key", null) { calls += "attached" }
        // Kind 14 stores the binding on the task, and the binding's onAttach must run before the
        // task's onBound.
        ActionRunnable(14, task, binding).run()
        assertSame(binding, task.binding)
        assertEquals(listOf("attached", "bound"), calls)
    }

    @Test
    fun movesTaskFromPendingToActive() {
        val updated = ArrayList<TrackedTask>()
        val registry = TaskRegistry { updated += it }
        val active = TrackedTask {}
        val task = TrackedTask {}.apply { binding = TaskBinding("key", Completer()) {} }
        // One task is already active so the listener's order can be checked: the moved task is
        // reported first, then the task that was already active.
        registry.activeTasks += active
        registry.pendingTasks += task
        registry.tasksByKey["key"] = task
        // The binding's future is not done, so besides moving the task, kind 15 is expected to
        // drop its key.
        ActionRunnable(15, registry, task).run()
        assertEquals(setOf(active, task), registry.activeTasks)
        assertTrue(registry.pendingTasks.isEmpty() && registry.tasksByKey.isEmpty())
        assertEquals(listOf(task, active), updated)
    }

    @Test
    fun taskWhoseFutureIsDoneKeepsItsKey() {
        val registry = TaskRegistry {}
        // Completing the future with 1 makes isDone true, and then kind 15 is expected to keep the
        // key mapping.
        val task = TrackedTask {}.apply { binding = TaskBinding("key", Completer().apply { future.set(1) }) {} }
        registry.tasksByKey["key"] = task
        ActionRunnable(15, registry, task).run()
        assertSame(task, registry.tasksByKey["key"])
    }

    @Test
    fun forwardsResults() {
        val results = arrayListOf(1, 2)
        var delivered: ArrayList<*>? = null
        // assertSame checks that the receiver gets the very list instance.
        ActionRunnable(16, ResultForwarder { delivered = it }, results).run()
        assertSame(results, delivered)
    }

    @Test
    fun playServicesStateDecidesSafetyNetClient() {
        // The four rounds are: nothing installed, one version below the minimum, disabled at the
        // minimum, and enabled at the minimum. Each expects the matching message ending, or a
        // client when the ending is null.
        val endings = listOf("missing on this device.", "is out of date.", "disabled on this device.", null)
        val minimum = PlayServicesChecker.minimumVersion
        val versions = listOf(null, minimum - 1, minimum, minimum)
        for ((index, ending) in endings.withIndex()) {
            versions[index]?.let { version ->
                shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                    packageName = "com.google.android.gms"
                    longVersionCode = version.toLong()
                    // Only round 2 disables the app, so that round reaches the disabled branch
                    // even though its version is current.
                    applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = index != 2 }
                })
            }
            val source = TaskCompletionSource<Any?>()
            // The source gets either a SafetyNetApiClient or an exception whose message ends with
            // the round's text.
            ActionRunnable(context, source).run()
            if (ending == null) {
                assertTrue(source.task.result is SafetyNetApiClient)
            } else {
                assertTrue(source.task.exception!!.message!!.endsWith(ending))
            }
        }
    }

    @Test
    fun handsIntentToHandler() {
        val intent = Intent("open")
        var handled: Intent? = null
        ActionRunnable(18, IntentHandler { handled = it }, intent).run()
        assertSame(intent, handled)
    }

    @Test
    fun setsLateProviderOnce() {
        var handled: ValueProvider? = null
        val late = LateProvider { handled = it }
        val provider = ValueProvider { "value" }
        // The first call sets the delegate and tells the handler. A second call must throw
        // IllegalStateException, since the delegate may be set only once.
        ActionRunnable(20, late, provider).run()
        assertSame(provider, late.delegate)
        assertSame(provider, handled)
        assertThrows(IllegalStateException::class.java) { ActionRunnable(20, late, provider).run() }
    }

    @Test
    fun addsProviderValueToLazyCollection() {
        val collection = LazyCollection()
        // Before the first get, kind 21 leaves values null. After get has fetched the values, a
        // new provider's value is expected to join the set directly.
        ActionRunnable(21, collection, ValueProvider { "a" }).run()
        assertNull(collection.values)
        assertEquals(setOf("a"), collection.get())
        ActionRunnable(21, collection, ValueProvider { "b" }).run()
        assertEquals(setOf("a", "b"), collection.values)
    }

    @Test
    fun dispatchesEventToSubscriber() {
        val event = Event("payload")
        var received: Event? = null
        // The entry maps the handler to Runnable::run, which runs the delivery at once, so
        // received is set when run returns.
        ActionRunnable(22, mapOf(EventHandler { received = it } to Runnable::run).entries.single(), event).run()
        assertSame(event, received)
    }

    @Test
    fun opensPerformancePreferencesOnlyWithContext() {
        val holder = PerfPreferencesHolder()
        // Without a context, kind 26 leaves the holder empty. With one, it is expected to hold the
        // same instance the context returns for that name and mode 0.
        ActionRunnable(26, holder, null).run()
        assertNull(holder.preferences)
        ActionRunnable(26, holder, context).run()
        assertSame(context.getSharedPreferences("FirebasePerfSharedPrefs", 0), holder.preferences)
    }

    @Test
    fun logsAppStartMetric() {
        val trace = AppStartTrace()
        // Kind 27 is expected to build the metric and send it with FOREGROUND_BACKGROUND; the
        // trace's transport records what was sent.
        ActionRunnable(27, trace, TraceMetricBuilder().apply { name = "_as"; durationUs = 5 }).run()
        assertEquals(listOf(TraceMetric("_as", 5) to ProcessState.FOREGROUND_BACKGROUND), trace.transport.sent)
    }

    @Test
    fun setsKeyToFalse() {
        val store = KeyValueStore()
        ActionRunnable(28, store, "key").run()
        assertEquals(false, store["key"])
    }

    @Test
    fun setsSanitizedCrashValueAndWritesItOnce() {
        val file = File(context.filesDir, "user")
        val workers = WorkerSet()
        val metadata = CrashReporter.Metadata(file, workers)
        val reporter = CrashReporter(CrashReporter.Session(metadata))
        // There are two leading spaces plus 1030 characters. Trimming leaves 1030 characters and
        // the cut keeps 1024, which is expected both in memory and in the file.
        ActionRunnable(29, reporter, "  " + "x".repeat(1030)).run()
        // Waiting on an empty job lets the single disk worker finish the write queued before it.
        workers.diskWorker.submit {}.get()
        assertEquals("x".repeat(1024), metadata.valueReference.reference)
        assertEquals("x".repeat(1024), file.readText())
        file.delete()
        // The same sanitized value again is expected to write nothing, so the deleted file stays
        // absent.
        ActionRunnable(29, reporter, "x".repeat(1024)).run()
        workers.diskWorker.submit {}.get()
        assertTrue(!file.exists())
    }
}
