package inject

/**
 * get may be called many times; nothing here caches its value.
 */
fun interface ValueProvider {
    fun get(): Any?
}

/** Told of a provider once it is set. */
fun interface ProviderHandler {
    fun handle(provider: ValueProvider)
}
