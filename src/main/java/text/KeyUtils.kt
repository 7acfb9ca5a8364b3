package text

/**
 * Trims before cutting: two spaces plus 1030 x's give 1024 x's at limit 1024.
 */
object KeyUtils {
    /** [value] trimmed and cut to [limit] characters; null stays null. */
    fun sanitize(limit: Int, value: String?) = value?.trim()?.take(limit)
}
