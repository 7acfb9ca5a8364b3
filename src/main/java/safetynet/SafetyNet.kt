package safetynet

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.api.GoogleApi

object SafetyNetApis {
    /**
     * A plain name string, not a Play services Api object.
     */
    val api = "SafetyNet.API"
}

/** The SafetyNet client that kind 17 makes once Play services is available. */
class SafetyNetApiClient(
    val context: Context, val activity: Activity?, val api: String, val options: Any?, val settings: GoogleApi.Settings
)
