/*
 * Looks up the Play services package and turns its presence, enabled flag and version code into
 * one status code. The order of the checks makes a missing package win, then a disabled one, then
 * a too-old one.
 */
package playservices

import android.content.Context
import android.content.pm.PackageManager

class PlayServicesAvailability {
    /** 1 when Play services is missing, 3 when disabled, 2 when older than [minimumVersion], else 0. */
    fun checkAvailability(context: Context, minimumVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        return when {
            info.applicationInfo?.enabled == false -> 3
            // A version equal to the minimum is not older, so it gives 0.
            info.longVersionCode < minimumVersion -> 2
            else -> 0
        }
    }

    companion object {
        val lock = Any()
        val instance = PlayServicesAvailability()
    }
}

object PlayServicesChecker {
    const val minimumVersion = 12451000
}
