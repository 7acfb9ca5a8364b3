package perf

import android.content.SharedPreferences

/** Holds the performance preferences, opened once (kind 26). */
class PerfPreferencesHolder {
    /**
     * Stays null until kind 26 gets a non-null Context.
     */
    var preferences: SharedPreferences? = null
}
