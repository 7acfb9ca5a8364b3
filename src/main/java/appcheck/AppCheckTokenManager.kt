package appcheck

/** Keeps the App Check token loaded from (kind 12) or saved to (kind 13) its [storage]. */
class AppCheckTokenManager(val storage: TokenStorage) {
    /**
     * Set by kind 12; an unreadable stored token leaves it unchanged.
     */
    var cachedToken: StoredToken? = null
}
