/*
 * Turns a vararg array into a List, keeping order and nulls.
 */
package collections

object ListUtils {
    fun listOf(vararg elements: Any?): List<Any?> = elements.toList()
}
