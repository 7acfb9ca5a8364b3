package components

import inject.ValueProvider

/** Set of the values of its providers, fetched at the first [get]; providers added before then wait. */
class LazyCollection {
    var values: MutableSet<Any?>? = null
    val pendingProviders = HashSet<ValueProvider>()

    @Synchronized
    fun get(): Set<Any?> {
        // After the first get the set is fixed, and kind 21 adds later providers' values straight
        // in.
        values?.let { return it }
        val fetched = pendingProviders.mapTo(HashSet()) { it.get() }
        pendingProviders.clear()
        values = fetched
        return fetched
    }
}
