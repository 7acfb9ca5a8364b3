package logging

import android.util.Log

class Logger(val tag: String) {
    companion object {
        var debugEnabled = false

        fun isDebugEnabled() = debugEnabled

        /** Level 1 is debug, written only while [debugEnabled]; level 2 is a warning. */
        fun log(level: Int, tag: String, format: String, vararg args: Any?) {
            // Checked before formatting, so dropped debug messages cost no String.format.
            if (level == 1 && !debugEnabled) {
                return
            }
            val message = String.format(format, *args)
            // Every level but 1, not just 2, is written as a warning.
            if (level == 1) Log.d(tag, message) else Log.w(tag, message)
        }
    }
}
