package appcheck

import android.content.Context

import inject.ValueProvider

import logging.Logger

/** Where the App Check token of one [persistenceKey] is kept: [preferences] opens its SharedPreferences. */
class TokenStorage(context: Context, persistenceKey: String) {
    /**
     * Each persistence key names its own preferences file, so tokens of different keys never mix.
     */
    val preferences = ValueProvider {
        context.getSharedPreferences("com.google.firebase.appcheck.store.$persistenceKey", Context.MODE_PRIVATE)
    }

    companion object {
        val logger = Logger("FirebaseAppCheck")
    }
}
