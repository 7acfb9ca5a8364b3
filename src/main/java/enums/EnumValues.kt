package enums

/** Enum values kept as their ordinal + 1. */
object EnumValues {
    fun sameValue(a: Int, b: Int) = a == b

    /**
     * The ordinal is one less than the stored value: stored 1 is ordinal 0.
     */
    fun ordinalOf(value: Int) = value - 1
}
